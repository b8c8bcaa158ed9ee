// Stand-in for the Spotify authentication SDK (not available here): the login opens the stand-in
// login screen (LoginActivity), whose answer is read back as the SDK reads it.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public final class AuthenticationClient {
    private AuthenticationClient() {
    }

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
        contextActivity.startActivityForResult(new Intent(contextActivity, LoginActivity.class), requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        String token = resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra(LoginActivity.EXTRA_TOKEN) : null;
        return new AuthenticationResponse(token == null ? AuthenticationResponse.Type.EMPTY : AuthenticationResponse.Type.TOKEN, token);
    }
}
