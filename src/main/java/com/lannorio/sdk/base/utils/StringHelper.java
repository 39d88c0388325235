/*
 * Routes the SDK's MD5 hashing through one static helper over MD5.hash.
 */
package com.lannorio.sdk.base.utils;

import mobi.normerio.lib.hash.MD5;

/**
 * String helpers of the SDK.
 */
public class StringHelper {
    /** Lower-case hex MD5 of the text. */
    public static String md5(String text) {
        return MD5.hash(text);
    }
}
