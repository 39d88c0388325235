/*
 * Hosts the game. onCreate records itself in the static currentActivity, reads the SDK type from
 * the manifest, and then builds the platform manager, the phone object and the speech manager,
 * which other classes reach through the getters. Every later lifecycle, result, permission,
 * configuration and key call is passed on to the platform manager. currentActivity is shared state
 * that WebViewDialog and the voice cloud read, so both work only after some onCreate has run.
 */
package api.pwrd.core.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import api.pwrd.core.phone.PhoneObject;
import api.pwrd.develop.DevelopActivity;
import api.pwrd.sdk.base.PlatformManager;
import api.pwrd.sdk.speech.AndroidSpeechManager;

/**
 * The game's activity. It owns the bridge objects the engine calls and forwards the activity's
 * calls to the platform SDK. The SDK type is the manifest meta-data SDK_TYPE.
 */
public class MainActivity extends Activity {
    private static final String TAG = "com.wanmei.ff.MainActivity";

    /**
     * Set in onCreate of the instance created last, and null before the first one.
     */
    public static Activity currentActivity;

    private PlatformManager platformManager;
    private PhoneObject phoneObject;
    private AndroidSpeechManager speechManager;

    /** False while the developer screen stands in for the engine. */
    public static boolean isUnity() {
        // Also true while currentActivity is still null, since instanceof is false for null.
        return !(currentActivity instanceof DevelopActivity);
    }

    public static String getApplicationName() {
        // Needs currentActivity to be set, so it can only be called after some onCreate has run.
        ApplicationInfo info = currentActivity.getApplicationInfo();
        return String.valueOf(currentActivity.getPackageManager().getApplicationLabel(info));
    }

    /** Start-up goes on here once the SDK has started; there is no splash video to play. */
    public void checkSplashVideo() {
        Log.i(TAG, "checkSplashVideo: no splash video, start-up goes on");
    }

    public PlatformManager getPlatformManager() {
        return platformManager;
    }

    public PhoneObject getPhoneObject() {
        return phoneObject;
    }

    public AndroidSpeechManager getSpeechManager() {
        return speechManager;
    }

    int getSdkType() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Falls back to -1 when the key is absent or the package lookup fails; PlatformManager
            // and the speech manager both receive this same value.
            return info.metaData.getInt("SDK_TYPE", -1);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that the objects built below, and any calls they make while
        // being built, can already reach this activity.
        currentActivity = this;
        int sdkType = getSdkType();
        platformManager = new PlatformManager(sdkType);
        platformManager.onCreate(savedInstanceState);
        phoneObject = new PhoneObject(this);
        phoneObject.init();
        speechManager = new AndroidSpeechManager(this, sdkType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        platformManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        platformManager.onResume();
    }

    @Override
    protected void onPause() {
        // On the way out the platform manager hears of the step before super does, the reverse of
        // onStart and onResume, where super goes first.
        platformManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        platformManager.onStop();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        platformManager.onRestart();
    }

    @Override
    protected void onDestroy() {
        platformManager.onDestroy();
        phoneObject.finish();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platformManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The platform manager always sees the result; super gets it only when the platform
        // manager allows it.
        platformManager.onActivityResult(requestCode, resultCode, data);
        if (platformManager.allowSuperOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        platformManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platformManager.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This short-circuits: when the platform manager handles the key, super.onKeyDown is not
        // called and true is returned.
        return platformManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        platformManager.onAttachedToWindow();
    }
}
