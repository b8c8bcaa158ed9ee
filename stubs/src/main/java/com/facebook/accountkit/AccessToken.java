// Stand-in for an Account Kit token (not available here).
package com.facebook.accountkit;

public interface AccessToken {
    String getToken();
}
