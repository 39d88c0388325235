package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session (Twitter Kit is not on Maven Central); the SDK
 * keeps the session of the Twitter sign-in in SessionState2.
 */
public class TwitterSession {
}
