package com.adjust.sdk;

/**
 * Stand-in for Adjust's attribution listener (Adjust is an ad-attribution service).
 */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
