/*
 * Signs in with Twitter through TwitterAuthClient, then asks for the account's email. Only when
 * both steps succeed does the activity return RESULT_OK, with name, email, token and secret
 * extras. onActivityResult passes the authorization result to authClient, and first records
 * whether the user canceled. The failure callback can then return 2 for a cancel instead of 0. The
 * session goes into SessionState.twitterSession before the email request.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannorio.sdk.base.utils.SessionState;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class OasisSdkLoginByTwitter extends OasisSdkBaseActivity {
    private final String TAG = "OasisSdkLoginByTwitter";
    TwitterAuthClient authClient = null;
    /**
     * Set in onActivityResult before the result reaches authClient, so the authorize failure
     * callback reads the value from that same result.
     */
    boolean userCancelled = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            userCancelled = true;
        } else {
            userCancelled = false;
        }
        // Passing the result on lets the authorize callbacks below run. If authClient is null, the
        // result is dropped.
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWaitScreen(true);
        authClient = new TwitterAuthClient();
        authClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
                // A canceled activity result gives 2. Any other authorization failure gives 0.
                if (userCancelled) {
                    setResult(2);
                } else {
                    setResult(0);
                }
                finish();
            }

            @Override
            public void success(Result<TwitterSession> sessionResult) {
                final TwitterSession session = sessionResult.data;
                // The session stays stored even if the email request below fails.
                SessionState.twitterSession = sessionResult.data;
                authClient.requestEmail(sessionResult.data, new Callback<String>() {

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                        // An email failure gives 0 even though authorization succeeded.
                        setResult(0);
                        finish();
                    }

                    @Override
                    public void success(Result<String> emailResult) {

                        Intent intent = new Intent();
                        // Falls back to the email as the name when the user name is empty.
                        intent.putExtra("name", TextUtils.isEmpty(session.getUserName()) ? emailResult.data : session.getUserName());
                        intent.putExtra("email", emailResult.data);
                        intent.putExtra("token", session.getAuthToken().token);
                        intent.putExtra("secret", session.getAuthToken().secret);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                });
            }
        });
    }
}
