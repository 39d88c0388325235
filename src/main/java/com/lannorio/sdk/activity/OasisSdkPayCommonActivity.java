package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.lannorio.sdk.server.ThirdPartyCheckout;

/**
 * A third-party pay way's screen: the order goes to the pay way's checkout; a paid answer is
 * confirmed with the server before it counts. Returns RESULT_OK, 0 (not paid) or 4 (the user
 * backed out) with a "message" extra.
 */
public class OasisSdkPayCommonActivity extends OasisSdkBaseActivity {
    public static final String TAG = OasisSdkPayCommonActivity.class.getName();

    protected PayInfoDetail payInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWaitScreen(true);
        payInfo = (PayInfoDetail) getIntent().getSerializableExtra("payInfo");
        pay();
    }

    /** Opens the pay way's checkout; its answer goes to onPayAnswer. */
    protected void pay() {
        ThirdPartyCheckout.open(this, payInfo.pay_way, payInfo.orderId, payInfo.amount, payInfo.currency,
                getIntent().getStringExtra("payConfig"), new ThirdPartyCheckout.Listener() {
                    @Override
                    public void onCheckoutResult(boolean paid, String orderCode, String message) {
                        onPayAnswer(paid, "oasorderid=" + payInfo.orderId + "&orderstatus=1&ordercode=" + orderCode
                                + "&amount=" + payInfo.amount + "&from=android_sdk_" + payInfo.pay_way, message);
                    }
                });
    }

    /** An unpaid answer fails; a paid one is sent to the server (and kept until it took it). */
    protected void onPayAnswer(boolean paid, String query, final String message) {
        if (isPageClose()) {
            return;
        }
        if (!paid) {
            finishWith(0, message);
            return;
        }
        SdkUtils.cachePendingCallback(payInfo.orderId, query);
        ApiService.getInstance().sendPayCallback(query, new OasisCallback() {
            @Override
            public void success(Object data) {
                SdkUtils.removePendingCallback(payInfo.orderId);
                finishWith(RESULT_OK, message);
            }

            @Override
            public void error(String msg) {
                SdkUtils.logError(TAG, "pay callback of " + payInfo.orderId + " not taken: " + msg);
                finishWith(0, msg);
            }
        });
    }

    protected void finishWith(int resultCode, String message) {
        setResult(resultCode, new Intent().putExtra("message", message));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(4, new Intent().putExtra("message", "user cancelled"));
        super.onBackPressed();
    }
}
