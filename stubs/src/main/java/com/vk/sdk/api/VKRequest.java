package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKServiceActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's (1.x) API request. The one method the SDK calls, users.get, is answered
 * on the main thread from the signed-in account of the sign-in stand-in; another user id is an
 * error.
 */
public class VKRequest {
    public enum VKProgressType {
        Download, Upload
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    private final String method;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    /**
     * This stub never calls attemptFailed or onProgress, which the SDK uses for retries and
     * transfer progress; each call posts exactly one onComplete or onError.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject profile = "users.get".equals(method) ? VKServiceActivity.profileOf(String.valueOf(parameters.get("user_ids"))) : null;
                    if (profile == null) {
                        listener.onError(new VKError("Invalid request: " + method + " " + parameters));
                    } else {
                        listener.onComplete(new VKResponse(new JSONObject().put("response", new JSONArray().put(profile))));
                    }
                } catch (Exception e) {
                    listener.onError(new VKError(String.valueOf(e)));
                }
            }
        });
    }
}
