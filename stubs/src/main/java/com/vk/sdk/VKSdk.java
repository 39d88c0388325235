package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

/**
 * Stand-in for the VK SDK's (1.x) entry point: initialize reads the app id (integer resource
 * com_vk_sdk_AppId), login starts the sign-in screen (VKServiceActivity), and onActivityResult reads
 * its answer.
 */
public class VKSdk {
    static final int REQUEST_CODE = 10485;

    private static int appId;

    public static void initialize(Context context) {
        int id = context.getResources().getIdentifier("com_vk_sdk_AppId", "integer", context.getPackageName());
        if (id == 0 || context.getResources().getInteger(id) == 0) {
            throw new RuntimeException("com_vk_sdk_AppId is not set");
        }
        appId = context.getResources().getInteger(id);
    }

    public static void login(Activity activity, String... scope) {
        // Always opens VKServiceActivity, while the VK SDK first hands the sign-in to an installed
        // VK app.
        activity.startActivityForResult(new Intent(activity, VKServiceActivity.class).putExtra("appId", appId)
                .putExtra("scope", scope), REQUEST_CODE);
    }

    /** False when the result is not the sign-in screen's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            VKAccessToken token = new VKAccessToken();
            token.userId = data.getStringExtra("userId");
            token.email = data.getStringExtra("email");
            token.accessToken = data.getStringExtra("accessToken");
            callback.onResult(token);
        } else {
            callback.onError(new VKError(data == null ? "User canceled request" : data.getStringExtra("error")));
        }
        return true;
    }
}
