/*
 * Supplies no locale list: getLocaleList always returns null, and callers must accept that.
 */
package com.lannorio.sdk.base.utils;

import android.os.LocaleList;

/**
 * The locale list to put before the SDK language; the SDK keeps none, so screens get just the
 * one locale.
 */
public class LocaleListHelper {
    public static LocaleList getLocaleList() {
        return null;
    }
}
