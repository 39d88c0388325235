package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play billing: a purchase flow answers on the main thread, unpaid unless a
 * test's own call to setPaid made purchases of that product answer paid (with a new purchase
 * token).
 */
public class BillingClient {
    /** The answer of a purchase flow; purchaseToken is null when nothing was paid. */
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid, String purchaseToken, String message);
    }

    private static final Set<String> paidProducts = new HashSet<>();

    /** A test's own call: purchases of the product answer paid (or unpaid again). */
    public static synchronized void setPaid(String productId, boolean paid) {
        if (paid) {
            paidProducts.add(productId);
        } else {
            paidProducts.remove(productId);
        }
    }

    private static synchronized boolean isPaid(String productId) {
        return paidProducts.contains(productId);
    }

    /** Shows the purchase of the product for the order (accountId); the answer follows. */
    public static void launchBillingFlow(Activity activity, final String productId, final String accountId,
                                         final PurchaseListener listener) {
        // This stub needs no connection and shows no screen. In Play billing, launchBillingFlow is
        // called on a connected client and opens Play's purchase screen.
        final boolean paid = isPaid(productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(paid, paid ? UUID.randomUUID().toString() : null,
                        paid ? "purchased " + productId + " for " + accountId : "not paid: " + productId);
            }
        });
    }
}
