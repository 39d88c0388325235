package com.lannorio.sdk;

import java.util.Map;

/**
 * The game's side of the payment screens, held in SessionState.paymentInterface.
 */
public interface OASISPlatformInterfaceForPayment {
    /** Answers cb.success with the map of product ids to whether each is shown, or cb.error. */
    void decideProductsVisibility(Map<String, Boolean> productIds, OasisCallback cb);

    /** Answers cb.success with the extend value the order carries, or cb.error. */
    void getExtendValue(String payWay, String productId, String priceProductId, String packageType, OasisCallback cb);
}
