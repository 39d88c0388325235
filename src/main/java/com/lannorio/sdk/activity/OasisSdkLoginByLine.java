/*
 * Starts LINE login in onCreate and turns its outcome into this activity's result. The login
 * intent is built from a channel id read from a string resource. Its result comes back through
 * onActivityResult to handleLoginResult. Result 1 means LINE login could not be started, 2 means
 * the user canceled, 0 means any other failure, and RESULT_OK carries display_name, user_id and
 * accessToken extras. Every path calls finish, so the caller gets exactly one result.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;

public class OasisSdkLoginByLine extends OasisSdkBaseActivity {

    /**
     * The Line login request code.
     */
    private final int REQUEST_CODE = 1;
    /**
     * The full class name serves as the log tag.
     */
    final String TAG = OasisSdkLoginByLine.class.getName();

    /**
     * Handle the result of LINE login.
     *
     * @param result result of LINE login.
     */
    private void handleLoginResult(LineLoginResult result) {
        // Each branch sets a result and finishes: SUCCESS gives RESULT_OK or 0, CANCEL gives 2,
        // and every other response code gives 0.
        switch (result.getResponseCode()) {
            case SUCCESS:
                // The nested calls take the token string out of the credential's access token
                // object.
                String access_token = result.getLineCredential().getAccessToken().getAccessToken();
                // Both values must be non-empty. For example, a successful login with an empty
                // display name still gives result 0 and no extras.
                if (TextUtils.isEmpty(result.getLineProfile().getDisplayName()) || TextUtils.isEmpty(access_token)) {
                    setResult(0);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("display_name", result.getLineProfile().getDisplayName());
                    intent.putExtra("user_id", result.getLineProfile().getUserId());
                    intent.putExtra("accessToken", access_token);
                    setResult(RESULT_OK, intent);

                }
                // The profile fields are logged whatever result was set above.
                SdkUtils.logInfo(TAG, "display_name=" + result.getLineProfile().getDisplayName());
                SdkUtils.logInfo(TAG, "status_message=" + result.getLineProfile().getStatusMessage());
                SdkUtils.logInfo(TAG, "user_id=" + result.getLineProfile().getUserId());
                finish();
                break;

            case CANCEL:
                SdkUtils.logInfo(TAG, "LINE Login Canceled by user!!");
                // 2 is the cancel code, the same value OasisSdkLoginByGoogle uses for its
                // RESULT_CANCEL_CODE.
                setResult(2);
                finish();
                break;

            case SERVER_ERROR:
                SdkUtils.logInfo(TAG, "LINE Login failed due to a server-side error.!");
                setResult(0);
                finish();
                break;

            case NETWORK_ERROR:
                SdkUtils.logInfo(TAG, "The login failed because the SDK could not connect to the LINE Platform.!");
                setResult(0);
                finish();
                break;

            case INTERNAL_ERROR:
                SdkUtils.logInfo(TAG, "The login failed due to an unknown error.");
                setResult(0);
                finish();
                break;

            // Any response code not listed also gives 0, with the error data logged.
            default:
                setResult(0);
                SdkUtils.logInfo(TAG, "Login FAILED!");
                SdkUtils.logInfo(TAG, result.getErrorData().toString());
                finish();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkUtils.logInfo(TAG, "可能原因：1、");
        // Only results for REQUEST_CODE are parsed. Any other request code ends the activity with
        // 0.
        if (requestCode == REQUEST_CODE) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            handleLoginResult(result);
        } else {
            setResult(0);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result 1 is used both here and when building the intent throws below. The log lists
        // likely causes: the LINE aar is not linked, or line_app_channelId is not configured.
        if (!SdkHelper.isLineAvailable()) {
            setResult(1);
            SdkUtils.logError(TAG,
                    "可能原因：1、没有关联 line-sdk-*.aar"
                            + "\n2、trackinfo.xml中没有配置line_app_channelId参数"
                            + "\n");
            finish();
        } else {
            try {
                // The channel id string resource is looked up by name at runtime through
                // SdkUtils.getResourceId.
                Intent loginIntent = LineLoginApi.getLoginIntent(this, getString(SdkUtils.getResourceId("string", "line_app_channelId")));
                startActivityForResult(loginIntent, REQUEST_CODE);
            } catch (Exception e) {
                setResult(1);
                SdkUtils.logError(TAG,
                        "可能原因：1、没有关联 line-sdk-*.aar"
                                + "\n2、trackinfo.xml中没有配置line_app_channelId参数"
                                + "\n"
                                + e.toString());
                finish();
            }
        }
    }
}
