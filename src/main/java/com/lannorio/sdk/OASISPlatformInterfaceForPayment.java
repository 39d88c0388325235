package com.lannorio.sdk;

/**
 * The game's side of the payment screens, held in SessionState2.paymentInterface.
 */
public interface OASISPlatformInterfaceForPayment {
}
