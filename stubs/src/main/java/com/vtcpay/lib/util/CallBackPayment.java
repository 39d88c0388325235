package com.vtcpay.lib.util;

import com.vtcpay.lib.model.CallbackModel;

/**
 * Stand-in for the VTC Pay SDK's payment callback.
 */
public interface CallBackPayment {
    void paymentError(String error);

    void paymentModelSuccess(CallbackModel callbackModel);

    void paymentSuccess(String customRefData);
}
