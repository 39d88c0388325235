/*
 * Groups the offers of one pay way: ApiService.getPayInfo fills payWays from its JSON key and maps
 * each product key to its offer list.
 */
package com.lannorio.sdk.base.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One pay way of a country, its offers by product.
 */
public class PayWays {
    public String payWays;
    public Map<String, List<PayInfoDetail>> payInfoDetail = new HashMap<>();
}
