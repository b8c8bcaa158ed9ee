/*
 * Keeps ads in groups and, on the main looper, runs a repeating pass that measures each ad's
 * on-screen rectangle and visible ratio, plays the best visible candidate in each group and pauses
 * the group's previous ad. addAd and removeAd change the groups and start the pass, while
 * lifecycle events from onEvent switch the background flag that either lets the pass run or makes
 * it pause everything and stop. The groups, the playing ad per group and the last recorded
 * visibility per ad are shared by the pass, the add and remove calls and the background task,
 * which all take one lock. The pass reposts itself every 100 ms only while it handled a non-empty
 * group in the foreground; otherwise it clears timerRunning so the next add or resume can start it
 * again.
 */
package com.elderix.sdk.controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;
import com.elderix.sdk.ui.view.ScaledRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Schedules playback of grouped ads on the main looper: every 100 ms it captures each ad's
 * on-screen state, plays the most visible playable ad of each group and pauses the rest.
 */
public final class AdScheduler implements EventDispatcher.EventListener {
    /**
     * Main-looper handler that runs both loops; it stays null when the constructor gets a null
     * context, which makes addAd return early and the pass pause all ads.
     */
    Handler handler = null;
    /**
     * Group id mapped to its ads in insertion order; the selection loop walks each list from the
     * end, so later-added ads are examined first.
     */
    Map<String, List<BaseAdView>> adGroups = new HashMap<>();
    // group id -> ad currently playing in that group
    Map<String, BaseAdView> playingAds = new HashMap<>();

    /**
     * True while a pass is posted or running; it is checked before posting so addAd and a resume
     * never queue a second copy of the loop.
     */
    boolean timerRunning = false;
    /**
     * Starts true, so nothing plays until the first ACTIVITY_RESUME clears it; the delayed pause
     * task sets it back.
     */
    boolean background  = true;
    boolean enabled     = true;

    /**
     * Shared monitor for the pass, the pause task, addAd and removeAd, which all read or change
     * the maps below.
     */
    Object lock = new Object();
    Iterator<String> groupIterator = null;
    String currentGroup = null;

    /**
     * Time of the last verbose pass, used to throttle per-group logging.
     */
    long lastLogTime = 0;
    /**
     * Ad instance id mapped to the visibility captured at the end of the previous pass; it is
     * compared with the fresh capture to detect movement.
     */
    Map<Integer, ScaledRect> visibilities = new HashMap<>();

    Runnable playLoop = new Runnable() {

        @Override
        public final void run() {

            synchronized (lock) {

                try {

                    // Verbose logs are written at most once every 1500 ms; Math.abs still lets a
                    // pass log if the wall clock moved backwards.
                    boolean logging = SdkConfig.debugLogging && Math.abs(System.currentTimeMillis() - lastLogTime) > 1500;
                    if (logging) {
                        lastLogTime = System.currentTimeMillis();
                    }

                    // With the scheduler disabled, no handler, or the background flag set, the
                    // pass pauses and does not repost, so the timer stays off until addAd or a
                    // resume posts it again.
                    if (enabled == false || handler == null || background) {
                        if (SdkConfig.debugLogging) {
                            Logger.debug("pauseAll [" + enabled + "] [" + background + "]");
                        }
                        timerRunning = false;

                        // Pause all playing ads when the scheduler is disabled or in the background
                        String currentKey;
                        BaseAdView currentPlayingAd;
                        // For each playing entry the default-type group is stopped, which pauses
                        // its playing ad and removes it from playingAds.
                        for (Iterator<String> it = playingAds.keySet().iterator(); it.hasNext(); ) {
                            currentKey = it.next();
                            currentPlayingAd = playingAds.get(currentKey);
                            stopGroup(BaseAdView.getDefaultType());
                        }

                    } else {
                        // The iterator and the current group are kept in fields and are reassigned
                        // on every pass.
                        groupIterator = adGroups.keySet().iterator();
                        if (logging) {
                            Logger.debug("group size=[" + adGroups.size() + "]");
                        }

                        // Set only when a non-empty group was processed; it decides whether the
                        // loop reposts itself.
                        boolean timed = false;
                        while (groupIterator.hasNext()) {
                            currentGroup = groupIterator.next();
                            List<BaseAdView> adGroup = adGroups.get(currentGroup);

                            int adViewCount = adGroup.size();
                            if (logging) {
                                Logger.debug("group[" + currentGroup + "] size=[" + adViewCount + "]");
                            }

                            if (adViewCount > 0) {

                                // Every ad in the group is measured before selection, so the
                                // comparisons below use states taken at the same moment.
                                if (adGroups.containsKey(currentGroup)) {
                                    List<BaseAdView> group = adGroups.get(currentGroup);
                                    for (int i = 0; i < group.size(); i++) {
                                        captureVisibility(group.get(i));
                                    }
                                }

                                int i;
                                boolean foundSuspended = false;
                                BaseAdView adView = null;
                                BaseAdView playableAd = null;
                                for (i = (adViewCount - 1); i >= 0; i--) {

                                    adView = adGroup.get(i);

                                    // An ad whose view was missing at capture has a null state and
                                    // takes no part in selection or suspension.
                                    ScaledRect s = adView.viewabilityState;
                                    if (s == null) {
                                        continue;
                                    }

                                    // a changed visibility since the last pass defers the playback decision
                                    if (foundSuspended == false) {
                                        // If any ad's fresh state is not equal to the one recorded
                                        // on the last pass, the play or stop decision is skipped
                                        // for this pass; an ad being scrolled gets a new rectangle
                                        // every tick, so a switch waits until two captures 100 ms
                                        // apart agree.
                                        if (visibilities.containsKey(adView.instanceId)) {
                                            ScaledRect prev = visibilities.get(adView.instanceId);
                                            if (prev.equals(s) == false) {
                                                foundSuspended = true;
                                            }
                                        }
                                    }

                                    // An ad is a candidate only if it autoplays, is rendered, has
                                    // its player ready, passes the ThreadUtil check with its
                                    // manager's buffer size and reports its item visible.
                                    boolean isViewable = adView.autoPlay
                                            && adView.isRendered()
                                            && adView.isPlayerReady()
                                            && ThreadUtil.isViewable(adView.getAdView(), adView.adManager.bufferSize)
                                            && adView.getAdView().isItemVisible();
                                    if (isViewable) {
                                        // A candidate replaces the current choice when that choice
                                        // has no state, has a smaller visible ratio, or has a
                                        // larger type ordinal, and any one test is enough; with
                                        // equal ordinals and ratios 0.5 and 0.8, the 0.8 ad wins
                                        // wherever it sits in the list.
                                        if (playableAd == null || playableAd.viewabilityState == null ||
                                            playableAd.viewabilityState.scale < adView.viewabilityState.scale ||
                                            playableAd.getTypeOrdinal() > adView.getTypeOrdinal()) {
                                            if (logging) {
                                                    if (playableAd != null && playableAd.viewabilityState != null) {
                                                        if (playableAd.viewabilityState.scale < adView.viewabilityState.scale) {
                                                            Logger.debug("group[" + currentGroup + "] " +
                                                                    "change from=[" + playableAd.instanceId + "][" + playableAd.viewabilityState.scale +
                                                                    "] to [" + adView.instanceId + "][" + adView.viewabilityState.scale + "]");
                                                        } else {
                                                            Logger.debug("group[" + currentGroup + "] " +
                                                                    "change from=[" + playableAd.instanceId + "][" + playableAd.getTypeOrdinal() +
                                                                    "] to [" + adView.instanceId + "][" + adView.getTypeOrdinal() + "]");
                                                        }
                                                    }
                                            }
                                            playableAd = adView;
                                        }
                                    } else {
                                            if (logging) {
                                                Logger.debug("group[" + currentGroup + "] ad=[" + adView.instanceId + "] stop");
                                            }

                                            // Ads that fail the test have their viewable check
                                            // stopped; the null guard covers ads without a
                                            // manager.
                                            if (adView.adManager != null) {
                                                adView.adManager.stopViewableCheck();
                                            }
                                    }
                                }

                                // The playing ad is changed or paused only on a pass in which no
                                // ad moved.
                                if (foundSuspended == false) {
                                    if (playableAd != null) {

                                        if (logging) {
                                            Logger.debug("group[" + currentGroup + "], playAd=[" + playableAd.instanceId +
                                                "] isStarted[" + playableAd.isShowing() + "]");
                                        }

                                        String currentGroup1 = currentGroup;
                                        BaseAdView playingAd = null;
                                        if (playingAds.containsKey(currentGroup1)) {
                                            playingAd = playingAds.get(currentGroup1);
                                        }

                                        // A different ad playing in the group is paused and
                                        // removed first, so the put below registers the new
                                        // choice; if the same ad is already playing, its entry is
                                        // left as it is.
                                        if (playingAd != null && !playingAd.equals(playableAd)) {   // RESET
                                            stopGroupAd(currentGroup, playingAd.instanceId);
                                        }

                                        if (playingAds.containsKey(currentGroup) == false) {
                                            playingAds.put(currentGroup, playableAd);
                                        }

                                        // Resume is called only when the chosen ad is not already
                                        // showing, so repeated passes do not call it again while
                                        // it plays.
                                        if (!playableAd.isShowing()) {
                                            playableAd.resume();
                                        }
                                    } else {
                                        if (logging) {
                                            Logger.debug("group[" + currentGroup + "], pause");
                                        }
                                        // A group that has ads but no candidate pauses whatever it
                                        // was playing.
                                        stopGroup(currentGroup);
                                    }
                                }

                                if (playableAd != null) {
                                    // Viewability tracking resumes on the chosen ad even on a pass
                                    // that deferred the play decision.
                                    playableAd.resumeViewability();
                                }

                                // suspend or unsuspend each ad by its current on-screen state,
                                // and record the state for the next pass.
                                for (i = 0; i < adViewCount; i++) {
                                    adView = adGroup.get(i);

                                    ScaledRect s = adView.viewabilityState;
                                    if (s == null) {
                                        continue;
                                    }

                                    // An ad that is rendered, has a ready player, reports its item
                                    // visible and has a visible ratio above zero is suspended;
                                    // every other ad with a state is unsuspended.
                                    boolean isViewable = adView.isRendered() && adView.isPlayerReady();
                                    if (isViewable) {
                                        isViewable = adView.getAdView().isItemVisible();
                                    }
                                    if (isViewable && s.scale > 0) {
                                        adView.suspend();
                                    } else {
                                        adView.unsuspend();
                                    }
                                    // Recording the fresh state here gives the next pass its
                                    // baseline for the movement check.
                                    visibilities.put(adView.instanceId, adView.viewabilityState);
                                }

                                timed = true;
                            } else {

                                if (logging) {
                                    Logger.debug("pause group[" + currentGroup + "]");
                                }
                                // A group whose list is empty pauses its playing ad, and timed
                                // stays false for it.
                                stopGroup(currentGroup);
                            }
                        }

                        if (logging) {
                            Logger.debug("size=" + adGroups.size());
                        }

                        // The loop reposts itself only after handling at least one non-empty
                        // group; with no ads left it stops and waits for addAd.
                        if (timed && !background) {
                            handler.postDelayed(playLoop, 100);
                        } else {
                            timerRunning = false;
                            if (SdkConfig.debugLogging) {
                                Logger.debug("stop " + timed + " " + background);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Clearing the flag after an exception lets the next addAd or resume start the
                    // loop again instead of leaving it marked as running.
                    timerRunning = false;
                    Logger.error(e);
                }
            }
        }
    };

    /**
     * Posted one second after ACTIVITY_PAUSE, and a resume within that second removes it before it
     * runs. When it runs, it marks the scheduler as background and unsuspends every grouped ad;
     * any pass that runs afterwards pauses all playing ads.
     */
    Runnable pauseLoop = new Runnable() {
        @Override
        public final void run() {
            background = true;
            synchronized (lock) {
                Iterator<String> it = adGroups.keySet().iterator();
                for (; it.hasNext(); ) {
                    String current = it.next();
                    List<BaseAdView> list = adGroups.get(current);

                    int len = list.size();
                    for (int i=0; i<len; i++) {
                        BaseAdView adView = list.get(i);
                        adView.unsuspend();
                    }
                }
            }
        }
    };

    public AdScheduler(Context context) {
        if (context == null) return;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Pauses the group's playing ad and removes it from the playing ads.
     */
    final void stopGroup(String groupID) {

        // A group with no playing ad is left unchanged.
        if (this.playingAds.containsKey(groupID)) {
            BaseAdView pausedAd = this.playingAds.get(groupID);
            pausedAd.pause();
            this.playingAds.remove(groupID);
        }
    }

    /**
     * Pauses the group's playing ad and removes it from the playing ads, if it has the given instance id.
     */
    final void stopGroupAd(String groupID, int adInstanceID) {

        // The instance id check keeps removeAd from pausing a group's playing ad when a different
        // ad is being removed.
        if (this.playingAds.containsKey(groupID) && (this.playingAds.get(groupID)).instanceId == adInstanceID) {
            BaseAdView pausedAd = this.playingAds.get(groupID);
            if (SdkConfig.debugLogging) {
                Logger.debug("pause [" + this.playingAds.get(groupID).instanceId + "] [" + adInstanceID + "]");
            }
            pausedAd.pause();
            this.playingAds.remove(groupID);
        }
    }

    /**
     * Measures the ad's view with its global visible rectangle and the visible ratio from
     * ThreadUtil, stores a new ScaledRect on the ad and returns it. A missing view clears the
     * stored state and returns null, and later loops skip that ad. Because a fresh object is built
     * each time, changes are found by equals and not by identity.
     */
    private static ScaledRect captureVisibility(BaseAdView baseAdView) {
        if (baseAdView == null) {
            return null;
        }

        ScaledRect scaledRect = new ScaledRect();
        Rect rect = new Rect();
        View adView = baseAdView.getAdView();
        if (adView == null) {
            baseAdView.setViewabilityState((ScaledRect) null);
            return null;
        } else {
            adView.getGlobalVisibleRect(rect);
            scaledRect.bounds = rect;
            scaledRect.scale = ThreadUtil.getVisibleRatio(adView);
            baseAdView.setViewabilityState(scaledRect);
            return scaledRect;
        }
    }

    /** Add ad to schedule queue **/
    public final void addAd(BaseAdView adView) {
        if (enabled == false) return;

        if (this.handler == null) {
            return;
        }

        synchronized (lock) {
            // Every ad is filed under the single key from getDefaultType, so all scheduled ads
            // compete within one group.
            String d = BaseAdView.getDefaultType();
            List<BaseAdView> group = null;
            if (this.adGroups.containsKey(d) == false) {

                // The first ad creates the group, and its measured state is recorded at once so
                // the first pass can tell whether it moved since being added.
                ScaledRect scaledRect = captureVisibility(adView);

                group = new ArrayList<>();
                this.adGroups.put(d, group);
                group.add(adView);

                if (SdkConfig.debugLogging) {
                    Logger.debug("add [" + adView.instanceId + "] " + timerRunning);
                }

                if (scaledRect != null) {
                    visibilities.put(adView.instanceId, scaledRect);
                } else {
                    // Without a measurement, any stale entry for this instance id is dropped, so
                    // the movement check has no baseline for it.
                    visibilities.remove(adView.instanceId);
                }

            } else {

                group = this.adGroups.get(d);

                // skip an ad that is already in the group
                int i, len = group.size();
                boolean same = false;
                for (i = 0; i < len; i++) {
                    // An ad already in the list, compared by equals, returns early without being
                    // measured again or starting the timer.
                    if (group.indexOf(adView) != -1) {
                        same = true;
                        break;
                    }
                }
                if (same) {
                    return;
                }

                ScaledRect scaledRect = captureVisibility(adView);

                group.add(adView);

                if (SdkConfig.debugLogging) {
                    Logger.debug("add [" + adView.instanceId + "] " + timerRunning);
                }
                if (scaledRect != null) {
                    visibilities.put(adView.instanceId, scaledRect);
                } else {
                    visibilities.remove(adView.instanceId);
                }
            }

            // The first add starts the loop after 100 ms; later adds join the loop that is already
            // running.
            if (timerRunning == false) {
                timerRunning = true;
                this.handler.postDelayed(this.playLoop, 100);
            }
        }
    }

    /** Remove ad from schedule queue **/
    public final void removeAd(BaseAdView adView) {
        if (enabled == false) return;
        synchronized (lock) {
            String d = BaseAdView.getDefaultType();

            // pause the ad if it is the group's playing ad
            this.stopGroupAd(d, adView.instanceId);

            // Emptied groups are dropped from the map, so the pass no longer visits them.
            if (this.adGroups.containsKey(d)) {
                List<BaseAdView> group = this.adGroups.get(d);
                group.remove(adView);
                if (SdkConfig.debugLogging) {
                    Logger.debug("remove [" + adView.instanceId + "]");
                }
                // if the group is empty, and remove the adGroup
                if (group.size() == 0) {
                    this.adGroups.remove(d);
                }
            }

            // The ad leaves with no recorded state and unsuspended, whether or not it was the
            // playing ad.
            visibilities.remove(adView.instanceId);
            adView.unsuspend();
        }
    }

    // Handles activity lifecycle events.
    @Override
    public final void onEvent(Bundle b) {

        if (enabled == false) return;

        // Retrieve the event type.
        EventDispatcher.EventType type = EventDispatcher.EventType.values()[b.getInt("type")];

        // The bundle's type int indexes EventType.values(), so it must be a valid ordinal; only
        // resume and pause are acted on.
        if (type == EventDispatcher.EventType.ACTIVITY_RESUME) {
            // Start the play loop.
            if (SdkConfig.debugLogging) {
                Logger.debug("ACTIVITY_RESUME [" + background + "]");
            }
            if (this.handler == null) {
                return;
            }
            // Removing a pending pause task first means a pause followed by a resume within one
            // second never sets the background flag.
            this.handler.removeCallbacks(this.pauseLoop);
            background = false;

            // The timerRunning check keeps repeated resumes from posting a second loop.
            if (this.timerRunning == false) {
                this.timerRunning = true;
                this.handler.postDelayed(this.playLoop, 100);
            }

        } else if (type == EventDispatcher.EventType.ACTIVITY_PAUSE) {
            if (SdkConfig.debugLogging) {
                Logger.debug("ACTIVITY_PAUSE [" + background + "]");
            }
            if (this.handler != null) {
                // Pausing is delayed by 1000 ms, so a pause and resume close together keep ads
                // playing without a pause pass.
                this.handler.postDelayed(this.pauseLoop, 1000);
            }
        }
    }

    // The types of event we are listening to.
    private final EventDispatcher.EventType [] lifecycleEvents = { EventDispatcher.EventType.ACTIVITY_RESUME, EventDispatcher.EventType.ACTIVITY_PAUSE };

    @Override
    // Return the events we are listening to.
    public final List<EventDispatcher.EventType> getEventTypes() {
        // Arrays.asList returns a fixed-size list backed by the field's array.
        return Arrays.asList(this.lifecycleEvents);
    }

    /** Lists the BaseAdViews for debugging. */
    @Override
    public final String toString() {

        // Builds a multi-line dump of the timer and background flags, each playing ad with its
        // state, and every grouped ad with its item visibility and state.
        StringBuilder builder = new StringBuilder();
        builder.append("=====================\n");
        builder.append("mIsTimerRunning[").append(timerRunning).append("]").append("\n");
        builder.append("background     [").append(background).append("]").append("\n");

        if (this.playingAds != null) {
            builder.append("PlayingAd :    [\n");
            for (Iterator<String> i = this.playingAds.keySet().iterator(); i.hasNext(); ) {
                BaseAdView ad = this.playingAds.get(i.next());
                builder.append("\t").append(ad).append(ad.viewabilityState).append("\n");
            }
            builder.append("]\n");
        }

        builder.append("size           [").append(this.adGroups.size()).append("]").append("\n");

        if (this.adGroups.size() > 0) {
            builder.append("[\n");
            for (Iterator<String> it = adGroups.keySet().iterator(); it.hasNext(); ) {
                String groupID = it.next();
                List<BaseAdView> adGroupArr = adGroups.get(groupID);

                for (int i=0; i<adGroupArr.size(); i++) {
                    BaseAdView ad = adGroupArr.get(i);
                    builder.append("\t").append(ad).append("inParent[").append(ad.getAdView().isItemVisible()).append("]").append(ad.viewabilityState).append("\n");
                }
            }
            builder.append("]\n");
        }
        builder.append("=====================\n");

        return builder.toString();
    }
}
