package com.lannorio.sdk.base.utils;

/**
 * Resets the session values SessionState2.clear() does not reset itself.
 */
public class SessionCleaner {
    public static void reset() {
        SessionState2.accessToken = "";
        SessionState2.userTag = "";
        SessionState2.twitterSession = null;
        SessionState2.extraParams.clear();
    }
}
