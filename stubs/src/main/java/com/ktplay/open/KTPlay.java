package com.ktplay.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for KTPlay, the community service that hosts the game's forum (not in any registry).
 * It is enabled once started with an app key; show() opens the forum of the signed-in game user
 * as a dialog on the activity resumed last.
 */
public class KTPlay {
    private static final String TAG = "KTPlay";

    public interface OnActivityStatusChangedListener {
        void onActivityChanged(boolean hasNewActivity);
    }

    public interface OnSoundStartListener {
        void onSoundStart();
    }

    public interface OnSoundStopListener {
        void onSoundStop();
    }

    static boolean enabled;
    static Activity activity;
    static OnActivityStatusChangedListener statusListener;
    static OnSoundStartListener soundStartListener;
    static OnSoundStopListener soundStopListener;
    static String language;
    static boolean notificationEnabled = true;

    public static void startWithAppKey(Activity activity, String appKey, String appSecret) {
        KTPlay.activity = activity;
        enabled = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret);
        Log.d(TAG, "started, enabled: " + enabled);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setNotificationEnabled(boolean on) {
        notificationEnabled = on;
    }

    public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener listener) {
        statusListener = listener;
    }

    public static void onResume(Activity resumed) {
        activity = resumed;
    }

    public static void onPause(Activity paused) {
        if (activity == paused) {
            activity = null;
        }
    }

    /** Opens the forum for the signed-in game user. */
    public static void show() {
        if (!enabled || activity == null || !KTAccountManager.isLoggedIn()) {
            Log.w(TAG, "show: not started, no activity or no user");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("KTPlay")
                .setMessage(KTAccountManager.currentUser().gameUserId).show();
    }

    public static void setLanguage(String lang, String country) {
        language = lang + "_" + country;
    }

    public static void setOnSoundStartListener(OnSoundStartListener listener) {
        soundStartListener = listener;
    }

    public static void setOnSoundStopListener(OnSoundStopListener listener) {
        soundStopListener = listener;
    }
}
