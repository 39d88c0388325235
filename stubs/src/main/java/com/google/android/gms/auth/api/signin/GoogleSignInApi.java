package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in calls: the sign-in screen is SignInHubActivity, which
 * answers with the account it was given, or as cancelled.
 */
public class GoogleSignInApi {
    /** The intent of the sign-in screen, asking for what the client's options ask for. */
    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API);
        return new Intent(client.getContext(), SignInHubActivity.class)
                .putExtra("requestEmail", options != null && options.requestEmail)
                .putExtra("serverClientId", options == null ? null : options.serverClientId);
    }

    /** Signs out; the callback comes on the main thread. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        // This stub returns a status at once and clears nothing, whereas Play services signs the
        // current account out of the app.
        return new PendingResult<Status>(new Status());
    }

    /** The result the sign-in screen handed back. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra("signedIn", false)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"),
                data.getStringExtra("email"), data.getStringExtra("idToken")));
    }
}
