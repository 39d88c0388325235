package com.lannorio.sdk.base.entity;

/**
 * The pay ways of one country, held in SessionState2.payInfoMap.
 */
public class PayInfoList {
}
