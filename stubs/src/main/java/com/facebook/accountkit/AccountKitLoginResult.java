// Stand-in for an Account Kit login result (not available here).
package com.facebook.accountkit;

public interface AccountKitLoginResult {
    boolean wasCancelled();

    AccountKitError getError();

    AccessToken getAccessToken();
}
