package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. Play services count as present
 * (ConnectionResult.SUCCESS) unless a test sets another status.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** What isGooglePlayServicesAvailable answers. */
    public static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** A dialog telling of the error, with an OK button that dismisses it. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // This stub's dialog has only an OK button; the Play services dialog offers to install,
        // update or enable the services.
        return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
