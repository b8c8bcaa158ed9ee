/*
 * Runs the full-screen interstitial inside its host Activity. onCreate takes the publisher
 * listener from adSdk.hostObjectA, rebuilds the ad model and request state from the intent extras,
 * and builds a card for the ad's format, then attaches it to a black layout. The card's callbacks
 * arrive through cardListener, which logs them, records tracking through the AdController base,
 * and forwards some of them to the listener. While alive, the screen sits in adSdk.hostObjectB.
 * onDestroy tears down the card, clears that slot if it still holds this screen, and announces the
 * dismissal.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardFactoryRegistry;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.InterstitialAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The body of InterstitialAdActivity: it takes back the ad and the request state that
 * InterstitialAdController.show() put in the intent, shows the ad full screen, reports its events
 * and passes them to the listener the controller left in AdSdk.hostObjectA.
 */
public final class InterstitialAdScreen extends AdController implements ActivityLifecycle {
    /**
     * The host Activity, whose window, intent and finish this screen uses.
     */
    private final Activity activity;
    /**
     * Null until onCreate. Every forward checks it, so events without a listener are only
     * reported.
     */
    private InterstitialAd.__InterstitialAdListener listener = null;
    /**
     * True only when the extra IS_AUTO_CLOSE_WHEN_ENGAGED equals 1; a missing extra reads as 0.
     */
    private boolean autoCloseWhenEngaged = false;

    public InterstitialAdScreen(Activity activity) {
        super(activity, false, null);
        this.activity = activity;
        // The log tag used by the card callbacks.
        this.tag = "InterstitialAd_AD";
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or Android throws.
        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout layout = new RelativeLayout(this.activity);
        // Black fills the area the centred card leaves uncovered.
        layout.setBackgroundColor(Color.BLACK);
        this.activity.setContentView(layout);

        // hostObjectA must hold an InterstitialAdListener or null, or the cast throws. The
        // listener is read before parsing, so it still hears the dismissal if parsing fails.
        this.listener = (InterstitialAd.__InterstitialAdListener) this.adSdk.hostObjectA;
        // onDestroy clears this slot only while it still points here, so a newer screen's entry
        // survives.
        this.adSdk.hostObjectB = this;

        Bundle extras = this.activity.getIntent().getExtras();
        // A null extras bundle or a missing or malformed PROFILE lands in the catch, which closes
        // the screen without sending an error to the listener.
        try {
            this.adModel = AdModel.fromJson(new JSONObject(extras.getString("PROFILE")));
        } catch (Exception e) {
            Logger.error(e);
            this.finish();
            return;
        }
        this.placement = extras.getString("PLACEMENT");
        this.token = extras.getString("TOKEN");
        this.autoCloseWhenEngaged = extras.getInt("IS_AUTO_CLOSE_WHEN_ENGAGED") == 1;
        this.groupName = extras.getString("PLACEMENT_GROUP");
        // Long and int extras that are absent read as 0.
        this.requestTime = extras.getLong("app_req_token");
        this.preloadIndex = extras.getInt("seq_no");
        this.adBreakType = extras.getInt("ad_break_type");
        this.adBreakValue = extras.getLong("ad_break_value");
        this.cuePointType = extras.getInt("cue_point_type");
        this.requestInfo = extras.getParcelable("request_info");

        // A factory that cannot build a card returns null; the listener then gets error 111 and
        // the screen closes.
        this.adView = CardFactoryRegistry.getFactory(this.adModel.getFormat()).create(this.activity, AdType.SPLASH, this.adModel, this.cardListener);
        if (this.adView == null) {
            this.onError(buildError(this.placement, 111, this.testMode));
            this.finish();
            return;
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        // SILENT_START is passed only when present, so otherwise the card keeps its own default.
        if (extras.containsKey("SILENT_START")) {
            properties.put("SILENT_START", extras.getBoolean("SILENT_START"));
        }
        // All request values are handed to the card before it is attached and laid out.
        this.adView.applyProperties(properties);
        this.adView.setSessionKey(this.placement);
        this.adView.setCampaignId(this.getCampaignId());
        this.adView.setAdUnitId(this.token);
        this.adView.setVolumeLevel(this.preloadIndex);
        this.adView.setStartTime(this.requestTime);
        this.adView.setStartPosition(this.adBreakType);
        this.adView.setViewDuration(this.adBreakValue);
        this.adView.setEndPosition(this.cuePointType);
        this.adView.setRequestInfo(this.requestInfo);
        // These two go to this controller, not to the card.
        this.setViewableSince(extras.getLong("cppt"));
        this.setViewableUntil(extras.getLong("cue_point_value"));
        // The order matters: the card gets the Activity, then adds its views to the layout, then
        // lays them out.
        this.adView.onActivityAttached(this.activity);
        this.adView.attachTo(layout);
        this.adView.layoutAdView();
    }

    /**
     * An instance field initialiser, so it is set during construction, before onCreate hands it to
     * the factory.
     */
    private final CardFactory.CardListener cardListener = new CardFactory.CardListener() {
        @Override
        public void onVideoStart() {
            Logger.log(tag, InterstitialAdScreen.this + "Start");
        }

        @Override
        public void onVideoPause() {
            Logger.log(tag, InterstitialAdScreen.this + "Stop");
        }

        @Override
        public void onClickThrough(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Click");
            // The listener hears of a click only when reportClick returns true.
            if (reportClick(url) && listener != null) {
                listener.onAdClicked();
            }
            // The publisher asked for the ad to close once the user engages with it.
            if (autoCloseWhenEngaged) {
                finish();
            }
        }

        @Override
        public void onImageLoaded(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Mute");
            // The mute is forwarded only when reportMute returns true.
            if (reportMute(url) && listener != null) {
                listener.onAdMute();
            }
        }

        @Override
        public void onVideoUrlLoaded(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Unmute");
            // The unmute is forwarded only when reportUnmute returns true.
            if (reportUnmute(url) && listener != null) {
                listener.onAdUnmute();
            }
        }

        @Override
        public void onVideoError(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Replay");
            // The replay is reported but never forwarded.
            reportReplay(url);
        }

        @Override
        public void onVideoResume() {
            // The ad asks to be dismissed.
            finish();
        }

        @Override
        public void onVideoComplete() {
            // The display is forwarded without any report call.
            Logger.log(tag, InterstitialAdScreen.this + "Show");
            if (listener != null) {
                listener.onInterstitialDisplayed();
            }
        }

        @Override
        public void onSkipUrl(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Impression");
            // The impression is forwarded only when reportImpression returns true.
            if (reportImpression(url) && listener != null) {
                listener.onAdImpression();
            }
        }

        @Override
        public void onOpenUrl(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Viewable Impression");
            // This and the next callback only report; the listener is not told.
            reportViewable(url);
        }

        @Override
        public void onUnmuteUrl(String url) {
            Logger.log(tag, InterstitialAdScreen.this + "Custom Event Impression");
            reportCustomImpression(url);
        }

        @Override
        public void onSkip() {
            // Each callback from here to onRetry reports exactly one tracking event and never
            // calls the listener.
            report(TrackingEvent.START);
        }

        @Override
        public void onClose() {
            report(TrackingEvent.FIRST_QUARTILE);
        }

        @Override
        public void onReplay() {
            report(TrackingEvent.MIDPOINT);
        }

        @Override
        public void onMute() {
            report(TrackingEvent.THIRD_QUARTILE);
        }

        @Override
        public void onUnmute() {
            report(TrackingEvent.COMPLETE);
        }

        @Override
        public void onExpand() {
            report(TrackingEvent.SKIP);
        }

        @Override
        public void onDismiss() {
            report(TrackingEvent.REWIND);
        }

        @Override
        public void onFullScreen() {
            report(TrackingEvent.PAUSE);
        }

        @Override
        public void onExitFullScreen() {
            report(TrackingEvent.RESUME);
        }

        @Override
        public void onRetry() {
            report(TrackingEvent.AD_MARKER_CLICK);
        }

        @Override
        public void onCollapse() {
            Logger.log(tag, InterstitialAdScreen.this + "Video Start");
            if (listener != null) {
                listener.onVideoStart();
            }
        }

        @Override
        public void onShow() {
            Logger.log(tag, InterstitialAdScreen.this + "Video End");
            if (listener != null) {
                listener.onVideoEnd();
            }
        }

        @Override
        public void onProgressChanged(int position, int duration) {
            // Progress is forwarded on every call, with no log line.
            if (listener != null) {
                listener.onVideoProgress(position, duration);
            }
        }

        @Override
        public void onRewind() {
            Logger.log(tag, InterstitialAdScreen.this + "Rewarded");
            if (listener != null) {
                listener.onRewarded();
            }
        }

        @Override
        public void onTrackingUrls(List<String> urls) {
            // The card's tracking URLs are handed on as a whole list.
            reportProgress(urls);
        }

        @Override
        public void onFallbackUrl(String message) {
            reportError(message);
        }

        @Override
        public void onFinish() {
            // Reports through reportAttached and nothing else.
            reportAttached();
        }
    };

    @Override
    public final void onStart() {
    }

    @Override
    public final void onRestart() {
    }

    @Override
    public final void onResume() {
        // adView is null when onCreate stopped early or after onDestroy.
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public final void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    public final void onStop() {
    }

    /** The screen is gone: the view is torn down and the listener hears the dismissal. */
    @Override
    public final void onDestroy() {
        // The card is hidden before it is destroyed, and the field is cleared so later lifecycle
        // calls skip it.
        if (this.adView != null) {
            this.adView.hide();
            this.adView.destroy();
            this.adView = null;
        }
        if (this.adSdk.hostObjectB == this) {
            this.adSdk.hostObjectB = null;
        }
        if (this.listener != null) {
            // Sent on every teardown, including one that follows a failed onCreate.
            this.listener.onInterstitialDismissed();
        }
        // Releases the AdController base after the card and the listener are done.
        this.destroy();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        if (this.adView != null) {
            this.adView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
    }

    /** The card may use back itself (for example to leave full screen); otherwise the ad closes. */
    @Override
    public final void onBackPressed() {
        // A true return from the card means it consumed the press.
        if (this.adView == null || !this.adView.onBackPressed()) {
            this.finish();
        }
    }

    @Override
    public final void finish() {
        // The Activity's own teardown later reaches onDestroy through its host.
        this.activity.finish();
    }

    @Override
    protected final boolean canRender() {
        // True only while a card exists.
        return this.adView != null;
    }

    @Override
    protected final Object getListener() {
        return this.listener;
    }

    @Override
    protected final void onError(AdError error) {
        // With no listener, the error is dropped.
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }

    @Override
    protected final void notifyAdLoaded() {
        if (this.listener != null) {
            this.listener.onAdLoaded();
        }
    }
}
