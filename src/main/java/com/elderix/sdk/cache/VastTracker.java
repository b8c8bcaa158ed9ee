package com.elderix.sdk.cache;

import android.view.View;

import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Turns player callbacks into VAST start, quartile and completion events, plus offset-timed
 * tracking URLs, for every registered listener.
 */
public final class VastTracker implements ImpressionTracker.TrackerCallback {

    private Set<Integer> firedIndices = new HashSet<>();
    private JSONArray trackers = null;
    private int firstQuartile = 0;
    private int midpoint = 0;
    private int thirdQuartile = 0;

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
        // Integer division, in the same unit that onProgress receives. For example, duration 30
        // gives 7, 15 and 22.
        this.firstQuartile = (duration / 4);
        this.midpoint = (duration / 2);
        this.thirdQuartile = (duration * 3 / 4);
        this.trackers = trackers;
        this.listeners = new ArrayList<>();
    }

    @Override
    public final String getType() {
        return "VAST";
    }

    public final void addListener(ImpressionTracker.AdEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void notifyReady() {
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onReady();
    }
    @Override public final void onVolume(double volume) { }
    @Override public final void onViewShown(View v) { }
    @Override public final void onViewHidden(View v) { }
    @Override public final void onBuffer() { }
    @Override public final void onStall() { }
    @Override public final void onRefresh() { }
    @Override public final void onUrlEvent(String e) { }
    @Override public final void onClickEvent(String e) { }

    @Override
    public final void onRateChange(double rate) {}

    @Override
    public final void setDuration(int duration) {
        firstQuartile = (duration / 4);
        midpoint = (duration / 2);
        thirdQuartile = (duration * 3 / 4);
    }

    @Override
    public final void onPlay(int t) {
        // Start is sent once per reset(), and only while tracking and not finished.
        if (!tracking || finished) return;
        if (!startSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onStart();
            startSent = true;
        }
    }

    @Override
    public final void onProgress(int second) {
        // Returns only when tracking has stopped and the ad has finished; in every other case
        // progress is processed.
        if (!tracking && finished) return;

        // Strict ">" means an event fires on the first progress past the mark. With duration 30,
        // the first quartile fires at 8.
        if (second > firstQuartile && !firstQuartileSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onFirstQuartile();
            firstQuartileSent = true;
        }
        if (second > midpoint && !midpointSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onMidpoint();
            midpointSent = true;
        }
        if (second > thirdQuartile && !thirdQuartileSent) {
            for (ImpressionTracker.AdEventListener listener : listeners) listener.onThirdQuartile();
            thirdQuartileSent = true;
        }

        if (trackers!=null && trackers.length()>0 && !urlsSent) {
            try {
                // Indices are fired in order, so the count of fired indices equals the next
                // unfired index. Trackers must be sorted by ascending offset, because the scan
                // stops at the first offset not yet reached.
                int start = firedIndices.size();

                List<String> urls = new ArrayList<>();
                for (int i=start; i<trackers.length(); i++) {
                    if (!firedIndices.contains(i)) {
                        // optLong gives 0 when "offset" is missing, so such a tracker fires on the
                        // first progress call.
                        long offset = trackers.getJSONObject(i).optLong("offset");
                        if (second >= offset) {
                            firedIndices.add(i);
                            String url = trackers.getJSONObject(i).optString("url");
                            // A blank URL is still marked fired but is not reported.
                            if (url!=null && !url.trim().isEmpty()) urls.add(url);
                        } else {
                            break;
                        }
                    }
                }
                // Listeners are called on every progress call until all trackers have fired, even
                // when the list is empty.
                for (ImpressionTracker.AdEventListener listener : listeners) listener.onTrackingUrls(urls);
                if (firedIndices.size()==trackers.length()) urlsSent = true;
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    @Override public final void onSkip(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onSkip();
    }

    @Override 
    public final void onPause(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onPause();
    }

    @Override
    public final void onTimeUpdate(int pos) {}

    @Override
    public final void onResume(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onResume();
    }

    /**
     * Starts tracking and clears every sent flag and fired index, so all events can fire again.
     */
    @Override
    public final void reset(boolean enabled) {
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
    public final void stopTracking() {
        tracking = false;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final boolean isTracking() { return tracking; }

    /**
     * Forgets fired URLs but keeps the quartile and start flags until reset().
     */
    @Override
    public final void cancel() {
        tracking = false;
        firedIndices.clear();
    }

    @Override
    public final void onComplete(int t) {
        if (!tracking || finished) return;
        for (ImpressionTracker.AdEventListener listener : listeners) listener.onComplete();
        // Once finished, play, pause, resume, skip and complete are ignored until reset().
        finished = true;
    }
}
