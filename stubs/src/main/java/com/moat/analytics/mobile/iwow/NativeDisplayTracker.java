// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): tracks a
// display ad and sends nothing.
package com.moat.analytics.mobile.iwow;

public class NativeDisplayTracker {
    NativeDisplayTracker() {
    }

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
