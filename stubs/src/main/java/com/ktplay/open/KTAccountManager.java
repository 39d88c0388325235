package com.ktplay.open;

import android.text.TextUtils;

/**
 * Stand-in for KTPlay's account manager: logs a game user into the forum stand-in.
 */
public class KTAccountManager {
    public interface KTGameUserLoginListener {
        void onLoginResult(boolean success, String error, KTUser user, KTError ktError);
    }

    private static KTUser user;

    /** Logs in the game user; KTPlay must be started and the id not empty. */
    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        if (!KTPlay.isEnabled() || TextUtils.isEmpty(gameUserId)) {
            listener.onLoginResult(false, "KTPlay not started or no game user", null, new KTError());
            return;
        }
        user = new KTUser();
        user.gameUserId = gameUserId;
        listener.onLoginResult(true, null, user, null);
    }

    public static boolean isLoggedIn() {
        return user != null;
    }

    static KTUser currentUser() {
        return user;
    }

    public static void logout() {
        user = null;
    }
}
