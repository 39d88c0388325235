package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session (Twitter Kit is not on Maven Central); the SDK
 * keeps the session of the Twitter sign-in in SessionState.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
