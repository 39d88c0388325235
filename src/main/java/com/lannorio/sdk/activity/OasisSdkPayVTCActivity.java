/*
 * Runs a VTC Pay purchase for an order that OasisSdkPayOrder has already created, and returns the
 * outcome as an activity result with a "message" extra. onCreate reads payInfo and posts message
 * 100, so createVtcOrder starts from the handler. The library callback sets the result. For status
 * 1 it caches a callback query string and sends it to the server on a worker thread. A server
 * success clears the cache through message 153 before message 6 closes the screen.
 */
package com.lannorio.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.base.utils.StringHelper;
import com.vtcpay.lib.home.VTCPay;
import com.vtcpay.lib.model.CallbackModel;
import com.vtcpay.lib.util.CallBackPayment;

import java.lang.ref.WeakReference;

public class OasisSdkPayVTCActivity extends OasisSdkBaseActivity {
    /**
     * A new VTCPay is created on each createVtcOrder call.
     */
    private VTCPay vtcPay;

    /**
     * merchantId is parsed with Integer.valueOf and must be a plain decimal int, otherwise
     * NumberFormatException. secretKey is passed only as its lower-case MD5 hex.
     */
    private String merchantId = "000000000";
    private String secretKey = "YOUR_VTC_SECRET_KEY";
    private String websiteName = "ExampleShop";

    /**
     * Must carry the orderId set by OasisSdkPayOrder; it is the cache key and the oasorderid
     * value.
     */
    PayInfoDetail payInfo;
    VtcPayHandler handler;


    /**
     * Message codes: 100 starts the library flow, 6 hides the wait screen and finishes, and 153
     * drops the cached callback and then posts 6.
     */
    public static class VtcPayHandler extends Handler {
        private WeakReference<OasisSdkPayVTCActivity> mOuter;

        public VtcPayHandler(OasisSdkPayVTCActivity activity) {
            mOuter = new WeakReference<OasisSdkPayVTCActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final OasisSdkPayVTCActivity activity = mOuter.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                case 100:{
                    activity.createVtcOrder();
                    break;
                }
                case 6:{
                    activity.setWaitScreen(false);
                    activity.finish();
                    break;
                }
                case 153: {
                    // Runs only after the server accepted the callback, so a cached string remains
                    // for any order whose confirmation failed.
                    SdkUtils.removePendingCallback(activity.payInfo.orderId);
                    activity.handler.sendEmptyMessage(6);
                    break;
                }
            }
        }
    };

    private void createVtcOrder() {
        vtcPay = new VTCPay();
        String md5keySecret = StringHelper.md5(secretKey).toLowerCase();
        // payInfo.amount goes through Integer.valueOf, so "100" works but "0.99" or an empty
        // amount throws NumberFormatException.
        vtcPay.createOrder(this, Integer.valueOf(merchantId), md5keySecret, websiteName, "",
                Integer.valueOf(payInfo.amount), "", payInfo.fb_description,
                0.0, 0.0, 0.0, new CallBackPayment() {
                    @Override
                    public void paymentError(String error) {
                        SdkUtils.logInfo("OasisSdkPayVTCActivity", error);
                        setPayResult(0, error);
                        handler.sendEmptyMessage(6);
                    }

                    @Override
                    public void paymentModelSuccess(CallbackModel callbackModel) {
                        // The wait screen covers the time until the server confirmation finishes.
                        setWaitScreen(true);

                        // Only status 1 counts as paid. RESULT_OK is set before the server call,
                        // and a later send error replaces it with 0.
                        if (callbackModel.getOrderStatus() == 1) {
                            setPayResult(Activity.RESULT_OK, "第三方返回结果：" + callbackModel.getOrderStatus() + ";订单号：" + callbackModel.getOrderCode());

                            // Builds a query such as
                            // oasorderid=ID&orderstatus=1&ordercode=...&from=android_sdk_vtcpay,
                            // with each value appended as is.
                            final  StringBuffer fu = new StringBuffer();
                            fu.append("oasorderid=").append(payInfo.orderId);
                            fu.append("&orderstatus=").append(callbackModel.getOrderStatus());
                            fu.append("&ordercode=").append(callbackModel.getOrderCode()); //vtc order
                            fu.append("&amount=").append(callbackModel.getAmount());
                            fu.append("&sign=").append(callbackModel.getSign());
                            fu.append("&websiteid=").append(callbackModel.getWebsiteId());
                            fu.append("&from=android_sdk_vtcpay");
                            // Cached before sending, so the string still exists if the send fails
                            // or never completes.
                            SdkUtils.cachePendingCallback(payInfo.orderId, fu.toString());

                            // Sends on a new thread; the outcome returns to the UI only through
                            // handler messages.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ApiService.getInstance().sendPayCallback(fu.toString(), new OasisCallback() {
                                        @Override
                                        public void error(String result) {
                                            setPayResult(0, result);
                                            handler.sendEmptyMessage(6);
                                        }

                                        @Override
                                        public void success(Object arg0) {
                                            handler.sendEmptyMessage(153);
                                        }
                                    });
                                }
                            }).start();
                        }
                        else {
                            // Any status other than 1 returns result 0 with the status in the
                            // message, and nothing is cached.
                            setPayResult(0, "第三方返回结果：" + callbackModel.getOrderStatus());
                            handler.sendEmptyMessage(6);
                        }

                    }

                    @Override
                    public void paymentSuccess(String customRefData) {
                        SdkUtils.logInfo("OasisSdkPayVTCActivity", customRefData + "-----" + payInfo.orderId);

                    }
                });
    }


    /**
     * OasisSdkPayOrder reads this resultCode and "message" extra in onActivityResult.
     */
    private void setPayResult(int resultCode, String msg) {
        Intent intent = new Intent();
        intent.putExtra("message", msg);
        setResult(resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Code 4 with "用户取消操作" matches the cancel result that OasisSdkPayOrder reports.
        setPayResult(4, "用户取消操作");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payInfo = (PayInfoDetail) getIntent().getExtras().get("payInfo");
        handler = new VtcPayHandler(this);
        // Posting 100 instead of calling createVtcOrder directly starts the library only after
        // onCreate returns.
        handler.sendEmptyMessage(100);
    }
}
