/*
 * Guesses whether the app runs on an emulator from the build fingerprint and model. check returns
 * false when either one matches a known emulator pattern.
 */
package com.elderix.sdk.util;

import android.content.Context;
import android.os.Build;

/** The device check behind AdSdk.isAvailable: false on an emulator build. */
public final class DeviceChecker {

    public static boolean check(Context context) {
        // Null build fields become empty strings so the prefix and contains tests can't throw.
        String fingerprint = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        return !(fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for"));
    }
}
