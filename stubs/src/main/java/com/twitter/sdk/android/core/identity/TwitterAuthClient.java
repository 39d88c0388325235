package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in client: authorize starts the sign-in screen (OAuthActivity)
 * and its answer comes back through onActivityResult; requestEmail answers the email of the
 * account the session belongs to.
 */
public class TwitterAuthClient {
    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        // Always opens OAuthActivity, while Twitter Kit first tries single sign-on through an
        // installed Twitter app.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            pending.success(new Result<TwitterSession>(new TwitterSession(new TwitterAuthToken(data.getStringExtra("token"),
                    data.getStringExtra("secret")), data.getLongExtra("userId", 0), data.getStringExtra("userName"))));
        } else {
            pending.failure(new TwitterException("Authorize failed."));
        }
    }

    /** The session's email, on the main thread; a failure when the account has none. */
    public void requestEmail(final TwitterSession session, final Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The email comes from the account given to OAuthActivity, while Twitter Kit asks
                // the Twitter API for it.
                String email = OAuthActivity.emailOf(session);
                if (email == null || email.isEmpty()) {
                    callback.failure(new TwitterException("No email address for this user."));
                } else {
                    callback.success(new Result<String>(email));
                }
            }
        });
    }
}
