/*
 * Forwards playback ticks to a card listener as progress, at most once per whole-second step and
 * only while the tick does not pass the video duration. It also relays start and end to the
 * listener's onCollapse and onShow.
 */
package com.elderix.sdk.cache;

import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.TimerListener;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;

public final class VideoProgress implements TimerListener {

    private CardFactory.CardListener listener = null;
    public int durationMs = 0;
    private int lastSecond = -1;

    private VideoProgress(int duration, CardFactory.CardListener listener) {
        this.durationMs = duration;
        this.listener = listener;
    }

    public static VideoProgress create(AdModel adModel, CardFactory.CardListener listener) {
        int duration = 0;
        // Without a video asset the duration stays 0, so only a tick of 0 can be forwarded.
        if (adModel.hasAsset(AssetType.VIDEO)) {
            VideoAsset videoAsset = (VideoAsset)adModel.getAsset(AssetType.VIDEO);
            duration = videoAsset.duration;
        }
        return new VideoProgress(duration, listener);
    }

    @Override
    public final void onTick(int second) {
        if (listener!=null) {
            // Ticks are grouped by whole second, so ticks of 1000, 1400 and 2100 forward only 1000
            // and 2100; lastSecond still updates when a tick passes the duration.
            int currentSecond = second/1000;
            if (lastSecond!=currentSecond) {
                lastSecond = currentSecond;
                if (durationMs>=second) listener.onProgressChanged(second, durationMs);
            }
        }
    }

    @Override
    public final void onPause() {
        // Resetting to -1 makes the first tick after a pause go through even inside the same
        // second.
        lastSecond = -1;
    }

    public final void notifyStart() {
        if (listener!=null) {
            listener.onCollapse();
        }
    }

    public final void notifyEnd() {
        if (listener!=null) {
            listener.onShow();
        }
    }
}
