package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust SDK (an ad-attribution service that can't be reached here). The
 * attribution the service would send for this install is handed in with attribute(); like Adjust,
 * the listener hears it only when it differs from the one known.
 */
public class Adjust {
    private static AdjustConfig config;
    private static AdjustAttribution attribution;

    /**
     * This stub only stores the config and logs it, whereas the Adjust SDK also checks the config
     * and starts tracking.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d("Adjust", "started, environment " + adjustConfig.environment);
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /** The attribution the service sends for this install. */
    public static void attribute(AdjustAttribution newAttribution) {
        if (newAttribution.sameAs(attribution)) {
            return;
        }
        attribution = newAttribution;
        if (config != null && config.attributionListener != null) {
            config.attributionListener.onAttributionChanged(newAttribution);
        }
    }
}
