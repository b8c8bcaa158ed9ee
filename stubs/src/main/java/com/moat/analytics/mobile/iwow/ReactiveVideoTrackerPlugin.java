// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): asks the
// factory for a video tracker.
package com.moat.analytics.mobile.iwow;

public class ReactiveVideoTrackerPlugin {
    public ReactiveVideoTrackerPlugin(String partnerCode) {
    }
}
