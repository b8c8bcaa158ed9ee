package com.torrobex.sdk;

import org.json.JSONObject;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventInterstitialListener extends CECustomEventListener {
    void onAdLoaded(JSONObject extra);

    void onAdShown();

    void onAdDismissed();
}
