package com.lannorio.sdk.server;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the third-party web pay ways (Boacompra, MOL, Paymentwall and the like): a
 * checkout answers on the main thread, unpaid unless a test's own call to setPaid made that pay
 * way answer paid (with the provider's order code).
 */
public class ThirdPartyCheckout {
    /** The answer of a checkout; orderCode is the provider's, null when nothing was paid. */
    public interface Listener {
        void onCheckoutResult(boolean paid, String orderCode, String message);
    }

    private static final Set<String> paidWays = new HashSet<>();
    private static int orderCodes = 0;

    /** A test's own call: checkouts of the pay way answer paid (or unpaid again). */
    public static synchronized void setPaid(String payWay, boolean paid) {
        if (paid) {
            paidWays.add(payWay);
        } else {
            paidWays.remove(payWay);
        }
    }

    private static synchronized String pay(String payWay) {
        return paidWays.contains(payWay) ? payWay + "-" + (++orderCodes) : null;
    }

    /** Opens the pay way's checkout of the amount for the order; the answer follows. */
    public static void open(Activity activity, final String payWay, final String orderId, final String amount,
                            final String currency, String config, final Listener listener) {
        final String orderCode = pay(payWay);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCheckoutResult(orderCode != null, orderCode, (orderCode != null ? "paid " : "not paid ")
                        + amount + " " + currency + " for " + orderId + " with " + payWay);
            }
        });
    }
}
