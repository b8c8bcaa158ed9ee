// Stand-in for the Spotify authentication SDK (not available here).
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    private AuthenticationResponse() {
    }

    public enum Type {
        TOKEN
    }
}
