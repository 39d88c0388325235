package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for the LINE SDK's (4.x) login entry: the login screen is LineAuthenticationActivity,
 * and its answer is read back from the intent it hands back.
 */
public class LineLoginApi {
    public static Intent getLoginIntent(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("no channel id");
        }
        return new Intent(context, LineAuthenticationActivity.class).putExtra("channelId", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, new LineApiError("Callback intent is null"));
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(data.getStringExtra("responseCode"));
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null, new LineApiError(code.name()));
        }
        // The status message is always null here, while the LINE SDK fills it from the signed-in
        // user's profile.
        return new LineLoginResult(code, new LineProfile(data.getStringExtra("userId"), data.getStringExtra("displayName"), null),
                new LineCredential(new LineAccessToken(data.getStringExtra("accessToken"))), null);
    }
}
