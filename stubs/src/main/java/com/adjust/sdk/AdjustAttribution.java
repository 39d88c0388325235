package com.adjust.sdk;

/**
 * Stand-in for Adjust's attribution: the campaign the install came from.
 */
public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;

    boolean sameAs(AdjustAttribution other) {
        return other != null && (network + "/" + campaign + "/" + adgroup + "/" + creative)
                .equals(other.network + "/" + other.campaign + "/" + other.adgroup + "/" + other.creative);
    }
}
