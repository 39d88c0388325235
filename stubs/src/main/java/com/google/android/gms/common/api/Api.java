package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API that a GoogleApiClient adds, with options of type O.
 */
public class Api<O> {
}
