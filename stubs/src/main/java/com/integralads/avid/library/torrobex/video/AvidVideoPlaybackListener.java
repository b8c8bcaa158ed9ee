// Stand-in for the IAS AVID ad-verification SDK, partner build torrobex (not available here):
// takes playback events and sends nothing.
package com.integralads.avid.library.torrobex.video;

public class AvidVideoPlaybackListener {
    public void recordAdLoadedEvent() {
    }

    public void recordAdStartedEvent() {
    }

    public void recordAdVideoStartEvent() {
    }

    public void recordAdImpressionEvent() {
    }

    public void recordAdPausedEvent() {
    }

    public void recordAdPlayingEvent() {
    }

    public void recordAdSkippedEvent() {
    }

    public void recordAdCompleteEvent() {
    }

    public void recordAdStoppedEvent() {
    }

    public void recordAdVideoFirstQuartileEvent() {
    }

    public void recordAdVideoMidpointEvent() {
    }

    public void recordAdVideoThirdQuartileEvent() {
    }

    public void recordAdClickThruEvent() {
    }

    public void recordAdVolumeChangeEvent(Integer volume) {
    }
}
