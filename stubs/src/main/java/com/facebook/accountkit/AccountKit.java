// Stand-in for Facebook Account Kit (not available here; the service is gone): no login screen
// exists, so there is never a login result or a current token.
package com.facebook.accountkit;

import android.content.Intent;

public final class AccountKit {
    private AccountKit() {
    }

    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        return null;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void logOut() {
        // No one is ever signed in, so there is nothing to sign out.
    }
}
