// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): starts
// nothing and sends nothing.
package com.moat.analytics.mobile.iwow;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
    }

    public void prepareNativeDisplayTracking(String partnerCode) {
    }
}
