package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's (4.x) credential of a login.
 */
public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
