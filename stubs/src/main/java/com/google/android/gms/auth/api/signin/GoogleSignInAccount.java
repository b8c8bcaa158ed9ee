// Stand-in for a Google Sign-In account in Google Play services (not available here). No account
// is ever signed in here, so nothing makes one.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();

    public abstract boolean isExpired();
}
