// Stand-in for the Appodeal ads SDK (not available here): loads no ad.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.List;

public final class Appodeal {
    private Appodeal() {
    }

    public static boolean isInitialized(int adTypes) {
        return false;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }
}
