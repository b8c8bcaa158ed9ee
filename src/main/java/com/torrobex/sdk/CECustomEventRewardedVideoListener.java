package com.torrobex.sdk;

import org.json.JSONObject;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventRewardedVideoListener {
    void onAdLoaded(JSONObject extra);

    void onAdShown();

    void onAdDismissed();

    void onAdRewarded(String name, String id, int count);

    void onAdFailed(CustomEventError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onAdStart();

    void onAdEnd();

    void onAdProgress(long current, long total);
}
