package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' sign-in screen: it answers at once with the account that a
 * test (or a line of examples/calls.txt) gave it through setAccount, or as cancelled when none was
 * given. The email and ID token are handed back only when the sign-in options asked for them.
 */
public class SignInHubActivity extends Activity {
    private static String[] account;

    /** The account the user signs in with; null: the user cancels. */
    public static void setAccount(String displayName, String email, String idToken) {
        account = displayName == null && email == null ? null : new String[]{displayName, email, idToken};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = getIntent();
            setResult(RESULT_OK, new Intent().putExtra("signedIn", true).putExtra("displayName", account[0])
                    .putExtra("email", intent.getBooleanExtra("requestEmail", false) ? account[1] : null)
                    .putExtra("idToken", intent.getStringExtra("serverClientId") != null ? account[2] : null));
        }
        finish();
    }
}
