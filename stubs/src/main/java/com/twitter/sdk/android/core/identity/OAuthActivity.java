package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in screen: it answers at once with the account that a test (or
 * a line of examples/calls.txt) gave it through setAccount, or as cancelled when none was given.
 */
public class OAuthActivity extends Activity {
    private static Object[] account;

    /** The account the user signs in with; a null userName: the user cancels. */
    public static void setAccount(long userId, String userName, String email, String token, String secret) {
        account = userName == null ? null : new Object[]{userId, userName, email, token, secret};
    }

    /** The email of the account the session is of, or null. */
    static String emailOf(TwitterSession session) {
        return account != null && account[0].equals(session.getUserId()) ? (String) account[2] : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("userId", (Long) account[0]).putExtra("userName", (String) account[1])
                    .putExtra("token", (String) account[3]).putExtra("secret", (String) account[4]));
        }
        finish();
    }
}
