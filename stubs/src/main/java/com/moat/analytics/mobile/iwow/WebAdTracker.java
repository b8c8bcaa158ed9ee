// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): tracks a web
// ad and sends nothing.
package com.moat.analytics.mobile.iwow;

public class WebAdTracker {
    WebAdTracker() {
    }

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
