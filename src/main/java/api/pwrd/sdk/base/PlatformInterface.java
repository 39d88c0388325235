/*
 * Bridges one login and payment SDK adapter to the Unity side. A subclass implements the Do* hooks
 * for init, login, logout, payment and ids, and the public wrappers forward to them. Results flow
 * back through the *CallBack methods. These update shared state (isInited, platformUserID, token)
 * and send named messages with comma-joined payloads through UnityMessenger. onSuperCreate must
 * run first: it stores packageName for GetMetaData and starts the runtime permission request,
 * whose PermissionManager later receives the forwarded activity and permission results. The
 * lifecycle hooks are empty defaults that a subclass overrides as needed.
 */
package api.pwrd.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import api.pwrd.core.main.MainActivity;
import api.pwrd.core.permission.PermissionManager;
import api.pwrd.core.unity.UnityMessenger;
import api.pwrd.core.util.CopyFileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class PlatformInterface {
    private static final String TAG = "com.wanmei.ff";

    // 如果回调中没有传入orderId，则用此默认值
    private static final String DEFAULT_ORDER_ID = "{unknown sdk order id}";

    /**
     * Set to true only by InitSuccessCallBack and never reset in this class; initIsSuccess reads
     * it, and InitFailedCallBack leaves it false.
     */
    private boolean isInited = false;
    /**
     * platformUserID and token start empty and are replaced only in LoginSuccessCallback;
     * GetUserID and GetUserToken return them through the final Do* getters.
     */
    private String platformUserID = "";
    private String token = "";
    /**
     * Null until onSuperCreate copies the current activity's package name; GetMetaData looks up
     * package info by this value.
     */
    protected String packageName;
    /**
     * Created in RequestPermission only when GetNecessaryPermissions returns at least one entry;
     * otherwise it stays null and both forwarding methods skip it.
     */
    private PermissionManager permissionManager;

    /**
     * 让支付SDK初始化
     */
    protected abstract void DoInit();

    /**
     * 让支付SDK 的登录界面显示出来
     */
    protected abstract void DoLogin();

    /**
     * 让支付 SDK 的登出界面显示出来
     */
    protected abstract void DoLogout();

    /**
     * 让支付 SDK 支付参数提交
     *
     * @param orderId      订单ID
     * @param orderNum     游戏订单号，用于SDK避免重复支付
     * @param productId    商品编码
     * @param productName  商品名称
     * @param productPrice 支付价格，以分计
     * @param currency     币种
     * @param itemId       道具ID
     * @param extInfo      附加数据
     * @param serverId     服务器ID 用来唯一判定服务器
     * @param serverName   服务器名称
     * @param roleName     角色名称
     * @param roleLevel    角色等级
     */
    protected abstract void DoPayOrder(int orderId, String orderNum, String productId,
                                       String productName, int productPrice, int currency, String itemId, String extInfo, String serverId,
                                       String serverName, String roleName, String roleLevel);

    /**
     * 获取 SDK 类型
     *
     * @return
     */
    protected abstract int DoSdkType();

    /**
     * 获取 SDK APP ID
     *
     * @return
     */
    protected abstract long DoGetAppID();

    /**
     * 是否第三方支付
     *
     * @return
     */
    protected boolean isThirdPay() {
        // A missing THIRD_PAY key, or a failed meta-data lookup that yields Bundle.EMPTY, reads as
        // false.
        return GetMetaData().getBoolean("THIRD_PAY", false);
    }

    /**
     * 获取 SDK Channel Name
     *
     * @return
     */
    protected abstract String DoGetChannelName();

    /**
     * 获取 SDK Channel ID
     *
     * @return
     */
    protected abstract int DoGetChannelID();

    /**
     * 获取 SDK SubChannel ID
     *
     * @return
     */
    protected int DoGetSubChannelID() {
        // Default 0 for adapters that do not override it; PlatformManager returns this through
        // getSubChannelID.
        return 0;
    }

    /**
     * 获取MetaData
     *
     * @return
     */
    protected Bundle GetMetaData() {
        // Uses the activity published by MainActivity as the context for the package manager
        // lookup.
        Activity ctx = MainActivity.currentActivity;
        Bundle metaData = null;
        try {
            // A lookup failure, such as a package name that is not installed, is caught and
            // logged, leaving metaData null.
            ApplicationInfo appInfo = ctx.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS).applicationInfo;
            metaData = appInfo.metaData;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(packageName, e.getMessage());
        }

        // Without meta-data, or when the lookup fails, every key reads as absent.
        return metaData == null ? Bundle.EMPTY : metaData;
    }

    /**
     * 获取用户UserID
     *
     * @return
     */
    protected final String DoGetUserID() {
        // Final, so subclasses cannot change where the id comes from; the value is whatever
        // LoginSuccessCallback last stored.
        return platformUserID;
    }

    /**
     * 获取用户UserToken
     *
     * @return
     */
    protected final String DoGetUserToken() {
        return token;
    }

    /** ********************************************************* **/
    /** ************************统一外调接口**************************** **/
    /** ********************************************************* **/

    /**
     * 初始化接口
     */
    public final void Init()
    {
        // Init sends nothing itself; Unity hears the outcome only when the subclass later calls
        // InitSuccessCallBack or InitFailedCallBack.
        DoInit();
    }

    /**
     * 登入接口
     */
    public void Login() {
        DoLogin();
    }

    /**
     * 登出接口
     */
    public void Logout() {
        DoLogout();
    }

    /**
     * 提交角色信息。
     *
     * @param infoType 提交信息的类型
     * @param infoJson 角色信息的JSON表示
     */
    public void SubmitRoleInfo(SDKConst.SubmitInfoType infoType, String infoJson) {

    }

    /**
     * 获取用户Token
     *
     * @return
     */
    public String GetUserToken() {
        return this.DoGetUserToken();
    }

    /**
     * 获取 SDK 类型
     *
     * @return
     */
    public int GetSdkType() {
        return this.DoSdkType();
    }

    /**
     * 支付接口
     *
     * @param orderId      订单ID
     * @param orderNum     游戏订单号,用于SDK避免重复支付
     * @param productId    商品编码
     * @param productName  商品名称
     * @param productPrice 支付价格，以分计
     * @param currency     币种
     * @param itemId       道具ID
     * @param extInfo      附加数据
     * @param serverId     服务器ID 用来唯一判定服务器
     * @param serverName   服务器名称
     * @param roleName     角色名称
     * @param roleLevel    角色等级
     */
    public void PayOrder(int orderId, String orderNum,
                         String productId, String productName, int productPrice, int currency, String itemId,
                         String extInfo, String serverId, String serverName,
                         String roleName, String roleLevel) {
        this.DoPayOrder(orderId, orderNum, productId, productName, productPrice,
                currency, itemId, extInfo, serverId, serverName, roleName, roleLevel);
    }

    /**
     * 获取 SDK APP ID
     *
     * @return
     */
    public long GetAppID() {
        return this.DoGetAppID();
    }

    /**
     * 获取 SDK User ID
     *
     * @return
     */
    public String GetUserID() {
        return this.DoGetUserID();
    }

    /**
     * initial is success
     *
     * @return initial is success?
     */
    public boolean initIsSuccess() {
        return isInited;
    }

    /**
     * 等待SDK退出
     *
     * @return true 当SDK退出时需要回调通知unity
     */
    public boolean waitPlatformExit() {
        // Default false; PlatformManager returns this value, or false when no adapter is loaded.
        return false;
    }

    /**
     * 显示SDK退出提示框
     */
    public void showExitView() {
        // The default has no SDK exit dialog, so it tells Unity to quit at once with a QuitGame
        // message and an empty payload.
        UnityMessenger.SendMessageToMain("QuitGame", "");
    }

    public void submitAchivement(String achievement) {

    }

    /** ************************************************************* **/
    /** ****************** 运行时状态控制 需要转发的接口 ********************* **/
    /** ************************************************************* **/

    public void onStop() {
    }


    protected void onStart() {
    }


    public void onNewIntent(Intent intent) {
    }


    public void onResume() {
    }


    public void onRestart() {
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Default false reports the key as not handled; PlatformManager instead returns true when
        // no adapter exists.
        return false;
    }

    /**
     * @param intent
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }


    public void onDestroy() {
    }


    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * 转发跳转第三方处理完后跳转回来的通信结果
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param intent
     */
    public final void onSuperActivityResult(int requestCode, int resultCode, Intent intent) {
        // The PermissionManager, if one was created, sees the result before the subclass's
        // onActivityResult hook runs.
        if (permissionManager != null) {
            permissionManager.onActivityResult(requestCode, resultCode, intent);
        }
        onActivityResult(requestCode, resultCode, intent);
    }

    public boolean allowSuperOnActivityResult(int requestCode, int resultCode, Intent intent) {
        return true;
    }

    public void onPause() {
    }

    /**
     * 当 Activity 被使用
     */
    public void onAttachedToWindow() {

    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {

    }

    public final void onSuperRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same order as onSuperActivityResult: the PermissionManager first, then the subclass
        // hook.
        if (permissionManager != null) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * 转发当应用创建时的处理
     *
     * @param savedInstanceState 上次保存的状态数据
     */
    public final void onSuperCreate(Bundle savedInstanceState) {
        // Must come first, because GetMetaData, and therefore isThirdPay, build on packageName.
        packageName = MainActivity.currentActivity.getPackageName();
        // 请求运行时权限
        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestPermission();
            }
        });
        onCreate(savedInstanceState);
    }

    public String[] GetNecessaryPermissions() {
        // With the default empty array, RequestPermission does nothing and no PermissionManager is
        // created.
        return new String[0];
    }

    protected void OnPermissionAllowed() {

    }

    protected void RequestPermission() {
        String[] permissions = GetNecessaryPermissions();
        if (permissions.length > 0) {
            permissionManager = new PermissionManager(new PermissionManager.PermissionResultCallback() {
                @Override
                public void onPermissionResult(boolean isAllAllow) {
                    Log.i(TAG, "用户允许权限了吗？：" + isAllAllow);
                    // If any needed permission is refused, the activity is finished; only full
                    // approval reaches OnPermissionAllowed.
                    if (!isAllAllow) {
                        MainActivity.currentActivity.finish();
                    } else {
                        OnPermissionAllowed();
                    }
                }
            });
            // The answer comes back through onSuperRequestPermissionsResult or
            // onSuperActivityResult, which forward to this manager.
            permissionManager.requestPermissions(permissions);
        }
    }

    /**
     * 在 Activity 的 onCreate 中调用
     *
     * @param savedInstanceState 上次保存的状态数据
     */
    public void onCreate(Bundle savedInstanceState) {

    }

    protected String CopyShareJpgToSDCard(String src) {
        // Every call targets this same fixed path; the method returns it on success and null when
        // CopyFileUtil reports failure.
        String dest = "/sdcard/share.jpg";
        boolean copied = CopyFileUtil.copyFile(src, dest, true);
        if (!copied) {
            Log.e(TAG, "无法在 " + dest + " 创建图片");
            dest = null;
        }
        return dest;
    }

    public void ChangeLanguage(String language) {

    }

    /**
     * 分享图片
     *
     * @param filePath 图片路径
     * @param appName  项目名字
     * @param title    标题文字
     * @param desc     描述信息
     */
    public void ShareImage(String filePath, String appName, String title, String desc) {


    }

    /**
     * Returns null instead of throwing when the text does not parse as a JSON object, so callers
     * must check for null.
     */
    public JSONObject getJsonObject(String json) {
        JSONObject jsonObject = null;
        JSONTokener jsonTokener = new JSONTokener(json);
        try {
            jsonObject = new JSONObject(jsonTokener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns null when the file cannot be opened; the caught branch also requires currentActivity
     * to be a MainActivity.
     */
    public final Bitmap getBitmap(String filename) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            MainActivity activity = (MainActivity) MainActivity.currentActivity;
            Log.e(activity.getPackageName(), "ERROR: 找不到要分享的图片：" + filename);
            return null;
        }
        // BitmapFactory returns null for data it cannot decode, so a null result can also mean an
        // unreadable image. The stream is closed afterwards, and a close failure is only printed.
        Bitmap bit = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bit;
    }

    public void SendLogToUnity(String log) {
        UnityMessenger.SendMessageToMain("SDKLog", log);
    }

    protected void LoginSuccessCallback(String userId, String token, String extraData, String userName) {
        // Unity receives five comma-separated fields: userId, token, extraData, userName,
        // isThirdPay. Commas in token, extraData and userName become %2C to keep the field count,
        // e.g. "u1,tk,x,a%2Cb,false" for userName "a,b". userName must not be null.
        String startSession = String.format("%s,%s,%s,%s,%s", userId, String.valueOf(token).replace(",", "%2C"),
                String.valueOf(extraData).replace(",", "%2C"), userName.replace(",", "%2C"), isThirdPay());
        // The id and token are stored after formatting; the stored token keeps any raw commas,
        // unlike the copy sent to Unity.
        this.platformUserID = userId;
        this.token = token;
        Log.i(TAG, "Login success, userId: " + userId);
        UnityMessenger.SendMessageToMain("LoginSuccess", startSession);
    }

    public final void onSuperStart() {
        onStart();
    }

    protected void InitSuccessCallBack() {
        // The flag is set before Unity is notified, and both init outcomes then call
        // checkSplashVideo, so the splash check follows init whether or not it succeeded.
        isInited = true;
        UnityMessenger.SendMessageToMain("InitSuccess", "");
        MainActivity activity = (MainActivity) MainActivity.currentActivity;
        activity.checkSplashVideo();
    }

    protected void InitFailedCallBack(String error) {
        UnityMessenger.SendMessageToMain("InitFailed", error);
        MainActivity activity = (MainActivity) MainActivity.currentActivity;
        activity.checkSplashVideo();
    }

    protected void LoginFailedCallBack() {
        // Both LoginFailedCallBack overloads first send an SDKLog line, then LoginFailed with an
        // empty or a given error payload.
        UnityMessenger.SendMessageToMain("SDKLog", "SDK Login Failed!");
        UnityMessenger.SendMessageToMain("LoginFailed", "");
    }

    protected void LoginFailedCallBack(String error) {
        UnityMessenger.SendMessageToMain("SDKLog", "SDK Login Failed!");
        UnityMessenger.SendMessageToMain("LoginFailed", error);
    }

    protected void LoginCancelledCallBack() {
        UnityMessenger.SendMessageToMain("SDKLog", "SDK Login Cancelled!");
        UnityMessenger.SendMessageToMain("LoginCanceled", "");
    }

    protected void LogoutSuccessCallBack() {
        // One Logout message carries either "suc" or "fail:" plus the error, for example
        // "fail:timeout" for the error "timeout".
        UnityMessenger.SendMessageToMain("Logout", "suc");
        UnityMessenger.SendMessageToMain("SDKLog", "SDK Logout!");
    }

    protected void LogoutFailedCallBack(String error) {
        UnityMessenger.SendMessageToMain("Logout", "fail:" + error);
    }

    protected void PaySuccessCallBack() {
        // The no-argument pay callbacks fill in DEFAULT_ORDER_ID. Here Unity receives "{unknown
        // sdk order id},success".
        PaySuccessCallBack(DEFAULT_ORDER_ID, "success");
    }

    protected void PaySuccessCallBack(String game_order, String message) {
        // The two parts are joined with a plain comma and no %2C escaping, unlike
        // LoginSuccessCallback.
        String msg = game_order + "," + message;
        Log.i(TAG, "pay succeed: " + msg);
        UnityMessenger.SendMessageToMain("PaySuccess", msg);
    }

    protected void PayCancelledCallBack() {
        PayCancelledCallBack(DEFAULT_ORDER_ID, "cancelled");
    }

    protected void PayOrderedCallBack() {
        PayOrderedCallBack(DEFAULT_ORDER_ID, "ordered");
    }

    protected void PayOrderedCallBack(String game_order, String error) {
        String msg = game_order + "," + error;
        Log.i(TAG, "pay ordered: " + msg);
        UnityMessenger.SendMessageToMain("PayOrdered", msg);
    }

    protected void PayCancelledCallBack(String game_order, String error) {
        String msg = game_order + "," + error;
        Log.i(TAG, "pay cancelled: " + msg);
        UnityMessenger.SendMessageToMain("PayCanceled", msg);
    }

    protected void PayFailedCallBack() {
        PayFailedCallBack(DEFAULT_ORDER_ID, "failed");
    }

    protected void PayFailedCallBack(String error) {
        PayFailedCallBack(DEFAULT_ORDER_ID, error);
    }

    public void ShareSuccessCallBack(String appName) {
        // All three share callbacks log at error level, even on success, and send only appName as
        // the payload.
        Log.e(TAG, appName + "分享成功");
        UnityMessenger.SendMessageToMain("ShareImageSuccess", appName);
    }

    public void ShareFailedCallBack(String appName, String error) {
        Log.e(TAG, appName + "分享失败:" + error);
        // The error text is logged but not forwarded; Unity receives only appName.
        UnityMessenger.SendMessageToMain("ShareImageFailed", appName);
    }

    public void ShareCanceledCallBack(String appName) {
        Log.e(TAG, appName + "分享被取消");
        UnityMessenger.SendMessageToMain("ShareImageCanceled", appName);
    }

    protected void PayFailedCallBack(String game_order, String error) {
        String msg = game_order + "," + error;
        Log.i(TAG, "pay failed: " + msg);
        UnityMessenger.SendMessageToMain("PayFailed", msg);
    }

    public String sendCustomMessage(String msgId, String msg) {
        // Default answers every message id with an empty string; PlatformManager returns this to
        // Unity as is.
        return "";
    }
}
