/*
 * Connects the game's PlatformInterface to the OASISPlatform SDK. Calls from Unity for login,
 * logout, role reports, custom messages, sharing and permissions are forwarded to OASISPlatform.
 * The SDK's callbacks (reloadGame, paymentCallback, fbRequestCallback) are turned back into the
 * base class's success, failure and cancel callbacks. DoInit does nothing: RequestPermission
 * starts a check with request code 1103, and onActivityResult calls InitOasis only when that code
 * comes back RESULT_OK. The role field keeps the last logged-in or created role so level-ups can
 * be compared with the previous level, and subclasses supply DoPayOrder.
 */
package api.pwrd.sdk.oasis;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.unity.UnityMessenger;
import api.pwrd.sdk.base.PlatformInterface;
import api.pwrd.sdk.base.RoleInfo;
import api.pwrd.sdk.base.SDKConst;

import com.lannorio.sdk.OASISPlatform;
import com.lannorio.sdk.OASISPlatformInterface;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.FBPageInfo;
import com.lannorio.sdk.base.entity.UserInfo;

import org.json.JSONObject;

public abstract class AOasisPlatformObject extends PlatformInterface implements OASISPlatformInterface {

    private static final String TAG = "com.wanmei.ff";

    /**
     * The same single-permission array is used by RequestPermission and by the re-request in
     * onActivityResult, so both ask for the same set.
     */
    private static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Null until the first LOGIN or CREATE_ROLE submit. After that it is replaced on each login or
     * creation, and only its lv changes on a level-up.
     */
    private RoleInfo role;

    // 按类型和名称查找当前包中的资源 id，找不到时返回 0
    private int GetResID(String type, String name) {
        // Builds a full "package:type/name" name, so getIdentifier needs no default type or
        // package; it returns 0 when no such resource exists.
        String resName = packageName + ":" + type + "/" + name;
        return MainActivity.currentActivity.getResources().getIdentifier(resName, null, null);
    }

    ////////////
    // Unity main entry interface
    ///////////

    @Override
    protected abstract void DoPayOrder(int orderId, String orderNum, String productId, String productName, int productPrice, int currency,
                                       String itemId, String extInfo,
                                       String serverId, String serverName,
                                       String roleName, String roleLevel);

    @Override
    protected int DoGetChannelID() {
        return GetMetaData().getInt("CHANNEL_ID");
    }

    @Override
    protected String DoGetChannelName() {
        return GetMetaData().getString("CHANNEL_NAME");
    }

    // 优先读取资源 sub_channel_id，没有时使用默认值
    @Override
    protected int DoGetSubChannelID() {
        int resId = GetResID("string", "sub_channel_id");
        // Falls back to the base value when the app has no sub_channel_id string; otherwise the
        // string resource is parsed as an int.
        return resId == 0 ? super.DoGetSubChannelID() : Integer.parseInt(MainActivity.currentActivity.getString(resId));
    }

    @Override
    protected long DoGetAppID() {
        return 0;
    }

    @Override
    protected int DoSdkType() {
        return 8;
    }

    @Override
    protected void DoInit() {
        // 初始化改由 InitOasis 手动完成
    }

    protected void InitOasis() {
        // The implementation is registered before init so that SDK callbacks such as reloadGame
        // and paymentCallback reach this object.
        OASISPlatform.setOASISPlatformInterfaceImpl(this);
        OASISPlatform.init(MainActivity.currentActivity);
        OASISPlatform.setLanguage(MainActivity.currentActivity, OasisConfig.LANGUAGE);
        OASISPlatform.trackOnCreate(MainActivity.currentActivity);
        // Init success is reported straight after these calls return, without waiting on any SDK
        // result.
        InitSuccessCallBack();
    }

    @Override
    protected void DoLogin() {
        OASISPlatform.login(MainActivity.currentActivity, -1);
    }

    @Override
    protected void DoLogout() {
        OASISPlatform.switchUser(MainActivity.currentActivity);
    }

    /**
     * 切换账号回到游戏界面再反射登录回调
     * userInfo.getOperation() 值为 2 时表示切换账号，需要先清理当前游戏中用户的相关信息。
     */
    @Override
    public void reloadGame(UserInfo userInfo) {
        // The operation is compared as the string "2". Any other value skips the cleanup and goes
        // straight to the login callback; for "2" the game is cleaned and told of a logout before
        // the new login arrives.
        if (userInfo.getOperation().equals("2")) {
            // 清理本地缓存 的角色信息，重新登录
            cleanGameInfo();
            LogoutSuccessCallBack();
        }
        // The third argument is always an empty string here.
        LoginSuccessCallback(userInfo.getUid(), userInfo.getToken(), "", userInfo.getPlatform());
    }

    /**
     * 处理游戏发来的自定义消息：论坛、个人中心、客服
     */
    @Override
    public String sendCustomMessage(String action, String jsonData) {
        // Each known action posts its SDK screen to the UI thread. Every path returns an empty
        // string, and unknown actions are only logged.
        switch (action) {
            case "show_bbs":
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OASISPlatform.showBBS(MainActivity.currentActivity);
                    }
                });
                break;
            case "show_personal_center":
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OASISPlatform.showPersonalCenter(MainActivity.currentActivity);
                    }
                });
                break;
            case "show_customer_service":
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OASISPlatform.contactCustomerService(MainActivity.currentActivity);
                    }
                });
                break;
            default:
                Log.i(TAG, "Undefined Custom Message:" + action + "," + jsonData);
                break;
        }
        return "";
    }

    @Override
    public void SubmitRoleInfo(SDKConst.SubmitInfoType type, String data) {
        switch (type) {
            // Both cases replace the stored role, push zone and role to the SDK with the literal
            // "all" as the third argument, and report a "login" event.
            case LOGIN:
            case CREATE_ROLE:
                role = new RoleInfo(data);
                OASISPlatform.setUserInfo(role.zoneId, role.zoneName, "all", role.roleName, role.roleId);

                // 新玩家登录游戏上报
                reportEvent("login");
                break;
            case ROLE_LEVEL_CHANGE:
                RoleInfo roleInfo = new RoleInfo(data);
                // This must run before role.lv is overwritten below, because reportLevelUp reads
                // the old level from role; updating first would make the level range empty.
                reportLevelUp(roleInfo);
                if (role != null) {
                    role.lv = roleInfo.lv;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 事件打点，通过 SDK 上报。
     */
    private void reportEvent(String name) {
        Log.i(TAG, "事件打点：" + name);
        // Events are sent with null extra parameters.
        OASISPlatform.trackEvent(MainActivity.currentActivity, name, null);
    }

    /**
     * 监测升级事件，并在配置等级触发时候打点
     */
    private void reportLevelUp (RoleInfo data) {
        // With no stored role, the old level is taken as one below the new one, so only the new
        // level itself is checked.
        int oldLevel = role == null ? Integer.parseInt(data.lv) - 1 : Integer.parseInt(role.lv);
        int newLevel = Integer.parseInt(data.lv);

        // Every level crossed is checked, not just the final one. Example: stored lv "4" and new
        // lv "11" loop over 5 to 11 and report "lv5" and "lv10", the two values in LEVEL_EVENTS in
        // that range.
        for (int i = oldLevel + 1; i <= newLevel; i++) {
            if (OasisConfig.LEVEL_EVENTS.contains(i)) {
                reportEvent("lv" + i);
            }
        }
    }

    @Override
    public void ShareImage(String imagePath, String name, String title, String link) {
        OASISPlatform.uploadImage(MainActivity.currentActivity, imagePath);
    }

    @Override
    protected void RequestPermission () {
        // 1103 is the request code onActivityResult checks before calling InitOasis.
        OASISPlatform.checkPermissions(MainActivity.currentActivity, 1103, PERMISSIONS, getPermissionNotices(), OasisConfig.LANGUAGE);
    }

    // 游戏方若需要自定义权限申请通知，可重写getPermissionNotices方法
    public String[] getPermissionNotices() {
        // Returns one notice, matching the one entry in PERMISSIONS.
        String permissionNotice = MainActivity.currentActivity.getString(GetResID("string", "permission_require_message"));
        return new String[]{permissionNotice};
    }

    /**
     * 切换账号时清理游戏数据，子类可重写
     */
    protected void cleanGameInfo() {

    }

    /**
     * Reads "totalDiamonds" as a string from the order's JSON and parses it. Any failure logs the
     * input, sends it to Unity as an "SDKLog" message and returns 0. Example:
     * {"totalDiamonds":"300"} gives 300.
     */
    protected int GetTotalDiamonds(String orderInfo) {
        int totalDiamonds = 0;
        JSONObject jsonObject = getJsonObject(orderInfo);
        try {
            totalDiamonds = Integer.parseInt(jsonObject.getString("totalDiamonds"));
        } catch (Exception e) {
            Log.e(TAG, "未知 totalDiamonds：" + orderInfo);
            UnityMessenger.SendMessageToMain("SDKLog", "未知 totalDiamonds：" + orderInfo);
        }
        return totalDiamonds;
    }

    ////////////
    // Lifecycle
    ///////////

    @Override
    protected void onStart() {
        OASISPlatform.trackOnStart(MainActivity.currentActivity);
    }

    @Override
    public void onStop() {
        OASISPlatform.trackOnStop(MainActivity.currentActivity);
    }

    @Override
    public void onPause() {
        OASISPlatform.trackOnPause(MainActivity.currentActivity);
    }

    @Override
    public void onResume() {
        OASISPlatform.trackOnResume(MainActivity.currentActivity);
    }

    @Override
    public void onRestart() {
        OASISPlatform.trackOnRestart(MainActivity.currentActivity);
    }

    @Override
    public void onDestroy() {
        // The destroy tracking call goes out before OASISPlatform.destroy.
        OASISPlatform.trackOnDestroy(MainActivity.currentActivity);
        OASISPlatform.destroy(MainActivity.currentActivity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request code started by RequestPermission is handled here.
        if (requestCode == 1103) {
            if (resultCode == Activity.RESULT_OK) {
                InitOasis();
            } else {
                Log.d(TAG, "游戏方重新请求授权，避免某权限未授权成功");
                // Re-asks until the result is RESULT_OK, so InitOasis is not called before then.
                OASISPlatform.checkPermissions(MainActivity.currentActivity, 1103, PERMISSIONS, getPermissionNotices(), OasisConfig.LANGUAGE);
            }
        }
    }

    ////////////
    // SDK Call Backs
    ///////////

    @Override
    public void connectCallbak(String type, int status, String extInfo) {
    }

    // 支付结果回调
    @Override
    public void paymentCallback(String accountType, int status, String desc) {
        // Besides the commented codes, 0, 1 and 11 all count as failure and pass the SDK's desc
        // on; any other code is only logged.
        switch (status) {
            /**
             * 表示支付成功
             */
            case -1:
                PaySuccessCallBack();
                break;
            /**
             * 表示支付失败
             */
            case 0:
            case 1:
            case 11:
                PayFailedCallBack(desc);
                break;
            /**
             * 表示支付的订单被取消
             */
            case 2:
                PayCancelledCallBack();
                break;
            // 不应该出现值
            default:
                Log.e(TAG, String.format("paymentCallback 返回值意义不明: payType=%s, result=%s, errorMsg=%s", accountType, status, desc));
                break;
        }

    }

    @Override
    public void fbRequestCallback(int actionType, int status, String param) {
        // Only action 0 maps to share callbacks, always reported under "Facebook". Actions 1 to 3
        // are accepted without action, and any other action is logged.
        switch (actionType) {
            // action:0分享
            case 0:
                switch (status) {
                    case -1:
                        ShareSuccessCallBack("Facebook");
                        break;
                    case 0:
                        ShareFailedCallBack("Facebook", "");
                        break;
                    case 2:
                        ShareCanceledCallBack("Facebook");
                        break;
                    default:
                        Log.e(TAG, String.format("fbRequestCallback 返回值意义不明: resultCode=%s, requestAction=%s", status, actionType));
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                Log.e(TAG, String.format("fbRequestCallback 返回值意义不明: resultCode=%s, requestAction=%s", status, actionType));
                break;
        }
    }

    @Override
    public void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback oasisCallback) {

    }

    @Override
    public void fbFriendsListCallback(int action, int status, FBPageInfo fbPageInfo) {

    }
}
