/*
 * Turns playback callbacks from an ImpressionTracker into VAST-style events for registered
 * AdEventListeners: start, three quartiles, pause, resume, complete, and batches of tracking URLs
 * whose offsets have been reached. Nothing is reported until setSoundEnabled turns tracking on and
 * clears every sent flag; stop and release turn it off again. Start, each quartile and complete go
 * out at most once per session, each guarded by its own flag. onEnd marks the session finished, so
 * later playback callbacks are ignored. Quartile thresholds come from the duration given to the
 * constructor or setDuration, in the same units as the position passed to onProgress.
 */
package com.elderix.sdk.cache;

import android.view.View;

import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class VastTracker implements ImpressionTracker.TrackerCallback {

    /**
     * These are indices into trackers that have already been handled. The set's size also serves
     * as the index where the next scan begins, which works because entries are marked in array
     * order.
     */
    private Set<Integer> firedIndices = new HashSet<>();
    private JSONArray trackers = null;
    private int firstQuartile = 0;
    private int midpoint = 0;
    private int thirdQuartile = 0;

    /**
     * shouldSyncSound returns this as is; nothing in this class changes it.
     */
    public boolean enabled = false;
    private boolean startSent = false;
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    private boolean finished = false;
    private boolean urlsSent = false;
    private boolean tracking = false;

    private List<ImpressionTracker.AdEventListener> listeners = null;

    public VastTracker(int duration, JSONArray trackers) {
        // Integer division rounds down: a duration of 30 gives thresholds 7, 15 and 22.
        this.firstQuartile = (duration / 4);
        this.midpoint = (duration / 2);
        this.thirdQuartile = (duration * 3 / 4);
        this.trackers = trackers;
        this.listeners = new ArrayList<>();
    }

    @Override
    public final String getName() {
        return "VAST";
    }

    public final void addListener(ImpressionTracker.AdEventListener listener) {
        listeners.add(listener);
    }

    // The listener has no ready event; tracking starts with setSoundEnabled.
    @Override
    public final void onLoaded() { }
    @Override public final void onVolumeChange(double volume) { }
    @Override public final void setAdView(View v) { }
    @Override public final void addFriendlyObstruction(View v) { }
    @Override public final void onMute() { }
    @Override public final void onAdStart() { }
    @Override public final void onAdEnd() { }
    @Override public final void setRequestId(String e) { }
    @Override public final void setSessionId(String e) { }

    @Override
    public final void onVolumeSync(double rate) {}

    @Override
    public final void setDuration(int duration) {
        // Only the thresholds change and the sent flags stay set, so a quartile already passed
        // under the old duration is not sent again.
        firstQuartile = (duration / 4);
        midpoint = (duration / 2);
        thirdQuartile = (duration * 3 / 4);
    }

    @Override
    public final void onStart(int t) {
        // Start is sent once per setSoundEnabled(), and only while tracking and not finished.
        if (!tracking || finished) return;
        if (!startSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoStart();
            startSent = true;
        }
    }

    @Override
    public final void onProgress(int second) {
        // Returns when tracking is off or the ad has finished; in every other case
        // progress is processed.
        if (!tracking || finished) return;

        // The comparison is strict, so with a threshold of 7 the first quartile fires on the first
        // progress value of 8 or more. One large jump can fire several quartiles in the same call.
        if (second > firstQuartile && !firstQuartileSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoFirstQuartile();
            firstQuartileSent = true;
        }
        if (second > midpoint && !midpointSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoMidpoint();
            midpointSent = true;
        }
        if (second > thirdQuartile && !thirdQuartileSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoThirdQuartile();
            thirdQuartileSent = true;
        }

        // Trackers are read as JSON objects with an "offset" and a "url". A missing offset reads
        // as 0, so that entry fires on the first progress call.
        if (trackers!=null && trackers.length()>0 && !urlsSent) {
            try {
                int start = firedIndices.size();

                List<String> urls = new ArrayList<>();
                for (int i=start; i<trackers.length(); i++) {
                    if (!firedIndices.contains(i)) {
                        long offset = trackers.getJSONObject(i).optLong("offset");
                        // Scanning stops at the first entry whose offset is not yet reached, so
                        // later entries wait even if their offsets are smaller. With offsets 0, 5
                        // and 10 at position 6, entries 0 and 1 fire and the next call resumes at
                        // entry 2.
                        if (second >= offset) {
                            firedIndices.add(i);
                            String url = trackers.getJSONObject(i).optString("url");
                            // Blank URLs still count as fired, so they don't hold back urlsSent,
                            // but they are left out of the batch.
                            if (url!=null && !url.trim().isEmpty()) urls.add(url);
                        } else {
                            break;
                        }
                    }
                }
                // Listeners get a batch on every progress call until all entries have fired, even
                // when the batch is empty.
                for (ImpressionTracker.AdEventListener listener : listeners) listener.onTrackingUrls(urls);
                if (firedIndices.size()==trackers.length()) urlsSent = true;
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    // The listener has no skip event, so a stop before the end reports nothing.
    @Override public final void onStopped(int t) { }

    // ImpressionTracker reports a pause through onComplete and a resume through onPause.
    @Override 
    public final void onComplete(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoPause();
    }

    @Override
    public final void onResume(int pos) {}

    @Override
    public final void onPause(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoResume();
    }

    @Override
    public final void setSoundEnabled(boolean enabled) {
        // Every per-session flag is reset, including finished, so a second call replays start, the
        // quartiles and all tracking URLs from the beginning.
        startSent = false;
        firstQuartileSent = false;
        midpointSent = false;
        thirdQuartileSent = false;
        finished = false;
        urlsSent = false;
        tracking = true;
        firedIndices.clear();
    }

    @Override
    public final void stop() {
        // Unlike release, this keeps the fired tracker indices; only setSoundEnabled turns
        // tracking back on.
        tracking = false;
    }

    @Override
    public final boolean shouldSyncSound() {
        return enabled;
    }

    @Override
    public final boolean isReady() { return tracking; }

    /**
     * Forgets fired URLs but keeps the quartile and start flags until setSoundEnabled().
     */
    @Override
    public final void release() {
        tracking = false;
        firedIndices.clear();
    }

    @Override
    public final void onEnd(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onVideoComplete();
        // Once finished, start, pause, resume and complete are ignored until setSoundEnabled().
        finished = true;
    }
}
