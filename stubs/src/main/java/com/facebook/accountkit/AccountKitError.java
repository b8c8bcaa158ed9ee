// Stand-in for an Account Kit error (not available here).
package com.facebook.accountkit;

public abstract class AccountKitError {
    public abstract Type getErrorType();

    public interface Type {
        String getMessage();
    }
}
