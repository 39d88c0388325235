package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in options: whether the email and an ID token (for a
 * web client id) are asked for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    boolean requestEmail;
    String serverClientId;

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.requestEmail = base.requestEmail;
            options.serverClientId = base.serverClientId;
        }

        public Builder requestEmail() {
            options.requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
