package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's (4.x) outcome of a call.
 */
public enum LineApiResponseCode {
    SUCCESS, CANCEL, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR
}
