package com.lannorio.sdk.activity;

import com.android.billingclient.api.BillingClient;

/**
 * Google Play's pay way: the purchase of the offer's product for the order ("oasOrderid"); a
 * purchase is confirmed with the server before it counts.
 */
public class GooglePlayBillingActivity extends OasisSdkPayCommonActivity {
    @Override
    protected void pay() {
        final String orderId = getIntent().getStringExtra("oasOrderid");
        BillingClient.launchBillingFlow(this, payInfo.price_product_id, orderId, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid, String purchaseToken, String message) {
                onPayAnswer(paid, "oasorderid=" + orderId + "&orderstatus=1&purchasetoken=" + purchaseToken
                        + "&amount=" + payInfo.amount + "&from=android_sdk_google", message);
            }
        });
    }
}
