/*
 * Tracks one ad impression on the main thread. Playback, visibility and screen events arrive
 * through public methods and go to every registered TrackerCallback; some also go to the card
 * listener with the current token. A Handler on the main looper runs three tasks: a 500 ms
 * volume-polling loop, a viewable-impression report and an off-screen timeout. tryFireEvent keeps
 * a per-impression set, so most events are reported once. Leaving the screen can end the
 * impression: a repeatable ad clears the set and advances its token suffix, and any other ad turns
 * inactive and ignores later events.
 */
package com.elderix.sdk.animation;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.ui.view.ListItemVisibilityView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.TimerListener;
import com.elderix.sdk.util.DeviceInfo;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImpressionTracker implements TimerListener {
    /**
     * Events already reported in the current impression. offScreenTimeout clears it for repeatable
     * ads, so each non-repeatable event passes tryFireEvent once per impression.
     */
    private Set<TrackingEvent> firedEvents = new HashSet();

    private AdModel adInfo = null;

    public Handler handler = null;

    public Context context = null;

    public CardFactory.CardListener viewListener = null;

    private OffScreenCallback offScreenCallback = null;

    public List<TrackerCallback> callbacks = null;

    public List<TokenListener> tokenListeners = null;

    public InternalRequestInfo requestInfo = null;

    private String baseToken = null;

    public String currentToken = null;

    public String requestId = null;

    public String sessionId = null;

    public ListItemVisibilityView adView = null;

    /**
     * The constructor replaces this with the config's minimum percentage for the ad's format.
     */
    public int bufferSize = 50;

    /**
     * Last position given to onTick, passed to start, pause, resume, complete and stop callbacks;
     * offScreenTimeout resets it to 0.
     */
    private int currentPosition = 0;

    /**
     * Stays -1 until setDuration, and reportProgress sends nothing while it is not positive.
     */
    private int duration = -1;

    public int sequence = 1;

    /**
     * Counter appended to the base token; it wraps from 99 to 0, so it always fits two digits.
     */
    private int tokenIndex = 0;

    public int rate = 1;

    public int ratio = 1;

    public int delay = 0;

    /**
     * Wait after leaving the screen before the impression ends: negative never ends it, zero ends
     * it at once, positive posts offScreenTimer with this delay.
     */
    public long flushDelay = 0L;

    /**
     * The constructor replaces this with the config's minimum duration for the ad's format.
     */
    public long viewableTimeout = 2000L;

    private boolean isVideo = false;

    public long mediaStart = -1L;

    public long viewStart = -1L;

    public long viewEnd = -1L;

    public long playTime = -1L;

    /**
     * Polls the device volume every 500 ms and passes it to each callback's onVolumeSync while the
     * context is set, timerRunning is true and the tracker is active. It reposts itself, so it
     * stops only when removed from the handler or when its checks fail.
     */
    Runnable progressTimer = new Runnable() {
        public final void run() {
            try {
                if (context != null && timerRunning && active) {
                    double volume = DeviceInfo.getVolume(context);
                    for (TrackerCallback trackerCallback : callbacks)
                        trackerCallback.onVolumeSync(volume);
                    handler.postDelayed(progressTimer, 500L);
                } else {
                    // Clearing the flag lets startViewableTimer post the loop again later.
                    timerRunning = false;
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
                // Any exception ends the loop, because it was not reposted.
                timerRunning = false;
            }
        }
    };

    /**
     * Prevents progressTimer from being posted twice, which would double the polling rate.
     */
    boolean timerRunning = false;

    private boolean isRepeat = false;

    public boolean viewableCheckEnabled = true;

    public boolean viewableTimerPending = false;

    public boolean impressionSent = false;

    public boolean destroyed = false;

    /**
     * Read once at construction, so later changes to SdkConfig do not affect this tracker.
     */
    boolean debug = (SdkConfig.developEnabled && SdkConfig.debugLogging);

    /**
     * Pairs onEnterScreen with onLeaveScreen: each does nothing unless the on-screen state
     * actually changes.
     */
    private boolean onScreen = false;

    /**
     * False once a non-repeatable impression has ended; most entry points then do nothing.
     */
    public boolean active = true;

    public boolean soundEnabled = true;

    /** The ad's own skip time in ms; an in-stream break sets -1 and applies its own. */
    public long skipTime = -1L;

    /** Set once the user dismissed the ad; StreamAd then neither resumes nor pauses it. */
    public boolean completed = false;

    public final void markDismissed() {
        this.completed = true;
    }

    /**
     * onLeaveScreen posts this after flushDelay and onEnterScreen removes it, so returning to the
     * screen within the delay keeps the impression alive.
     */
    public Runnable offScreenTimer = new Runnable() {
        public final void run() {
            if (debug)
                Logger.debug(toString() + "mOffScreenTimer timeout");
            offScreenTimeout();
        }
    };

    /**
     * Reports the viewable impression at most once per impression, through tryFireEvent, then
     * gives the current token to every token listener. onLeaveScreen and stopViewableCheck remove
     * it from the handler.
     */
    public Runnable viewableTimer = new Runnable() {
        public final void run() {
            try {
                if (tryFireEvent(TrackingEvent.VIEWABLE_IMPRESSION))
                    for (TokenListener tokenListener : tokenListeners)
                        tokenListener.onTokenReady(currentToken);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    };

    /**
     * context and the ad model must be non-null, since both are dereferenced here. The handler
     * uses the main looper, so every posted task runs on the UI thread. Thresholds come from the
     * video or image settings, depending on the ad format.
     */
    public ImpressionTracker(Context paramContext, AppConfig paramAppConfig, AdModel paramADInfo, CardFactory.CardListener paramCardListener) {
        this.context = paramContext;
        this.adInfo = paramADInfo;
        this.viewListener = paramCardListener;
        this.handler = new Handler(this.context.getMainLooper());
        this.isRepeat = this.adInfo.isRepeatable();
        this.isVideo = AdFormat.isVideo(this.adInfo.getFormat());
        this.callbacks = new ArrayList<TrackerCallback>();
        this.tokenListeners = new ArrayList<TokenListener>();
        if (this.isVideo) {
            this.bufferSize = paramAppConfig.videoMinPercentage;
            this.viewableTimeout = paramAppConfig.videoMinDuration;
        } else {
            this.bufferSize = paramAppConfig.imageMinPercentage;
            this.viewableTimeout = paramAppConfig.imageMinDuration;
        }
        this.viewableCheckEnabled = paramAppConfig.viewabilityEnabled;
    }

    /**
     * Returns false, and adds nothing, for a null callback or once the tracker is inactive.
     * Request and session IDs that are already known are copied in, so a late callback matches the
     * earlier ones.
     */
    public final boolean addCallback(TrackerCallback paramTrackerCallback) {
        if (this.active && paramTrackerCallback != null) {
            if (this.requestId != null)
                paramTrackerCallback.setRequestId(this.requestId);
            if (this.sessionId != null)
                paramTrackerCallback.setSessionId(this.sessionId);
            this.callbacks.add(paramTrackerCallback);
            return true;
        }
        return false;
    }

    /**
     * Ignored once the tracker is inactive.
     */
    public final void setOffScreenCallback(OffScreenCallback paramOffScreenCallback) {
        if (this.active)
            this.offScreenCallback = paramOffScreenCallback;
    }

    /**
     * Rebuilds the current token with the counter as it stands; for example, base "abc" at index 3
     * gives "abc_03".
     */
    public final void setBaseToken(String paramString) {
        this.baseToken = paramString;
        this.currentToken = buildToken();
    }

    /**
     * Ends the current impression. It notifies the off-screen callback and, for video, reports
     * progress at the last position and sends onStopped. It then stops every callback, reapplying
     * the sound setting where a callback asks for it, unless the tracker is destroyed.
     */
    public final void offScreenTimeout() {
        try {
            if (this.debug)
                Logger.debug(toString() + "offScreenTimeout");
            if (!this.active)
                return;
            if (this.offScreenCallback != null)
                this.offScreenCallback.onTimeout();
            if (this.isVideo) {
                reportProgress(this.currentPosition);
                for (TrackerCallback trackerCallback : this.callbacks)
                    trackerCallback.onStopped(this.currentPosition);
            }
            for (TrackerCallback trackerCallback : this.callbacks) {
                trackerCallback.stop();
                if (!this.destroyed && trackerCallback.shouldSyncSound())
                    trackerCallback.setSoundEnabled(this.soundEnabled);
            }
            this.currentPosition = 0;
            // Repeatable ads start a new impression with a fresh token instead of deactivating
            if (this.isRepeat && !this.destroyed) {
                this.firedEvents.clear();
                this.impressionSent = false;
                // For example, index 99 wraps to 0 and the new token ends in "_00".
                this.tokenIndex++;
                if (this.tokenIndex > 99)
                    this.tokenIndex = 0;
                this.currentToken = buildToken();
                return;
            }
            // Reached by non-repeatable or destroyed trackers, which stay inactive for good.
            this.active = false;
            return;
        } catch (Exception ex) {
            // If a callback throws, the error is logged and the remaining steps are skipped,
            // including the reset and the deactivation.
            Logger.error(ex);
            return;
        }
    }

    // Base token followed by a two-digit impression counter
    private String buildToken() {
        return this.baseToken + "_" + String.format("%02d", new Object[] { Integer.valueOf(this.tokenIndex) });
    }

    /**
     * Sends at most one event report per impression, because VIDEO_VIEW is not repeatable. It
     * needs a context, an active tracker and a known duration; a call made before setDuration
     * still uses up VIDEO_VIEW and sends nothing.
     */
    private void reportProgress(int paramInt) {
        if (this.context != null && tryFireEvent(TrackingEvent.VIDEO_VIEW) && this.duration > 0) {
            // Percent rounds up: position 2500 of 10000 gives 25, 2501 gives ceil(25.01) = 26, and
            // a non-positive position gives 0.
            int i = (paramInt <= 0) ? 0 : (int)Math.ceil((paramInt * 100.0F) / this.duration);
            AdSdk.getInstance(this.context).sendAdEvent(this.currentToken, this.requestId, this.impressionSent, this.adInfo, this.sequence, paramInt, i, this.duration, this.mediaStart, this.rate, this.ratio, this.viewStart, this.viewEnd, this.delay, this.playTime, this.requestInfo);
        }
    }

    /**
     * Records the position that the later start, pause, resume and stop callbacks receive.
     */
    @Override
    public final void onTick(int paramInt) {
        if (this.active) {
            this.currentPosition = paramInt;
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onProgress(this.currentPosition);
        }
    }

    public final void onVideoStart() {
        if (this.active)
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onStart(this.currentPosition);
    }

    /**
     * Also stops the volume polling.
     */
    public final void onVideoComplete() {
        if (this.active) {
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onComplete(this.currentPosition);
            stopViewableTimer();
        }
    }

    public final void onVideoPause() {
        if (this.active)
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onPause(this.currentPosition);
    }

    public final void onVideoResume() {
        if (this.active)
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onResume(this.currentPosition);
    }

    /**
     * Reports at the full duration rather than the last tick, so the sent percentage is 100
     * whenever the duration is known.
     */
    public final void onVideoEnd() {
        if (this.active) {
            int i = this.duration;
            reportProgress(i);
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onEnd(i);
            stopViewableTimer();
        }
    }

    /**
     * Cancels the volume-polling loop (progressTimer) and clears its flag, so startViewableTimer
     * can post it again.
     */
    public final void stopViewableTimer() {
        if (this.handler != null && this.timerRunning) {
            this.handler.removeCallbacks(this.progressTimer);
            this.timerRunning = false;
        }
    }

    /**
     * Posts the polling loop only when the tracker is active and the loop is not already running.
     */
    private void startViewableTimer() {
        if (this.active && this.handler != null && !this.timerRunning) {
            this.timerRunning = true;
            this.handler.postDelayed(this.progressTimer, 500L);
        }
    }

    /**
     * Hands the current token to the listener's onImageLoaded, then stops the volume polling.
     */
    public final void onClick() {
        if (this.viewListener != null)
            this.viewListener.onImageLoaded(this.currentToken);
        stopViewableTimer();
    }

    /**
     * Hands the current token to the listener's onVideoUrlLoaded, then restarts the volume
     * polling.
     */
    public final void onAdResume() {
        if (this.viewListener != null)
            this.viewListener.onVideoUrlLoaded(this.currentToken);
        startViewableTimer();
    }

    /**
     * Sends onMute to each callback and stops the volume polling.
     */
    public final void onVisible() {
        if (this.active) {
            DeviceInfo.getVolume(this.context);
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onMute();
            stopViewableTimer();
        }
    }

    /**
     * Pushes the current volume to each callback, then starts polling it.
     */
    public final void notifyVisibility() {
        if (this.active) {
            double volume = DeviceInfo.getVolume(this.context);
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.onVolumeChange(volume);
            startViewableTimer();
        }
    }

    /**
     * Unlike most events, this one is forwarded even when the tracker is inactive; the same holds
     * for onAdEnd.
     */
    public final void onAdStart() {
        for (TrackerCallback trackerCallback : this.callbacks)
            trackerCallback.onAdStart();
        if (this.viewListener != null)
            this.viewListener.onClickThrough(this.currentToken);
    }

    public final void onAdEnd() {
        for (TrackerCallback trackerCallback : this.callbacks)
            trackerCallback.onAdEnd();
        if (this.viewListener != null)
            this.viewListener.onVideoError(this.currentToken);
    }

    /**
     * Removes a pending viewable-impression task. It does nothing when viewability checks are
     * disabled or no task is pending.
     */
    public final void stopViewableCheck() {
        if (this.handler != null && this.viewableCheckEnabled) {
            if (!this.viewableTimerPending)
                return;
            this.handler.removeCallbacks(this.viewableTimer);
            this.viewableTimerPending = false;
        }
    }

    public final void onAdEvent(String paramString) {
        if (this.active && this.viewListener != null)
            this.viewListener.onFallbackUrl(paramString);
    }

    /**
     * Also pushes the duration to each callback, which reportProgress then uses as the 100% mark.
     */
    public final void setDuration(int paramInt) {
        if (this.active) {
            this.duration = paramInt;
            for (TrackerCallback trackerCallback : this.callbacks)
                trackerCallback.setDuration(this.duration);
        }
    }

    /**
     * Cancels a pending off-screen timeout.
     */
    public final void onEnterScreen() {
        if (!this.active || this.onScreen)
            return;
        this.onScreen = true;
        if (this.debug)
            Logger.debug(toString() + "onScreen");
        if (this.handler != null)
            this.handler.removeCallbacks(this.offScreenTimer);
    }

    /**
     * Cancels the viewable report and then ends the impression now, later or never, depending on
     * flushDelay.
     */
    public final void onLeaveScreen() {
        if (!this.active || !this.onScreen)
            return;
        this.onScreen = false;
        if (this.debug)
            Logger.debug(toString() + "onOffScreen");
        if (this.handler != null && this.viewableCheckEnabled)
            this.handler.removeCallbacks(this.viewableTimer);
        if (this.flushDelay < 0L)
            return;
        if (this.flushDelay == 0L) {
            offScreenTimeout();
            return;
        }
        if (this.handler != null)
            this.handler.postDelayed(this.offScreenTimer, this.flushDelay);
    }

    /**
     * Returns true and records the event the first time it is seen in this impression; after that,
     * only repeatable events return true. It always returns false when the tracker is inactive.
     * For example, VIEWABLE_IMPRESSION passes once, while PROGRESS passes every time.
     */
    public final boolean tryFireEvent(TrackingEvent paramTrackingEvent) {
        if (!this.active)
            return false;
        if (!this.firedEvents.contains(paramTrackingEvent)) {
            this.firedEvents.add(paramTrackingEvent);
            return true;
        }
        return isRepeatableEvent(paramTrackingEvent);
    }

    // Events that may be reported more than once per impression
    private static boolean isRepeatableEvent(TrackingEvent paramTrackingEvent) {
        boolean bool = false;
        switch (paramTrackingEvent) {
            default:
                bool = false;
                break;
            case MUTE:
            case UNMUTE:
            case CLICK:
            case CLICK_TRACKING:
            case PROGRESS:
            case AD_MARKER_CLICK:
            case REWIND:
            case REPLAY:
                bool = true;
                break;
        }
        return bool;
    }

    /**
     * Registers the view as a friendly obstruction with each callback.
     */
    public final void notifyViewChanged(View paramView) {
        for (TrackerCallback trackerCallback : this.callbacks)
            trackerCallback.addFriendlyObstruction(paramView);
    }

    /**
     * Prefix for debug log lines: the ID falls back to the ad ID when getId returns -1, and each
     * callback appears as name[true]. It returns an empty string when there is no ad model.
     */
    @Override
    public final String toString() {
        if (this.adInfo != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ID[");
            stringBuilder.append(String.valueOf((this.adInfo.getId() != -1) ? this.adInfo.getId() : this.adInfo.getAdId()));
            stringBuilder.append("]");
            stringBuilder.append("FORMAT[");
            stringBuilder.append(this.adInfo.getFormat().toString());
            stringBuilder.append("]");
            stringBuilder.append("FLUSH[");
            stringBuilder.append(String.valueOf(this.flushDelay));
            stringBuilder.append("]");
            stringBuilder.append("REPEAT[");
            stringBuilder.append(String.valueOf(this.isRepeat));
            stringBuilder.append("]");
            stringBuilder.append("DESTROY[");
            stringBuilder.append(String.valueOf(this.destroyed));
            stringBuilder.append("]");
            stringBuilder.append("TKN[");
            stringBuilder.append(this.currentToken);
            stringBuilder.append("]");
            for (TrackerCallback trackerCallback : this.callbacks) {
                stringBuilder.append(trackerCallback.getName());
                stringBuilder.append("[");
                stringBuilder.append("true");
                stringBuilder.append("]");
            }
            stringBuilder.append("=>\t");
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * The timer pause callback is ignored here.
     */
    @Override
    public final void onPause() {}

    /**
     * onTokenReady is sent after the viewable impression is reported.
     */
    public static interface TokenListener {
        void onTokenStart(String param1String);

        void onTokenReady(String param1String);
    }

    /**
     * VAST video events, as VastTracker reports them to the card.
     */
    public static interface AdEventListener {
        void onVideoStart();

        void onTrackingUrls(List<String> param1List);

        void onVideoPause();

        void onVideoResume();

        void onVideoComplete();

        void onVideoMute();

        void onVideoUnmute();

        void onVideoFirstQuartile();

        void onVideoMidpoint();

        void onVideoThirdQuartile();
    }

    public static enum ContentType {
        VIDEO, IMAGE, WEBVIEW;
    }

    /**
     * Positions passed in are the last onTick value or, for onEnd, the duration.
     */
    public static interface TrackerCallback {
        String getName();

        void onLoaded();

        boolean isReady();

        void onStart(int param1Int);

        void onComplete(int param1Int);

        void onProgress(int param1Int);

        void onPause(int param1Int);

        void onResume(int param1Int);

        void onMute();

        void onEnd(int param1Int);

        void onAdStart();

        void onAdEnd();

        void onVolumeChange(double param1Double);

        void onStopped(int param1Int);

        void stop();

        void release();

        void setDuration(int param1Int);

        void setRequestId(String param1String);

        void onVolumeSync(double param1Double);

        void setSoundEnabled(boolean param1Boolean);

        boolean shouldSyncSound();

        void setAdView(View param1View);

        void addFriendlyObstruction(View param1View);

        void setSessionId(String param1String);
    }

    /**
     * Runs first in offScreenTimeout, while the tracker is still active.
     */
    public static interface OffScreenCallback {
        void onTimeout();
    }
}
