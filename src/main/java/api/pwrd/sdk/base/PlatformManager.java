/*
 * Chooses one SDK adapter by a numeric type, loads it by reflection, and then acts as a guarded
 * facade over it. Each call is forwarded to the loaded PlatformInterface only when mHasSDK is
 * true; otherwise a fixed fallback is returned or nothing happens. The hosting activity drives it
 * through forwarded lifecycle calls, and onCreate both prepares the adapter through onSuperCreate
 * and starts its initialization. A reflection exception or an unlisted type leaves the manager in
 * the no-SDK state.
 */
package api.pwrd.sdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.permission.PermissionManager;

public class PlatformManager {
    /**
     * Stays null when no class name is chosen or when loading the class throws.
     */
    private PlatformInterface mPlatform = null;
    /**
     * True only once mPlatform has been loaded; every forwarding method checks this flag before
     * touching mPlatform.
     */
    private boolean mHasSDK = false;
    private String TAG = "com.freejoy.ff.base";

    private PermissionManager permissionManager = null;

    public PlatformManager(int sdkType) {
        try {
            //查找SDK所在类名
            String className = null;
            Log.i(TAG, "Init platform start");
            // Types 0, 2, 3, 5, 6, 7, 8 and 100 each map to one adapter class name; any other
            // value except -1 leaves className null.
            switch (sdkType) {
                case 0:
                    className = "api.pwrd.sdk.one.PlatformObject";
                    break;
                case 100:
                    className = "com.wanmei.ff.laohu.PlatformObject";
                    break;
                case 2:
                    className = "api.pwrd.sdk.uc.PlatformObject";
                    break;
                case 3:
                    className = "api.pwrd.sdk.xiaomi.PlatformObject";
                    break;
                case 6:
                    className = "api.pwrd.sdk.efun.PlatformObject";
                    break;
                case 7:
                    className = "api.pwrd.sdk.feiliu.PlatformObject";
                    break;
                case 8:
                    className = "api.pwrd.sdk.oasis.PlatformObject";
                    break;
                case 5:
                    className = "api.pwrd.sdk.iwplay.PlatformObject";
                    break;
                case -1:
                    // Type -1 loads no class, so no init callback will run checkSplashVideo; it is
                    // called here directly when an activity exists.
                    MainActivity mainActivity = (MainActivity) MainActivity.currentActivity;
                    if (mainActivity != null) {
                        mainActivity.checkSplashVideo();
                    }
                    break;
                default:
                    className = null;
                    break;
            }
            //根据类名查找SDK接口类
            if (className != null) {
                Log.i(TAG, "className: " + className);
                // The class must extend PlatformInterface and have an accessible no-argument
                // constructor; otherwise an exception is thrown and caught below, and mPlatform
                // stays null.
                mPlatform = (PlatformInterface) Class.forName(className).newInstance();
            } else {
                Log.e(TAG, "ERROR： 找不到 " + className);
            }
            if (mPlatform != null) {
                Log.i(TAG, "Platform has sdk");
                mHasSDK = true;
            } else {
                Log.i(TAG, "mPlatform == null! ");
            }
        } catch (Exception e) {
            // A caught exception leaves mHasSDK false, so every later call takes its no-SDK
            // fallback.
            Log.e(TAG, "Exception on Init SDK", e);
        }
    }

    public boolean waitPlatformExit() {
        return mHasSDK ? mPlatform.waitPlatformExit() : false;
    }

    public void showExitView() {
        if (mHasSDK) {
            mPlatform.showExitView();
        }
    }

    public void submitCreateRoleInfo(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.CREATE_ROLE, info);
        }
    }

    public void submitloginInfo(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.LOGIN, info);
        }
    }

    public void submitRoleLevelChange(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.ROLE_LEVEL_CHANGE, info);
        }
    }

    public void submitRoleVipLevelChange(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.ROLE_VIP_LEVEL_CHANGE, info);
        }
    }

    public void submitResourceLoaded(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.RESOURCE_LOADED, info);
        }
    }

    public void submitFirstCharge(String info) {
        if (mHasSDK) {
            mPlatform.SubmitRoleInfo(SDKConst.SubmitInfoType.FIRST_CHARGE, info);
        }
    }

    public void submitAchivement(String achievement) {
        if (mHasSDK) {
            mPlatform.submitAchivement(achievement);
        }
    }

    public String GetUserToken() {
        // No-SDK fallbacks: empty strings for the token, user id and custom messages, 0 for the
        // type, app id and channel ids, and "none" for the channel name.
        return mHasSDK ? mPlatform.GetUserToken() : "";
    }

    public int GetSdkType() {
        return mHasSDK ? mPlatform.GetSdkType() : 0;
    }

    public long GetAppID() {
        return mHasSDK ? mPlatform.GetAppID() : 0;
    }

    public void Login() {
        if (mHasSDK) {
            mPlatform.Login();
        }
    }

    public void Logout() {
        if (mHasSDK) {
            mPlatform.Logout();
        }
    }

    public void PayOrder(int orderId, String orderNum, String productId, String productName, int productPrice,
                         int currency, String itemId, String extInfo, String serverId, String serverName,
                         String roleName, String roleLevel) {
        if (mHasSDK) {
            mPlatform.PayOrder(orderId, orderNum, productId, productName, productPrice, currency, itemId,
                    extInfo, serverId, serverName, roleName, roleLevel);
        }
    }

    public void InitSDK() {
        if (mHasSDK) {
            mPlatform.Init();
        }
    }

    public int getChannelID() {
        // Calls the protected Do* hooks directly, which is possible because both classes share a
        // package.
        return mHasSDK ? mPlatform.DoGetChannelID() : 0;
    }

    public String GetUserId() {
        return mHasSDK ? mPlatform.GetUserID() : "";
    }

    public boolean initIsSuccess() {
        return mHasSDK ? mPlatform.initIsSuccess() : false;
    }

    public void onPause() {
        if (mHasSDK) {
            mPlatform.onPause();
        }
    }

    public int getSubChannelID() {
        return mHasSDK ? mPlatform.DoGetSubChannelID() : 0;
    }


    public void ChangeLanguage(final String language) {
        if (mHasSDK) {
            mPlatform.ChangeLanguage(language);
        }
    }

    public void ShareImage(final String path, final String appName, final String title, final String desc) {
        if (mHasSDK) {
            mPlatform.ShareImage(path, appName, title, desc);
        }
    }

    public boolean allowSuperOnActivityResult(int requestCode, int resultCode, Intent intent) {
        // Without an adapter, the activity's own result handling is allowed.
        return mHasSDK ? mPlatform.allowSuperOnActivityResult(requestCode, resultCode, intent) :
                true;
    }

    public void onAttachedToWindow() {
        if (mHasSDK) {
            mPlatform.onAttachedToWindow();
        }
    }

    public String getChannelName() {
        return mHasSDK ? mPlatform.DoGetChannelName() : "none";
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mHasSDK) {
            // onSuperCreate runs first so that packageName is set and permissions are requested
            // before Init starts the SDK; calling InitSDK as well runs DoInit again.
            mPlatform.onSuperCreate(savedInstanceState);
            mPlatform.Init();
        }
    }

    public void onDestroy() {
        if (mHasSDK) {
            mPlatform.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (mHasSDK) {
            mPlatform.onNewIntent(intent);
        }
    }

    public void onResume() {
        if (mHasSDK) {
            mPlatform.onResume();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without an adapter the key counts as handled (true), whereas the adapter's own default
        // returns false.
        return mHasSDK ? mPlatform.onKeyDown(keyCode, event) : true;
    }

    public void onRestart() {
        if (mHasSDK) {
            mPlatform.onRestart();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mHasSDK) {
            // Routed through onSuperActivityResult so that the adapter's PermissionManager sees
            // the result before the adapter's hook.
            mPlatform.onSuperActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (mHasSDK) {
            mPlatform.onConfigurationChanged(newConfig);
        }

    }

    public void onStart() {
        if (mHasSDK) {
            // onSuperStart is the public route to the adapter's protected onStart hook.
            mPlatform.onSuperStart();
        }
    }

    public void onStop() {
        if (mHasSDK) {
            mPlatform.onStop();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mHasSDK) {
            // Routed through onSuperRequestPermissionsResult so that the adapter's
            // PermissionManager handles the grant results first.
            mPlatform.onSuperRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // 对于需要由 unity 调用，获取返回值的接口：

    public String sendCustomMessage(String msgId, String msg) {
        return mHasSDK ? mPlatform.sendCustomMessage(msgId, msg) : "";
    }
}
