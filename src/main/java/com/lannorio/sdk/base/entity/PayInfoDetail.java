package com.lannorio.sdk.base.entity;

import java.io.Serializable;

/**
 * One offer of one product on one pay way, as the server's pay info lists it.
 */
public class PayInfoDetail implements Serializable {
    public String id;
    public String pay_way;
    /** Empty for game coins, anything else for a prop. */
    public String package_type = "";
    public String price_product_id;
    public String game_coins;
    public String game_coins_show;
    public String price_discount;
    public String fb_description;
    public String amount;
    public String currency;
    public int paywaySort;
    /** Set once the server created the order. */
    public String orderId;
    /** The pay way's own settings, handed to its screen. */
    public String payConfigInfo;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
