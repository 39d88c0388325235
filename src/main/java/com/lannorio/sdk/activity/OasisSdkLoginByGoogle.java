package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lannorio.sdk.base.utils.SdkUtils;

/**
 * Runs a single Google sign-in and then finishes. The caller gets -1 with "name", "email" and
 * "token" extras, or one of the codes 2 to 5 below.
 */
public class OasisSdkLoginByGoogle extends OasisSdkBaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    /**
     * These are the result codes other than -1: 2 is cancel, 3 is connection or Play services
     * failure, 4 is a failed sign-in, and 5 is a sign-in that has no email or no ID token.
     */
    private final int RESULT_CANCEL_CODE = 2;
    private final int RESULT_FAILED_CODE = 3;
    private final int RESULT_ERROR_CODE = 4;
    private final int RESULT_INVALID_CODE = 5;

    /**
     * Keeps a second sign-in or resolution flow from starting while one is pending. The failure
     * paths reset it, and each of those then finishes; a completed resolution resets it to
     * connect again.
     */
    private Boolean signInInProgress = false;

    /**
     * The flag is set before launching, so onConnected or onStart callbacks that arrive while the
     * picker is open do not launch a second intent.
     */
    private void startSignInIntent() {
        signInInProgress = true;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Success needs both the email and the ID token. If either is empty, the result is
            // RESULT_INVALID_CODE even though sign-in itself succeeded.
            if (!TextUtils.isEmpty(acct.getEmail()) && !TextUtils.isEmpty(acct.getIdToken())) {
                Intent intent = new Intent();
                // Falls back to the email when the display name is empty, so "name" is never empty
                // on this path.
                intent.putExtra("name", TextUtils.isEmpty(acct.getDisplayName()) ? acct.getEmail() : acct.getDisplayName());
                intent.putExtra("email", acct.getEmail());
                intent.putExtra("token", acct.getIdToken());
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_INVALID_CODE);
            }
        } else {
            setResult(RESULT_ERROR_CODE);
        }
        // Every branch finishes, so each launch of this activity reports exactly one result.
        finish();
    }

    /**
     * Signs out first so the next sign-in starts from no cached account. The sign-in intent is
     * launched from the callback, after sign-out completes, whatever its status. If the client is
     * not connected, nothing happens.
     */
    private void signOut() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            startSignInIntent();
                        }
                    });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 9001 || requestCode == 9002) {
            // The resolution started in onConnectionFailed uses request code 9002. Once resolved,
            // the client connects again and onConnected starts the sign-in; a cancel or failure
            // is handled like the sign-in's.
            if (resultCode == Activity.RESULT_OK && requestCode == 9002) {
                signInInProgress = false;
                googleApiClient.connect();
            } else if (resultCode == Activity.RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setResult(RESULT_CANCEL_CODE);
                finish();
            } else {
                setResult(RESULT_ERROR_CODE);
                finish();
            }
        }
    }

    // OnConnectionFailedListener

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // If a failure arrives while a sign-in or resolution is already pending, no new resolution
        // is tried. The else branch reports RESULT_FAILED_CODE instead.
        if (!signInInProgress) {
            if (result.hasResolution()) {
                SdkUtils.logError("OasisSdkLoginByGoogle", result.getErrorCode() + "\n" + result.getErrorMessage() + "\n" + result.toString());

                try {
                    // Its own request code: the outcome is no sign-in result, so onActivityResult
                    // connects again on success.
                    result.startResolutionForResult(this, 9002);
                    signInInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent. Return to the default
                    // state and report the failure.
                    signInInProgress = false;
                    setResult(RESULT_FAILED_CODE);
                    finish();
                }
            } else {
                // Only an outdated Play services gets the update dialog. Dismissing it ends the
                // activity with RESULT_FAILED_CODE.
                if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                    Dialog dialog = api.getErrorDialog(this, result.getErrorCode(), 10002);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SdkUtils.logError("OasisSdkLoginByGoogle", "onDismiss:GooglePlayServicesUtil.showErrorDialogFragment");
                            dialog.dismiss();

                            signInInProgress = false;
                            setResult(RESULT_FAILED_CODE);
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    signInInProgress = false;
                    setWaitScreen(false);
                    setResult(RESULT_FAILED_CODE);
                    finish();
                }
            }
        } else {
            signInInProgress = false;
            setWaitScreen(false);
            setResult(RESULT_FAILED_CODE);
            finish();
        }
    }

    // ConnectionCallbacks
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        // The client can reconnect after onConnectionSuspended while the picker is open. This
        // check keeps that from starting another sign-in.
        if (signInInProgress == false) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                signOut();
            } else {
                startSignInIntent();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away. onConnected skips launching again while signInInProgress is true.
        googleApiClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wait screen stays up until the activity finishes. Only some failure paths clear it
        // explicitly.
        setWaitScreen(true);

        // Check that Google Play services is available
        int playServicesAvailableResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // When Play services is unusable, googleApiClient stays null and onStart does nothing.
        // The activity then ends when the dialog is dismissed, or at once when there is none.
        if (playServicesAvailableResult != ConnectionResult.SUCCESS) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            Dialog dialog = api.getErrorDialog(this, playServicesAvailableResult, 10002);
            if (dialog == null) {
                // An error the user cannot resolve has no dialog: the failure is reported at once.
                setResult(RESULT_FAILED_CODE);
                finish();
                return;
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SdkUtils.logError("OasisSdkLoginByGoogle", "onDismiss:GooglePlayServicesUtil.showErrorDialogFragment");
                    dialog.dismiss();

                    signInInProgress = false;
                    setResult(RESULT_FAILED_CODE);
                    finish();
                }
            });
            dialog.show();
        } else {
            // The ID token needs the web client ID from the string resource
            // "default_web_client_id". Without a token, handleSignInResult reports
            // RESULT_INVALID_CODE.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(SdkUtils.getResourceId("string", "default_web_client_id")))
                    .build();

            // enableAutoManage ties the client to this activity's lifecycle and sends connection
            // failures to onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // if we have a GoogleApiClient, then we're looking to sign in
        if (googleApiClient != null && signInInProgress == false) {
            // connect first, or sign out of an already connected client
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                signOut();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
