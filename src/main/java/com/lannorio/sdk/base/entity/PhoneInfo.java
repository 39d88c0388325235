/*
 * Holds device and session settings in one lazily created shared instance. init reads the package
 * name, SIM country and active network from system services, and other SDK code reads and writes
 * the public fields directly. Until init runs the fields keep their defaults, so the network type
 * reads "none".
 */
package com.lannorio.sdk.base.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lannorio.sdk.OASISPlatformConstant;

import java.util.Locale;

/**
 * What the SDK knows of the device and its settings: the SDK language, the country and the
 * network.
 */
public class PhoneInfo {
    private static PhoneInfo instance;

    /** Language code of the SDK screens; empty means the device's. */
    public String locale = "";
    public String lang_area;
    public String iso2Country;
    public String ipToCountry;
    public String gameArea;
    public String netWorkType = "none";
    public String netWorkSubType = "";
    /** The game's code on the platform: its package name. */
    public String gameCode = "";

    /**
     * Every caller shares the one instance, so a field set anywhere is seen everywhere.
     */
    public static PhoneInfo instance() {
        if (instance == null) {
            instance = new PhoneInfo();
        }
        return instance;
    }

    /** Reads the SIM country and the network in use. */
    public void init(Context context) {
        gameCode = context.getPackageName();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service iso2Country keeps its earlier value.
        if (tm != null) {
            iso2Country = tm.getSimCountryIso();
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network, both network fields keep their
        // earlier values.
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        // A network without a type name (the host's) keeps "none".
        if (net != null && net.getTypeName() != null) {
            netWorkType = net.getTypeName();
            netWorkSubType = net.getSubtypeName();
        }
    }

    /** The code LocaleContextWrapper takes for a language. */
    public String checkLocale(OASISPlatformConstant.Language language) {
        // Lower-cases with Locale.US so the result does not change with the device language, as it
        // would in a Turkish locale for names containing I.
        return language.name().toLowerCase(Locale.US);
    }

    /** Whether the device's events may go to the stats; the pay order event says so. */
    public boolean trackAble = true;

    public boolean isTrackAble() {
        return trackAble;
    }
}
