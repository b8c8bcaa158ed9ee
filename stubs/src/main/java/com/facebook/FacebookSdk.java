// Stand-in for the Facebook SDK core (not available here): keeps the application context and knows
// the SDK's request codes; nothing is sent.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** The SDK's request codes are this one and the 99 after it. */
    private static final int REQUEST_CODE_OFFSET = 0xface;
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
