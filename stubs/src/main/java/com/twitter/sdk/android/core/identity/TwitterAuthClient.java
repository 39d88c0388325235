package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in client, in its plainest form: there is no Twitter account on
 * this machine, so every sign-in and email request fails.
 */
public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("no Twitter account to sign in with"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        callback.failure(new TwitterException("no Twitter account"));
    }
}
