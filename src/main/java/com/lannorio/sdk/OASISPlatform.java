/*
 * Static facade over the SDK. init must run first: it fills SessionState and SdkUtils, which the
 * other methods read, and starts one daemon Timer for the keep-alive and ping tasks. Lifecycle
 * steps arrive through the trackOn methods and game events through trackEvent; both are queued by
 * SdkUtils.trackEvent and sent by EventReporter.report on pause, stop or destroy, or by the
 * keep-alive task. Most remaining methods open SDK activities by intent, and those started for a
 * result answer in the calling activity's onActivityResult. destroy undoes init's timer and
 * session.
 */
package com.lannorio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import com.lannorio.sdk.activity.OasisSdkCheckPermissionsActivity;
import com.lannorio.sdk.activity.OasisSdkCustomerServiceListActivity;
import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.activity.OasisSdkPayHistoryActivity;
import com.lannorio.sdk.activity.OasisSdkShareImageActivity;
import com.lannorio.sdk.activity.OasisSdkSuggestionActivity;
import com.lannorio.sdk.activity.OasisSdkPayGameShopActivity;
import com.lannorio.sdk.activity.OasisSdkLoginFragment;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.entity.UserInfo;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.stats.BackoffPingTask;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.base.stats.KeepAliveTask;
import com.lannorio.sdk.base.utils.AttributionListener;
import com.lannorio.sdk.base.utils.KtplayManager;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;
import com.lannorio.sdk.pay.googleplay.utils.GooglePlayPayHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * The SDK's entry point for the game.
 */
public class OASISPlatform {
    private static final String TAG = "OASISPlatform";

    /** How often KeepAliveTask sends the queued events. */
    static final long KEEP_ALIVE_PERIOD = 30000;

    /**
     * The one timer shared by init and destroy; null before init and after destroy.
     */
    private static Timer timer;

    public static void setOASISPlatformInterfaceImpl(OASISPlatformInterface impl) {
        // The failure path of uploadImage calls this interface, so it must be set before that path
        // runs.
        SessionState.platformInterface = impl;
    }

    /**
     * Prepares the SDK: context, preferences, device facts and start time; loads the control
     * info and starts the timers that send the events and ping the server's host.
     */
    public static void init(Activity activity) {
        Context context = activity.getApplicationContext();
        SdkUtils.appContext = context;
        // The preferences and a single editor are stored in SessionState for the rest of the SDK
        // to use.
        SessionState.prefs = context.getSharedPreferences("oasis_sdk", Context.MODE_PRIVATE);
        SessionState.prefsEditor = SessionState.prefs.edit();
        PhoneInfo.instance().init(context);
        SessionState.startTime = System.currentTimeMillis();
        SessionState.lastTrackTime = SessionState.startTime;
        SdkUtils.initialize();
        GooglePlayPayHelper.startPendingTask();
        SdkHelper.initSocial(activity.getApplication());
        // Cancelling any earlier timer keeps a second init from running the tasks twice.
        if (timer != null) {
            timer.cancel();
        }
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer("oasis-sdk", true);
        // First run after 30 s, then every 30 s.
        timer.schedule(new KeepAliveTask(), KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD);
        String server = ApiService.getInstance().getServerUrl();
        // Without a server url only the keep-alive task is scheduled; otherwise the url's host is
        // pinged from 60 s on, every 60 s.
        if (server != null) {
            timer.schedule(new BackoffPingTask(new String[]{Uri.parse(server).getHost()}, 4), 60000, 60000);
        }
        KtplayManager.init(activity);
        // The attribution SDK is set up last, with the app token from resources, the production
        // environment and the attribution listener.
        AdjustConfig adjust = new AdjustConfig(context, activity.getString(R.string.adjust_app_token), AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjust.setOnAttributionChangedListener(new AttributionListener());
        Adjust.onCreate(adjust);
    }

    /** Sets the language of the SDK screens. */
    public static void setLanguage(Activity activity, OASISPlatformConstant.Language language) {
        // Only the locale that checkLocale maps the language to is stored.
        PhoneInfo.instance().locale = PhoneInfo.instance().checkLocale(language);
    }

    /** Asks for one permission; the result comes to the activity's onActivityResult. */
    public static void checkPermissions(Activity activity, int requestCode, String permission, String notice) {
        // The single permission and its notice are wrapped in one-element arrays under the same
        // extras as the array form, without the type and language extras.
        activity.startActivityForResult(permissionsIntent(activity, new String[]{permission}, new String[]{notice}), requestCode);
    }

    /** Asks for the permissions the game starts with; a trip to the settings asks again on return. */
    public static void checkPermissions(Activity activity, int requestCode, String[] permissions, String[] notices,
                                        OASISPlatformConstant.Language language) {
        Intent intent = permissionsIntent(activity, permissions, notices);
        // The type extra "init" and the language name set this request apart from the
        // single-permission form.
        intent.putExtra("type", "init");
        intent.putExtra("language", language.name());
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent permissionsIntent(Activity activity, String[] permissions, String[] notices) {
        Intent intent = new Intent(activity, OasisSdkCheckPermissionsActivity.class);
        intent.putExtra("permissions", permissions);
        intent.putExtra("notice", notices);
        return intent;
    }

    /** Sets the role the player plays in the game. */
    public static void setUserInfo(String serverId, String serverName, String serverType, String roleName, String roleId) {
        // An existing UserInfo is updated in place, so fields set elsewhere, such as uid, are
        // kept.
        if (SessionState.currentUser == null) {
            SessionState.currentUser = new UserInfo();
        }
        UserInfo user = SessionState.currentUser;
        user.serverID = serverId;
        user.serverName = serverName;
        user.serverType = serverType;
        user.roleName = roleName;
        user.roleID = roleId;
    }

    /** Queues a game event, with the player's role, for the server. */
    public static void trackEvent(Activity activity, String event, Map<String, String> params) {
        // The caller's map is copied and never changed; null params start from an empty map.
        Map<String, String> fields = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        UserInfo user = SessionState.currentUser;
        // With no current user the event goes without these fields; when there is one, keys of the
        // same names already in params are overwritten.
        if (user != null) {
            fields.put("uid", user.uid);
            fields.put("server_id", user.serverID);
            fields.put("role_id", user.roleID);
        }
        // Game events are passed as kind 1 and lifecycle steps as kind 2, with no callback.
        SdkUtils.trackEvent(activity, 1, event, fields, null);
    }

    public static void trackOnCreate(Activity activity) {
        track("create", false);
    }

    public static void trackOnStart(Activity activity) {
        track("start", false);
    }

    public static void trackOnRestart(Activity activity) {
        track("restart", false);
    }

    public static void trackOnResume(Activity activity) {
        track("resume", false);
        KtplayManager.onResume(activity);
    }

    public static void trackOnPause(Activity activity) {
        track("pause", true);
        KtplayManager.onPause(activity);
    }

    public static void trackOnStop(Activity activity) {
        track("stop", true);
    }

    public static void trackOnDestroy(Activity activity) {
        track("destroy", true);
    }

    /** Queues the activity's step as event sdk_on_<step>; leaving the screen sends the queue. */
    private static void track(String step, boolean send) {
        // For example, trackOnPause queues sdk_on_pause and then reports at once, while
        // trackOnResume only queues.
        SdkUtils.trackEvent(null, 2, "sdk_on_" + step, null, null);
        if (send) {
            EventReporter.report();
        }
    }

    /** Stops the timers and forgets the session. */
    public static void destroy(Activity activity) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Marks the SDK uninitialized and clears SessionState; a new init fills SessionState again
        // and starts a fresh timer.
        SdkUtils.setInitialized(false);
        SessionState.clear();
    }

    // Login and account switch (operation "2"): OasisSdkLoginFragment.
    public static void login(Activity activity, int type) {
        // A type of -1 is passed as true and any other type as false, with an empty operation.
        OasisSdkLoginFragment.login(activity, type == -1, "");
    }

    public static void switchUser(Activity activity) {
        // The forum's user leaves with the game's: the next forum is the new user's.
        KtplayManager.logout();
        // The stored current-user info is blanked first; then the login screen opens with false
        // and operation "2".
        SdkUtils.savePreference("currentuserinfos", "");
        OasisSdkLoginFragment.login(activity, false, "2");
    }

    public static void toGoogleBillPayPage(Activity activity, int requestCode, String productId, double price,
                                           int coins, CurrencyCode currency) {
        // Price and coins travel as strings, so 4.99 becomes "4.99" and 100 becomes "100"; the
        // currency travels as its enum name.
        Intent intent = new Intent(activity, OasisSdkPayGameShopActivity.class);
        intent.putExtra("inAppProductID", productId);
        intent.putExtra("revenue", String.valueOf(price));
        intent.putExtra("coins", String.valueOf(coins));
        intent.putExtra("currency", currency.name());
        activity.startActivityForResult(intent, requestCode);
    }

    // The panels: forum, personal centre, customer service and the image share.
    public static void showBBS(Activity activity) {
        KtplayManager.showForum(activity);
    }

    /** Lists the SDK screens of the signed-in user and opens the chosen one. */
    public static void showPersonalCenter(final Activity activity) {
        // A signed-out player gets a notice instead of the list.
        if (!SdkUtils.isLoggedIn()) {
            SdkUtils.showNotice(activity, "oasisgames_sdk_pcenter_login");
            return;
        }
        String[] items = {activity.getString(R.string.oasisgames_sdk_pcenter_pay_history),
                activity.getString(R.string.oasisgames_sdk_feedback_suggest_title),
                activity.getString(R.string.oasisgames_sdk_customer_service_title),
                activity.getString(R.string.oasisgames_sdk_head_title_charge),
                activity.getString(R.string.oasisgames_sdk_forum_title)};
        new AlertDialog.Builder(activity).setTitle(R.string.oasisgames_sdk_pcenter_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indexes follow the items array: 0 is history, 1 suggestion, 2
                        // customer service and 3 charge; any other index, which can only be 4
                        // here, opens the forum.
                        if (which == 0) {
                            activity.startActivity(new Intent(activity, OasisSdkPayHistoryActivity.class));
                        } else if (which == 1) {
                            activity.startActivity(new Intent(activity, OasisSdkSuggestionActivity.class));
                        } else if (which == 2) {
                            contactCustomerService(activity);
                        } else if (which == 3) {
                            activity.startActivity(new Intent(activity, OasisSdkPayActivity.class));
                        } else {
                            showBBS(activity);
                        }
                    }
                }).show();
    }

    public static void contactCustomerService(Activity activity) {
        activity.startActivity(new Intent(activity, OasisSdkCustomerServiceListActivity.class));
    }

    /** Shares the image file through the share chooser; the game hears the outcome (fbRequestCallback action 0). */
    public static void uploadImage(Activity activity, String path) {
        // A null path, a missing file or a directory is reported at once as fbRequestCallback(0,
        // 0, path), and nothing opens.
        if (path == null || !new File(path).isFile()) {
            Log.e(TAG, "uploadImage: no file " + path);
            SessionState.platformInterface.fbRequestCallback(0, 0, path);
            return;
        }
        // The path is the share screen's only extra.
        activity.startActivity(new Intent(activity, OasisSdkShareImageActivity.class).putExtra("path", path));
    }
}
