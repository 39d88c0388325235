package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's (4.x) access token.
 */
public class LineAccessToken {
    private final String accessToken;

    /**
     * Only the token string is kept, while the LINE SDK's token also carries its expiry and issue
     * time.
     */
    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
