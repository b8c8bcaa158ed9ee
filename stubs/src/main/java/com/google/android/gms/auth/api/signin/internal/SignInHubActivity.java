// Stand-in for Google Sign-In's sign-in screen in Google Play services (not available here): it
// closes at once with RESULT_CANCELED, so no sign-in is ever granted.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
