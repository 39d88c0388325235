package com.lannorio.sdk.activity;

/**
 * The web pay ways with their own settings (the "payConfig" extra): Boacompra, MOL, Paymentwall
 * and the like, through their checkout.
 */
public class OasisSdkPayBoacompraActivity extends OasisSdkPayCommonActivity {
}
