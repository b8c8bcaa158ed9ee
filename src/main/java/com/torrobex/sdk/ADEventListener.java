package com.torrobex.sdk;

/**
 * Told of each ad impression and click, by ad id.
 */
public interface ADEventListener {
    void onAdImpression(String adId);

    void onAdClick(String adId, String data);
}
