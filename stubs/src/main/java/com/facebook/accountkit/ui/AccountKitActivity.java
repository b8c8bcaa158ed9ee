// Stand-in for Account Kit's login screen (not available here; the service is gone): it closes at
// once, and the caller gets a cancelled result.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.os.Bundle;

public class AccountKitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
