package com.torrobex.sdk;

import android.view.View;

import org.json.JSONObject;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventInStreamListener {
    void onAdLoaded(View view, JSONObject extra);

    void onAdFailed(CustomEventError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onAdStart();

    void onAdEnd();

    void onAdProgress(long current, long total);
}
