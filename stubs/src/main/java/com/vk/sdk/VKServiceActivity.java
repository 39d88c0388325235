package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Stand-in for the VK SDK's (1.x) sign-in screen: it answers at once with the account that a test
 * (or a line of examples/calls.txt) gave it through setAccount, or as cancelled when none was
 * given; it fails when the SDK was not initialized. The email comes only when the "email" scope
 * was asked for.
 */
public class VKServiceActivity extends Activity {
    private static String[] account;

    /** The account the user signs in with; a null userId: the user cancels. */
    public static void setAccount(String userId, String firstName, String lastName, String email, String accessToken) {
        account = userId == null ? null : new String[]{userId, firstName, lastName, email, accessToken};
    }

    /** The profile users.get answers for the user id, or null for an unknown user. */
    public static JSONObject profileOf(String userId) throws JSONException {
        return account == null || !account[0].equals(userId) ? null
                : new JSONObject().put("id", account[0]).put("first_name", account[1]).put("last_name", account[2]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] scope = intent.getStringArrayExtra("scope");
        if (intent.getIntExtra("appId", 0) == 0) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "VKSdk is not initialized"));
        } else if (account == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "User canceled request"));
        } else {
            boolean email = scope != null && Arrays.asList(scope).contains("email");
            setResult(RESULT_OK, new Intent().putExtra("userId", account[0]).putExtra("email", email ? account[3] : null)
                    .putExtra("accessToken", account[4]));
        }
        finish();
    }
}
