// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): takes video
// events and sends nothing.
package com.moat.analytics.mobile.iwow;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    ReactiveVideoTracker() {
    }

    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
    }

    public void setPlayerVolume(Double volume) {
    }

    public void stopTracking() {
    }
}
