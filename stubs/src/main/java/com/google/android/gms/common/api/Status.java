package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' status of a finished call.
 */
public final class Status {
}
