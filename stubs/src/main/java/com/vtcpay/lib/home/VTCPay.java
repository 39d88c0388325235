package com.vtcpay.lib.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vtcpay.lib.model.CallbackModel;
import com.vtcpay.lib.util.CallBackPayment;

import mobi.normerio.lib.hash.MD5;

/**
 * Stand-in for the VTC Pay SDK: an order answers on the main thread with status 0 (unpaid) unless
 * a test's own call to setPaid made orders answer paid (status 1, a VTC order code and a sign).
 */
public class VTCPay {
    private static boolean paid;
    private static int orderCodes = 0;

    /** A test's own call: orders answer paid (or unpaid again). */
    public static synchronized void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    private static synchronized String nextOrderCode() {
        return paid ? "VTC" + (++orderCodes) : "";
    }

    public void createOrder(Activity activity, final int websiteId, final String secretKey, String websiteName, String receiver,
                            final int amount, String orderCode, String description, double a, double b, double c,
                            final CallBackPayment callback) {
        final String code = nextOrderCode();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.paymentModelSuccess(new CallbackModel(code.isEmpty() ? 0 : 1, code, amount,
                        MD5.hash(websiteId + code + amount + secretKey), websiteId));
            }
        });
    }
}
