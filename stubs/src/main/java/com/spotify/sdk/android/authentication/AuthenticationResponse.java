// Stand-in for the Spotify authentication SDK (not available here): a login's answer.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    private final Type type;
    private final String accessToken;

    AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public enum Type {
        TOKEN,
        EMPTY
    }
}
