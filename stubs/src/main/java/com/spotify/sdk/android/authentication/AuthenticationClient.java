// Stand-in for the Spotify authentication SDK (not available here): no Spotify login screen exists,
// so no login starts and none is ever granted.
package com.spotify.sdk.android.authentication;

import android.app.Activity;

public final class AuthenticationClient {
    private AuthenticationClient() {
    }

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
    }
}
