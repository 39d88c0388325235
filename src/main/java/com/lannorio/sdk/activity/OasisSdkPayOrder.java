/*
 * Creates a payment order on the server and then opens the screen for the chosen payment channel.
 * onCreate reads a PayInfoDetail from the intent and calls fetchExtendValue. That method trims the
 * product ID and asks the game's registered payment or platform interface for an extension value.
 * ExtendValueCallback passes that value to createOrder, whose server callback posts either message
 * 100 with the order ID or message 110 with an error code to PayOrderHandler. The handler records
 * an order event, picks the target activity from pay_way and starts it with request code 1000.
 * onActivityResult forwards that screen's result through SdkUtils.notifyPayResult and finishes.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.sdk.callback.RequestCallback;
import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.entity.PhoneInfo;
import com.lannorio.sdk.base.stats.EventReporter;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.SessionState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 将充值信息传递给后台，获取订单号，然后启动相应充值渠道的充值界面。
 *
 */
public class OasisSdkPayOrder extends OasisSdkBaseActivity {

    public static final String TAG = OasisSdkPayOrder.class.getName();
    /**
     * Channel identifiers that handleMessage compares with payInfo.pay_way to choose a payment
     * screen. They are static but not final, so any reassignment changes routing for every order.
     */
    public static String channelGoogle = "mob_google";
    public static String channelBoacompra = "mob_boacompra";
    public static String channelPaymentwallOneCard = "mob_paymentwallonecard";
    public static String channelWorldpay = "worldpay";
    public static String channelCosmopay = "mob_cosmopay";
    public static String channelMol1 = "mob_mol1";
    public static String channelMol3 = "mob_mol3";
    public static String channel12Call = "mob_12call";

    public static String channelDtacHappy = "mob_dtachappy";
    public static String channelMolPoints = "mob_molpoints";
    public static String channelPsms = "mob_psms";

    public static String channelLinePay = "mob_linepay";


    public static String channelMpay = "mob_mpay";
    public static String channelTrueMoney = "mob_truemoney";
    public static String channelTelcoCard = "mob_telcocard";
    public static String channelVtcPay= "mob_vtcpay";


    /**
     * Error codes sent as arg1 of message 110; the user sees them as " ErrorCode:1001" and so on.
     */
    private final int errorNoLogin = 1001;
    private final int errorNoPayInfo = 1002;
    private final int errorExtendFail = 1003;
    private final int errorOrderFail = 1004;
	/**
	 * Created in onCreate before fetchExtendValue runs, because even the synchronous error paths
	 * post through it.
	 */
	PayOrderHandler orderHandler;
    /**
     * Stays null when the intent has no "payInfo" extra, and fetchExtendValue then reports
     * errorNoPayInfo.
     */
    public PayInfoDetail payInfo = null;

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a finished
     * activity alive; a message that arrives after the activity is collected is dropped.
     */
    public static class PayOrderHandler extends Handler {
        private WeakReference<OasisSdkPayOrder> mOuter;

        public PayOrderHandler(OasisSdkPayOrder activity) {
            mOuter = new WeakReference<OasisSdkPayOrder>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final OasisSdkPayOrder activity = mOuter.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Message 100 means the order was created, and obj holds the server order ID as a
                // String.
                case 100: {
                    if (activity.isPageClose()) {
                        break;
                    }
                    // Event reporting is wrapped so that a failure is only logged and the order
                    // still goes on to the payment screen.
                    try {
                        // Each field is a ready-quoted "key":"value" fragment with the value
                        // inserted as is. third_party_orderid is empty because no channel has run
                        // yet.
                        List<String> fields = new ArrayList<String>();
                        fields.add("\"uid\":\"" + SessionState.currentUser.uid + "\"");
                        fields.add("\"roleid\":\"" + SessionState.currentUser.roleID + "\"");
                        fields.add("\"serverid\":\"" + SessionState.currentUser.serverID + "\"");
                        fields.add("\"servertype\":\"" + SessionState.currentUser.serverType + "\"");
                        fields.add("\"product_id\":\"" + activity.payInfo.id + "\"");
                        fields.add("\"payment_channal\":\"" + activity.payInfo.pay_way + "\"");
                        fields.add("\"cost\":\"" + activity.payInfo.amount + "\"");
                        fields.add("\"currency\":\"" + activity.payInfo.currency + "\"");
                        fields.add("\"value\":\"" + activity.payInfo.game_coins + "\"");
                        fields.add("\"oas_order_id\":\"" + msg.obj + "\"");
                        fields.add("\"third_party_orderid\":\"\"");
                        fields.add("\"result_code\":\"ok\"");
                        fields.add("\"isreport\":\"" + (PhoneInfo.instance().isTrackAble() ? "Y" : "N") + "\"");

                        List<String> settings = new ArrayList<String>();
                        settings.add("\"event_type\":\"order\"");
                        EventReporter.track("sdk_order", fields, settings);
                    } catch (Exception e2) {
                        Log.e(TAG, activity.payInfo.pay_way + "sdk_order-> send mdata fail.");
                    }

                    // The order ID is stored on payInfo so that the channel screen and
                    // onActivityResult both work with the created order.
                    activity.payInfo.setOrderId((String) msg.obj);
                    Intent intent = new Intent();
                    intent.putExtra("payInfo", activity.payInfo);

                    // Routing example: "mob_google" goes to GooglePlayBillingActivity, which also
                    // gets oasOrderid. "mob_mol1" or "mob_mpay" goes to
                    // OasisSdkPayBoacompraActivity. "mob_vtcpay" goes to OasisSdkPayVTCActivity.
                    // Any unlisted value goes to OasisSdkPayCommonActivity.
                    if (channelGoogle.equals(activity.payInfo.pay_way)) {
                        intent.putExtra("payInfo", activity.payInfo);
                        intent.putExtra("oasOrderid", activity.payInfo.orderId);

                        intent.setClass(activity, GooglePlayBillingActivity.class);
                    } else if (channelBoacompra.equals(activity.payInfo.pay_way)
                            || channelCosmopay.equals(activity.payInfo.pay_way)
                            || channelPaymentwallOneCard.equals(activity.payInfo.pay_way)){
                        if (activity.payInfo.payConfigInfo != null) {
                            intent.putExtra("payConfig", activity.payInfo.payConfigInfo);
                        }
                        intent.setClass(activity, OasisSdkPayBoacompraActivity.class);
                    } else if (channelWorldpay.equals(activity.payInfo.pay_way)
                            || channelMol1.equals(activity.payInfo.pay_way)
                            || channelMol3.equals(activity.payInfo.pay_way)
                            || channel12Call.equals(activity.payInfo.pay_way)



                            || channelDtacHappy.equals(activity.payInfo.pay_way)
                            || channelMolPoints.equals(activity.payInfo.pay_way)
                            || channelPsms.equals(activity.payInfo.pay_way)
                            || channelTrueMoney.equals(activity.payInfo.pay_way)
                            || channelTelcoCard.equals(activity.payInfo.pay_way)

                            || channelLinePay.equals(activity.payInfo.pay_way)
                            || channelMpay.equals(activity.payInfo.pay_way)) {

                        if (activity.payInfo.payConfigInfo != null) {
                            intent.putExtra("payConfig", activity.payInfo.payConfigInfo);
                        }
                        intent.setClass(activity, OasisSdkPayBoacompraActivity.class);
                    } else if (channelVtcPay.equals(activity.payInfo.pay_way)){
                        // Checks at runtime that the VTC Pay library is on the classpath. If it is
                        // missing, the handler reports result 0, finishes, and the break skips
                        // startActivityForResult.
                        try {
                            Class.forName("com.vtcpay.lib.home.VTCPay");
                        } catch (ClassNotFoundException ex) {
                            SdkUtils.logError(TAG, "请导入Vtcpay Module");
                            SdkUtils.notifyPayResult(activity.payInfo, 0, "no VTC Pay module");
                            activity.finish();
                            break;
                        }
                        intent.putExtra("payInfo", activity.payInfo);
                        intent.setClass(activity, OasisSdkPayVTCActivity.class);

                    }else {

                        intent.putExtra("payInfo", activity.payInfo);
                        intent.setClass(activity, OasisSdkPayCommonActivity.class);
                    }
                    // Request code 1000 is the value onActivityResult checks before it forwards
                    // the channel's own result code.
                    activity.startActivityForResult(intent, 1000);
                    break;
                }
                // On an error it shows a toast, reports result 0 with a null payInfo and finishes,
                // but only while the page is still open.
                case 110:
                    if (!mOuter.get().isPageClose()) {
                        SdkUtils.showToast(activity, activity.getResources().getString(R.string.oasisgames_sdk_pay_notice3) +
                                " ErrorCode:" + msg.arg1);
                        SdkUtils.notifyPayResult(null, 0, " ErrorCode:" + msg.arg1);
                        activity.finish();
                    }
                    break;
            }
        }
    }

    /**
     * Receives the game's getExtendValue answer. success casts the data to String, so data of any
     * other type throws ClassCastException. error ends the flow with errorExtendFail.
     */
    private class ExtendValueCallback implements OasisCallback {

        @Override
        public void error(String msg) {
            SdkUtils.logError(TAG, "获取ext失败，请游戏方研发检查接口getExtValue.\n返回结果：" + msg);
            sendErrorCode(errorExtendFail);
        }

        @Override
        public void success(Object data) {
            createOrder((String) data);
        }
    }

    /**
     * Fails with errorNoLogin when neither interface is registered and with errorNoPayInfo when
     * payInfo is null. Otherwise it hands a trimmed product ID to the game, which must call the
     * callback or the wait screen never ends.
     */
    private void fetchExtendValue() {
        SdkUtils.logInfo(TAG, "按照需求实现OASISPlatformInterface或OASISPlatformInterfaceForPayment的getExtendValue方法（注意：必须调用第二个参数重callback的方法，否则一直等待。详情参考开发文档和Demo示例），如果已经实现请忽略。");
        if (SessionState.paymentInterface == null && SessionState.platformInterface == null) {
            sendErrorCode(errorNoLogin);
        } else {
            if (payInfo == null) {
                sendErrorCode(errorNoPayInfo);
            } else {

                // 四段式的商品ID去掉最后一段
                String priceProductID = payInfo.price_product_id;

                // Trim example: "a_b_c_d" splits into 4 parts, lastIndexOf("_") is 5, and the
                // result is "a_b_c". "a.b.c.d" likewise becomes "a.b.c". IDs with any other part
                // count stay unchanged. An ID containing "_" is never checked for ".".
                int length = 0;
                if (!TextUtils.isEmpty(priceProductID)) {
                    if (priceProductID.contains("_")) {
                        String priceProductIDSegs[] = priceProductID.split("_");
                        if (priceProductIDSegs.length == 4)
                            length = priceProductID.lastIndexOf("_");
                    } else if (priceProductID.contains(".")) {
                        String priceProductIDSegs[] = priceProductID.split("\\.");
                        if (priceProductIDSegs.length == 4)
                            length = priceProductID.lastIndexOf(".");
                    }
                    if (length > 0) {
                        priceProductID = priceProductID.substring(0, length);
                    }
                }

                // When both interfaces are registered, paymentInterface is asked and
                // platformInterface is ignored.
                if (SessionState.paymentInterface != null) {
                    SessionState.paymentInterface.getExtendValue(payInfo.pay_way, payInfo.id,
                            priceProductID, payInfo.package_type, new ExtendValueCallback());
                }
                else if (SessionState.platformInterface != null) {
                        SessionState.platformInterface.getExtendValue(payInfo.pay_way, payInfo.id,
                                    priceProductID, payInfo.package_type, new ExtendValueCallback());
                }

            }
        }
    }

    /**
     * Every failure goes through message 110, so toast and finish run on the handler's thread. The
     * handler is created in onCreate, so that is the main thread, even when a callback arrives
     * elsewhere.
     */
    private void sendErrorCode(int errorCode) {
        Message msg = new Message();
        msg.what = 110;
        msg.arg1 = errorCode;
        orderHandler.sendMessage(msg);
    }

    private void createOrder(String extendValue) {
        // A null or empty extension value is sent as "".
        ApiService.getInstance().createOrder(payInfo.id, TextUtils.isEmpty(extendValue) ? "" : extendValue, new RequestCallback() {
            @Override
            public void exception(Exception e) {
                SdkUtils.logError(TAG, "下单失败.可能因为网络原因");
                sendErrorCode(errorOrderFail);
            }

            @Override
            public void fail(String errorCode, String error) {
                SdkUtils.logError(TAG, "下单失败.无法解析服务端数据");
                sendErrorCode(errorOrderFail);
            }

            @Override
            public void success(Object o, String head, String info) {
                // Only a non-empty String counts as an order ID. A null or empty result fails with
                // errorOrderFail like a network or parse failure.
                if (o == null || TextUtils.isEmpty((String) o)) {
                    SdkUtils.logError(TAG, "返回结果异常");
                    sendErrorCode(errorOrderFail);
                } else {
                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = o;
                    orderHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * For request 1000 the channel's result code is forwarded with its "message" extra. A missing
     * or empty message becomes "用户取消操作". Any other request code is reported as code 4, cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            String message = "用户取消操作";
            if (data != null && data.hasExtra("message")) {
                message = data.getStringExtra("message");
                if (TextUtils.isEmpty(message)) {
                    message = "用户取消操作";
                }
            }

            SdkUtils.notifyPayResult(payInfo, resultCode, message);
            finish();
        } else {
            SdkUtils.notifyPayResult(payInfo, 4, "用户取消操作");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderHandler = new PayOrderHandler(this);

        // The wait screen stays up until this activity finishes, because this activity never turns
        // it off.
        setWaitScreen(true);
        // Bundle.get returns null when the key is absent, and fetchExtendValue handles that case.
        payInfo = (PayInfoDetail) getIntent().getExtras().get("payInfo");

        SdkUtils.logError(TAG, "1111");
        fetchExtendValue();

    }

    /**
     * Back reports code 4 with a null payInfo, then lets the default key handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SdkUtils.notifyPayResult(null, 4, " 用户取消操作");
        }
        return super.onKeyDown(keyCode, event);
    }
}
