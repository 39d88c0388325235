package com.lannorio.sdk.base.utils;

import android.content.Context;

/**
 * Image sizes of the SDK screens.
 */
public class BitmapDecoder {
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
