/*
 * Blanks the access token and user tag, drops the Twitter session and empties extraParams when
 * SessionState.clear runs.
 */
package com.lannorio.sdk.base.utils;

/**
 * Resets the session values SessionState.clear() does not reset itself.
 */
public class SessionCleaner {
    public static void reset() {
        SessionState.accessToken = "";
        SessionState.userTag = "";
        SessionState.twitterSession = null;
        SessionState.extraParams.clear();
    }
}
