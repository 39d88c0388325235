package com.lannorio.sdk.base.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay ways of one country, held in SessionState.payInfoMap.
 */
public class PayInfoList {
    /** Upper-case ISO-2 code, the key of this entry in SessionState.payInfoMap. */
    public String country_code2;
    public int sort;
    /** Pay way id to its offers. */
    public Map<String, PayWays> payWaysMap = new HashMap<>();
}
