/*
 * Exposes one StreamAd, built in the constructor from the caller's context, options, ad break,
 * play time and request info, through the public in-stream ad API. Every method is a thin forward
 * to that one controller, so loading, playback, sizing and teardown all act on the same engine
 * state, and any call-order rules are the engine's own. setInStreamListener adapts the engine's
 * argument-less callbacks into InStreamListener calls that carry this ad.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.elderix.sdk.StreamAd;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps a StreamAd for InStreamAd, as InterstitialAd wraps its controller: every call is delegated
 * to the controller, and its callbacks are passed on with this ad.
 */
public class DisplayAd extends Ad {
    /**
     * Each callback receives the DisplayAd that raised it, so one listener object can serve
     * several ads and still tell them apart.
     */
    public interface InStreamListener {
        void onAdLoaded(Ad ad);

        void onError(Ad ad, AdError error);

        void onAdClicked(Ad ad);

        void onAdImpression(Ad ad);

        void onAdMute(Ad ad);

        void onAdUnmute(Ad ad);

        void onVideoStart(Ad ad);

        void onVideoEnd(Ad ad);

        /**
         * totalTime comes first and currentTime second, the reverse of the engine's
         * onVideoProgress(progress, duration); the adapter in setInStreamListener swaps them.
         */
        void onVideoProgress(Ad ad, int totalTime, int currentTime);

        void onAdDismiss(Ad ad);
    }

    /**
     * Created once per DisplayAd and never replaced, so every method here reaches the same engine
     * instance.
     */
    public final StreamAd controller;

    public DisplayAd(Context context, Map<String, Object> options, CEAdBreak adBreak, long playTime, RequestInfo requestInfo) {
        this.controller = new StreamAd(context, options, adBreak, playTime, requestInfo);
    }

    public void setInStreamListener(final InStreamListener listener) {
        // The anonymous adapter captures listener, so a null listener only fails with a
        // NullPointerException when the first engine callback arrives.
        this.controller.setAdListener2(new __AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded(DisplayAd.this);
            }

            @Override
            public void onError(AdError error) {
                listener.onError(DisplayAd.this, error);
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked(DisplayAd.this);
            }

            @Override
            public void onAdImpression() {
                listener.onAdImpression(DisplayAd.this);
            }

            @Override
            public void onAdMute() {
                listener.onAdMute(DisplayAd.this);
            }

            @Override
            public void onAdUnmute() {
                listener.onAdUnmute(DisplayAd.this);
            }

            @Override
            public void onVideoStart() {
                listener.onVideoStart(DisplayAd.this);
            }

            @Override
            public void onVideoEnd() {
                listener.onVideoEnd(DisplayAd.this);
            }

            @Override
            public void onVideoProgress(int progress, int duration) {
                // Argument order is swapped on purpose: when the engine reports progress 5 and
                // duration 30, the listener gets totalTime 30 and currentTime 5.
                listener.onVideoProgress(DisplayAd.this, duration, progress);
            }

            @Override
            public void onAdDismiss() {
                listener.onAdDismiss(DisplayAd.this);
            }
        });
    }

    /** The ad's timeline key goes in as the request time, so every ad of the break shares it. */
    public void loadAd(boolean isNewRequest, long key, RequestInfo requestInfo) {
        this.controller.requestAd(isNewRequest, key, requestInfo);
    }

    public View getView() {
        return this.controller.getView();
    }

    public void play() {
        this.controller.play();
    }

    public void stop() {
        this.controller.stop();
    }

    public void destroy() {
        // Teardown makes two engine calls, release first and destroy second.
        this.controller.release();
        this.controller.destroy();
    }

    /** Kept for the next load; the view built then takes this size. */
    public void setAdSize(CEAdSize adSize) {
        this.controller.adSize = adSize;
    }

    public boolean resize(CEAdSize adSize) {
        // Unlike setAdSize, which only stores the field, this goes through the engine's setter and
        // hands back its boolean result.
        return this.controller.setAdSize(adSize);
    }

    public void setIsVideoAutoRepeat(boolean autoRepeat) {
        this.controller.setVideoAutoRepeat(autoRepeat);
    }

    /** The loaded video shows its speaker button. */
    public void useSpeaker() {
        this.controller.showControls = true;
    }

    public void setDismissView(View view) {
        this.controller.registerViewForDismiss(view);
    }

    public void showNonSkippableButton() {
        this.controller.reattachDismissListener();
    }

    public void setFriendlyObstructions(List<View> views) {
        this.controller.setFriendlyObstructions(views);
    }

    public void setCuePointProgressTime(long progressTime) {
        // The cue point progress time becomes the engine's viewable-since value.
        this.controller.setViewableSince(progressTime);
    }

    @Override
    public void setCuePointValue(long value) {
        // The cue point value becomes the engine's viewable-until value, the end paired with
        // setCuePointProgressTime.
        this.controller.setViewableUntil(value);
    }

    @Override
    public String getVideoCoverPath(Context context) {
        return this.controller.getCoverUrl(context);
    }

    @Override
    public JSONObject getExtra() {
        return this.controller.getExtra();
    }

    @Override
    public String getCampaignId() {
        return this.controller.getCampaignId();
    }

    @Override
    public boolean isValid() {
        // Validity is whatever the engine's canShow reports at the moment of the call.
        return this.controller.canShow();
    }
}
