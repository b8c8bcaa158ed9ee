package com.torrobex.sdk;

/**
 * What every mediation adapter reports back on its ad; each kind of ad adds its own calls.
 */
public interface CECustomEventListener {
    void onAdFailed(CustomEventError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onAdStart();

    void onAdEnd();

    void onAdProgress(long current, long total);
}
