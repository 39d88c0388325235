package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the LINE SDK's (4.x) login screen: it answers at once with the account that a test
 * (or a line of examples/calls.txt) gave it through setAccount, or as cancelled when none was
 * given.
 */
public class LineAuthenticationActivity extends Activity {
    private static String[] account;

    /** The account the user logs in with; a null userId: the user cancels. */
    public static void setAccount(String userId, String displayName, String accessToken) {
        account = userId == null ? null : new String[]{userId, displayName, accessToken};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channelId extra put in by getLoginIntent is never read here, while the LINE SDK's
        // login screen signs in against that channel.
        if (account == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("responseCode", "CANCEL"));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("responseCode", "SUCCESS").putExtra("userId", account[0])
                    .putExtra("displayName", account[1]).putExtra("accessToken", account[2]));
        }
        finish();
    }
}
