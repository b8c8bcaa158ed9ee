// Stand-in for a Facebook login token (not available here): no one ever signs in, so there is no
// current token.
package com.facebook;

public abstract class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public abstract String getToken();

    public abstract boolean isExpired();
}
