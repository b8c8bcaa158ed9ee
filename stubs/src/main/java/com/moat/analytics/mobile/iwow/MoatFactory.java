// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): makes
// trackers that take events and send nothing.
package com.moat.analytics.mobile.iwow;

import android.view.View;
import android.webkit.WebView;

import java.util.Map;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker();
    }

    public NativeDisplayTracker createNativeDisplayTracker(View adView, Map<String, String> adIds) {
        return new NativeDisplayTracker();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker();
    }
}
