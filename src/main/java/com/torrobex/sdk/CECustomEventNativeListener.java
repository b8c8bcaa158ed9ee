package com.torrobex.sdk;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventNativeListener extends CECustomEventListener {
    void onAdLoaded(CEBaseNativeAd nativeAd);
}
