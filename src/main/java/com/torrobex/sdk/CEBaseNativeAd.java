package com.torrobex.sdk;

import android.view.View;

import org.json.JSONObject;

/**
 * A native ad loaded by a mediation adapter: its texts, images and media view, and the views it
 * takes clicks from.
 */
public abstract class CEBaseNativeAd {
    public abstract String getAdTitle();

    public abstract String getAdBody();

    public abstract String getAdCallToAction();

    public abstract CEImage getAdIcon();

    public abstract CEImage getAdCover();

    public abstract View getMediaView();

    public abstract JSONObject getExtra();

    public abstract void registerViewForInteraction(View view);

    public abstract void unRegisterViewForInteraction();

    public abstract void destroy();
}
