package com.torrobex.sdk;

/**
 * Callbacks of the display and native ad engines.
 */
public interface __AdListener {
    void onAdLoaded();

    void onError(AdError error);

    void onAdClicked();

    void onAdImpression();

    void onAdMute();

    void onAdUnmute();

    void onVideoStart();

    void onVideoEnd();

    void onVideoProgress(int progress, int duration);

    void onAdDismiss();
}
