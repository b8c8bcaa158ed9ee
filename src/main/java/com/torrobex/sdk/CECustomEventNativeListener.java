package com.torrobex.sdk;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventNativeListener {
    void onAdLoaded(CEBaseNativeAd nativeAd);

    void onAdFailed(CustomEventError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onAdStart();

    void onAdEnd();

    void onAdProgress(long current, long total);
}
