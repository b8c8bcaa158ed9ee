// Stand-in for the Appodeal ads SDK (not available here): loads no ad.
package com.appodeal.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Appodeal {
    public static final int NATIVE = 512;
    private static NativeCallbacks nativeCallbacks;

    private Appodeal() {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    /** No ad network here: a native request fails at once. */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        if ((adTypes & NATIVE) != 0 && nativeCallbacks != null) {
            nativeCallbacks.onNativeFailedToLoad();
        }
    }

    public static boolean isInitialized(int adTypes) {
        return false;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }
}
