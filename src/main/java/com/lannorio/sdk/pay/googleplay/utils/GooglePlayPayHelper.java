package com.lannorio.sdk.pay.googleplay.utils;

import java.util.TimerTask;

public class GooglePlayPayHelper {
    /** The pending Google Play task; cancelled when the session is cleared. */
    public static TimerTask pendingTask;
}
