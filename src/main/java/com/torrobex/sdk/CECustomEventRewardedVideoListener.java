package com.torrobex.sdk;

import org.json.JSONObject;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventRewardedVideoListener extends CECustomEventListener {
    void onAdLoaded(JSONObject extra);

    void onAdShown();

    void onAdDismissed();

    void onAdRewarded(String name, String id, int count);
}
