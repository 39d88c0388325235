/*
 * Runs VK login and returns the user's name, email, token and secret. onCreate checks that the VK
 * SDK is available and calls SdkHelper.requestPermissions with the "email" scope. The login
 * outcome comes back through onActivityResult, which passes it to VKSdk.onActivityResult. On a
 * token, a users.get request fetches the user's first and last name before RESULT_OK is set.
 * Result 1 means the VK SDK is unavailable and 0 means any other failure. Every path ends with
 * finish.
 */
package com.lannorio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannorio.sdk.base.utils.SdkHelper;
import com.lannorio.sdk.base.utils.SdkUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OasisSdkLoginByVK extends OasisSdkBaseActivity {

    private final String TAG = "OasisSdkLoginByVK";

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Availability is checked again when a result comes in, and returns the same result 1 as
        // onCreate.
        if (!SdkHelper.isVkAvailable()) {
            setResult(1);
            SdkUtils.logError(TAG,
                    "可能原因 ："
                            + "1、没有关联 vk-sdk-*.aar"
                            + "\n2、trackinfo.xml中没有配置com_vk_sdk_AppId参数");
            finish();
        } else {
            // VKSdk.onActivityResult returns false when it does not handle this result. That case
            // ends below with 0.
            if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {

                @Override
                public void onResult(final VKAccessToken res) {
                    // getUserName
                    SdkUtils.logInfo(TAG, "Email:" + res.email + "; userId:" + res.userId);

                    // The token has a user id but no name, so the name comes from a users.get
                    // request for that id.
                    VKRequest request = VKApi.users().get(VKParameters.from("user_ids", res.userId));
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                            super.attemptFailed(request, attemptNumber, totalAttempts);
                        }

                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            SdkUtils.logInfo(TAG, "json:" + response.json);
                            // The user's record is the first element of the "response" array. If
                            // the array is missing or empty, the calls below throw, and the catch
                            // returns 0.
                            JSONArray array = response.json.optJSONArray("response");
                            try {
                                JSONObject object = array.getJSONObject(0);
                                Intent intent = new Intent();
                                // optString gives an empty string for a missing field. For
                                // example, only first_name "Ivan" gives "Ivan " with a trailing
                                // space.
                                intent.putExtra("name", object.optString("first_name") + " " + object.optString("last_name"));
                                // An empty email or secret is sent as an empty string. The token
                                // is sent as it is.
                                intent.putExtra("email", TextUtils.isEmpty(res.email) ? "" : res.email);
                                intent.putExtra("token", res.accessToken);
                                intent.putExtra("secret", TextUtils.isEmpty(res.secret) ? "" : res.secret);
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (Exception e) {
                                setResult(0);
                                finish();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            SdkUtils.logInfo(TAG, "error:" + error.toString());
                            // A failed users.get request gives 0, even though the login produced a
                            // token.
                            setResult(0);
                            finish();
                        }

                        @Override
                        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                            super.onProgress(progressType, bytesLoaded, bytesTotal);
                        }

                    });

                }

                @Override
                public void onError(VKError error) {
                    // A login error from the VK SDK gives 0.
                    SdkUtils.logInfo(TAG, error.errorMessage);
                    setResult(0);
                    finish();
                }
            })) {
                // The result was not handled by the VK SDK, so the activity ends with 0.
                SdkUtils.logInfo(TAG, "====================");
                setResult(0);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWaitScreen(true);

        if (SdkHelper.isVkAvailable()) {
            // Nothing more happens in onCreate. The login outcome arrives later through
            // onActivityResult.
            SdkHelper.requestPermissions(this, "email");
        } else {
            setResult(1);
            SdkUtils.logError(TAG,
                    "可能原因："
                            + "1、没有关联 vk-sdk-*.aar"
                            + "\n2、trackinfo.xml中没有配置com_vk_sdk_AppId参数");
            finish();
        }
    }
}
