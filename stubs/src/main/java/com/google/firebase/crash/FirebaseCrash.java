package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (not on Maven Central): a reported error goes to the log.
 */
public class FirebaseCrash {
    public static void report(Throwable error) {
        Log.e("FirebaseCrash", "reported", error);
    }
}
