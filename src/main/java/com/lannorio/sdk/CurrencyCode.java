/*
 * Its name() is sent as the currency extra of the pay screen.
 */
package com.lannorio.sdk;

/**
 * Currencies a price can be given in.
 */
public enum CurrencyCode {
    USD
}
