// Stand-in for the Spotify authentication SDK (not available here): what a login asks for.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    private AuthenticationRequest() {
    }

    public static class Builder {
        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest();
        }
    }
}
