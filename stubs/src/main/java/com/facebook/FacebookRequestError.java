// Stand-in for a Facebook Graph API error (not available here).
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + errorMessage + "}";
    }
}
