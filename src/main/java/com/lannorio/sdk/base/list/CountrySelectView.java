/*
 * A text view that shows the device country's dialling prefix from SdkHelper.getCountryCode unless
 * the layout already gave it text.
 */
package com.lannorio.sdk.base.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannorio.sdk.base.utils.SdkHelper;

/**
 * Shows the dialling prefix of the phone number typed beside it; it starts with the device
 * country's.
 */
public class CountrySelectView extends TextView {
    public CountrySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text set in the layout wins over the device's prefix.
        if (TextUtils.isEmpty(getText())) {
            setText(SdkHelper.getCountryCode());
        }
    }
}
