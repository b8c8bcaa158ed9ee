/*
 * Drives one native ad: the constructor starts preloading through the AdController base, the
 * getters read title, body, call to action and icon from a custom event native ad when one is
 * loaded and otherwise from the ad model's assets, and registerView attaches a shared touch
 * handler to the app's views. NativeAdMediaView renders the ad: setNativeAd builds a card for the
 * model's format inside the app's container, routes the card's callbacks to tracking reports and
 * the app listener, and links the card back as the ad's adView, which the touch handler uses to
 * turn taps into clicks. setAdListener must run before setNativeAd for card callbacks to reach the
 * app, because the media view copies the listener when it binds.
 */
package com.elderix.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.customevent.NativeAdapter;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardFactoryRegistry;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.CEAdSize;
import com.torrobex.sdk.CEBaseNativeAd;
import com.torrobex.sdk.CEImage;
import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.__AdListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class NativeAdImpl extends AdController
{
    /**
     * One instance, created by the constructor only when a context is present, serves as both
     * click and touch listener on every view registered through the non-custom-event path of
     * registerViews.
     */
    private TouchHandler         clickHandler = null;
    /**
     * Wrapper built by setAdListener around the app's listener; null until then, and every caller
     * checks it. NativeAdMediaView copies it when it binds, so a card keeps whatever value was
     * present at that moment.
     */
    AdEventListener eventListener = null;
    /**
     * When set and its referent is still alive, TouchHandler hands each touch to this listener and
     * returns its answer, skipping the built-in tap handling; the weak reference does not keep the
     * listener alive.
     */
    public WeakReference<View.OnTouchListener> userTouchListener = null;
    /**
     * Read by setNativeAd when it configures a new card, so changing it later affects only cards
     * built afterwards.
     */
    boolean autoControlVolume = true;
    /**
     * Passed to the new card through setVisible during setNativeAd; like autoControlVolume it only
     * affects cards built after it changes.
     */
    boolean          videoAutoRepeat = true;
    /**
     * Both are passed to requestAd by the constructor and reloadAd; no code in this class assigns
     * them, so those calls always carry null and 0.
     */
    private CEAdBreak   adBreak   = null;
    private long        adBreakTime = 0;
    /**
     * Set by setAdListener when the listener's class has a public onVideoStart method; the wrapper
     * drops onVideoStart, onVideoEnd and onVideoProgress while it is false.
     */
    boolean videoCallbacksEnabled = false;

    /**
     * Hosts the card for one native ad inside an app-supplied RelativeLayout; setNativeAd binds it
     * to an ad and builds the card, and the other methods act on that card.
     */
    public static final class NativeAdMediaView {
        public String tag = "NATIVE_AD";

        /**
         * The ad from the last setNativeAd that passed validation; null before that, which is why
         * mute, unmute and toString test it. Whenever player is non-null, owner is non-null too.
         */
        private NativeAdImpl owner = null;
        /**
         * Built by setNativeAd; it is set to null only while setNativeAd replaces it, not by
         * destroy.
         */
        public BaseAdView player = null;
        public RelativeLayout container = null;
        /**
         * Copied into each new card during setNativeAd, so it must be assigned before binding to
         * take effect.
         */
        public View.OnTouchListener touchListener = null;
        AdEventListener eventListener = null;

        /**
         * Properties from the constructor, applied through applyProperties to every card this view
         * builds.
         */
        private Map<String, Object> extras = null;
        /**
         * Elapsed-realtime stamp at construction; toString prints it as Key to tell media views
         * apart in logs.
         */
        private long createdAt = 0;
        
        public Activity activity = null;
        /**
         * Bound to the main looper, so the tasks posted by pause and resume run on the UI thread
         * whatever thread calls them.
         */
        public Handler handler = null;
        
        /**
         * These three feed only the toString prefix: destroyed is set at the end of a destroy that
         * did not throw, rendered only after a bind completes, and setCount counts every
         * setNativeAd call, including ones that return early.
         */
        boolean destroyed = false;
        boolean rendered = false;
        int setCount = 0;
        int pid = android.os.Process.myPid();

        /**
         * A context that is not an Activity leaves activity null; setNativeAd may later take it
         * from the ad's own context.
         */
        public NativeAdMediaView(Context context, RelativeLayout videoContainer, Map<String, Object> properties) {
            this.createdAt = SystemClock.elapsedRealtime();
            this.container = videoContainer;
            this.extras = properties;
            this.handler = new Handler(Looper.getMainLooper());
            
            if (context instanceof Activity) {
                this.activity = (Activity) context;
            }

            Logger.log(this.tag, this + "init");
        }

        /**
         * Acts only when a card exists and reports it cannot auto-play: it calls the card's onShow
         * and reports mute tracking with the card's current token. The result of reportMute is
         * ignored, so the app's onAdMute does not fire from here.
         */
        public final void mute() {
        	Logger.log(this.tag, this + "mute");
        	
        	if (this.player != null && !this.player.canAutoPlay()) {
    		    this.player.onShow();
    		    if (this.owner != null) {
                    this.owner.reportMute(this.player.adManager.currentToken);
                }
    	    }
    	}
    	/**
    	 * Mirror of mute: acts only when the card can auto-play, calls its onHide and reports
    	 * unmute tracking; the app's onAdUnmute does not fire from this path.
    	 */
    	public final void unmute() {
    	    Logger.log(this.tag, this + "unmute");
    	    
    		if (this.player != null && this.player.canAutoPlay()) {
    		    this.player.onHide();
    		    if (this.owner != null) {
                    this.owner.reportUnmute(this.player.adManager.currentToken);
                }
    		}
    	}
    	/**
    	 * Returns false with no effect when no card is bound. Otherwise the card applies the size
    	 * and the owner's visible rect becomes the card's resulting content size, e.g. content of
    	 * 320 by 250 gives Rect(0, 0, 320, 250).
    	 */
    	public final boolean resize(CEAdSize size){
    	    String tag = this.tag;
            StringBuilder append = new StringBuilder().append(this).append("resize width=").append(size.getWidth()).append(" height=");
            String message = append.append(size.getHeight()).append(" is null ").append(this.player == null).toString();
    	    Logger.log(tag, message);
    	    
    	    if (this.player == null)
    	        return false;
            
    	    this.player.applySize(size);
    	    // owner cannot be null here, because setNativeAd assigns owner before it builds
    	    // player.
    	    this.owner.setVisibleRect(new Rect(0, 0, this.player.getContentWidth(), this.player.getContentHeight()));
    	    return true;
    	}
    	/**
    	 * Builds the prefix every log line in this class starts with; each bracket holds one piece
    	 * of state, with fallbacks of 0, false, "-1" or "null" when owner or player is missing. C
    	 * is true when the container or its context is missing, and tid is the calling thread.
    	 */
    	@Override
    	public final String toString() {
    	    StringBuilder header = new StringBuilder()
    	        .append("MediaView ")
    	        .append("pid[").append(this.pid).append("]")
    	        .append("tid[").append(Thread.currentThread().getId()).append("]")
    	        .append("Key[").append(this.createdAt).append("]")
    	        .append("Aid[").append(this.owner != null ? this.owner.getAdId() : 0).append("]")
    	        .append("V[").append(this.owner != null ? this.owner.canShow() : false).append("]")
    	        .append("T[").append(this.player != null ? this.player.adManager.currentToken : "-1").append("]")
                .append("D[").append(this.destroyed).append("]")
                .append("S[").append(this.setCount).append("]")
                .append("P[").append(this.player != null ? this.player.getSessionKey() : "null").append("]")
                .append("C[").append((this.container == null || this.container.getContext() == null)).append("]")
                .append("R[").append(this.rendered).append("]")
    	        .append("=> ");
    	    
    	    return header.toString();
    	}
    	
    	/**
    	 * Releases the card, unlinks it from the owner and empties the container. Any exception
    	 * ends the sequence and is swallowed, leaving destroyed false; a null container, for
    	 * example, throws at removeAllViews after the card is already released.
    	 */
    	public final void destroy() {
    	    try {
        	    if (this.player != null) {
        	        this.player.hide();
        	        this.player.destroy();
        	        this.rendered = false;
                }
        	    if (this.owner != null) {
                    // With adView cleared, the ad's TouchHandler no longer turns taps into clicks
                    // on the released card.
                    this.owner.adView = null;
                }
        	    this.container.removeAllViews();
        	    this.destroyed = true;
        	    
    	    } catch (Exception e) {
    	        
    	    }
    	    Logger.log(this.tag, this + "destroy");
    	}
    	
    	/**
    	 * Binds this view to an ad: validates it, releases the previous card, builds a new one for
    	 * the model's format, configures it and links it back to the ad. The closing log line runs
    	 * on every path except the early return.
    	 */
    	public final void setNativeAd(NativeAdImpl ad) {
            this.setCount++;
            this.rendered = false;

            // Without a model there is nothing to render, so the previous owner, listener and card
            // stay as they were.
            if (ad == null || ad.adModel == null) {
                Logger.log(this.tag, this + "setNativeAd but nativeAd == null || ad data == null");
                return;
            }
            
            this.owner = ad;
            // Copied once per bind; the card callbacks below read this field each time they run,
            // so a later setAdListener reaches them only after the next setNativeAd.
            this.eventListener = this.owner.eventListener;

            try {
                // The container is emptied before the new card is created. If creation fails
                // below, the container stays empty. The previous card is released first.
                if (this.player != null) {
                    this.player.hide();
                    this.player.destroy();
                    this.player = null;
                }
                this.container.removeAllViews();
                
                // The factory is picked by the model's format. Each CardListener callback below
                // catches and logs its own exceptions, so a failing report never propagates into
                // the card, and each reports to the ad passed to this call.
                this.player = CardFactoryRegistry.getFactory(ad.adModel.getFormat()).create(
                	this.container.getContext(), AdType.NATIVE, ad.adModel, 
                	new CardFactory.CardListener() {
                    	@Override
                    	public final void onVideoStart() {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Start");
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onVideoPause() {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Stop");
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onClickThrough(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Click");
                    			// Only a true result from reportClick is passed on to the app as
                    			// onAdClicked; the mute, unmute and impression callbacks below
                    			// follow the same pattern.
                    			if (ad.reportClick(url)) {
                    			    if (eventListener != null) {
                                        eventListener.onAdClicked();
                                    }
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onImageLoaded(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Mute");
                    			// The url the card passes is handed to reportMute as is, whereas
                    			// mute() above passes the card token.
                    			if (ad.reportMute(url)) {
                    			    if (eventListener != null) {
                                        eventListener.onAdMute();
                                    }
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onVideoUrlLoaded(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Unmute");
                    			if (ad.reportUnmute(url)) {
                    			    if (eventListener != null) {
                                        eventListener.onAdUnmute();
                                    }
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onVideoError(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Replay");
                    			ad.reportReplay(url);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onSkipUrl(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Impression");
                    			// The impression reaches the app through the card's onSkipUrl
                    			// callback, and only when reportImpression returns true.
                    			if (ad.reportImpression(url)) {
                    			    if (eventListener != null) {
                                        eventListener.onAdImpression();
                                    }
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onOpenUrl(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Viewable Impression");
                    			ad.reportViewable(url);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onSkip() {
                    		try {
                    			ad.report(TrackingEvent.START);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onClose() {
                    		try {
                    			ad.report(TrackingEvent.FIRST_QUARTILE);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onReplay() {
                    		try {
                    			ad.report(TrackingEvent.MIDPOINT);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onMute() {
                    		try {
                    			ad.report(TrackingEvent.THIRD_QUARTILE);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onUnmute() {
                    		try {
                    			ad.report(TrackingEvent.COMPLETE);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onExpand() {
                    		try {
                    			ad.report(TrackingEvent.SKIP);
                    		} catch (Exception e) {Logger.logException(e);}	
                    	}
                    	@Override
                    	public final void onCollapse() {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Video Start");
                    			// The app's onVideoStart and onVideoEnd come from the card's
                    			// onCollapse and onShow with no tracking report, and the wrapper
                    			// drops them unless video callbacks are enabled.
                    			if (eventListener != null) {
                    			    eventListener.onVideoStart();
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onShow() {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Video End");
                    			if (eventListener != null) {
                    			    eventListener.onVideoEnd();
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onProgressChanged(int percentage, int elapsed) {
                    		try {
                    			if (eventListener != null) {
                                    eventListener.onVideoProgress(percentage, elapsed);
                                }
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onDismiss() {
                    		try {
                    			ad.report(TrackingEvent.REWIND);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onTrackingUrls(List<String> urls) {
                    	    try {
                                // The whole list goes to reportProgress in one call rather than
                                // url by url.
                                ad.reportProgress(urls);
                            } catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onFullScreen() {
                    		try {
                    			ad.report(TrackingEvent.PAUSE);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onExitFullScreen() {
                    		try {
                    			ad.report(TrackingEvent.RESUME);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onFallbackUrl(String url) {
                    		try {
                    			ad.reportError(url);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onUnmuteUrl(String url) {
                    		try {
                    			Logger.log(tag, NativeAdMediaView.this + "Custom Event Impression");
                    			ad.reportCustomImpression(url);
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onFinish() {
                    		try {
                    			ad.reportAttached();
                    		} catch (Exception e) {Logger.logException(e);}
                    	}
                    	@Override
                    	public final void onRetry() {
                    	    try {
                                ad.report(TrackingEvent.AD_MARKER_CLICK);
                            } catch (Exception e) {Logger.logException(e);}
                    	}
                    	// These three callbacks are accepted and ignored.
                    	@Override
                    	public final void onRewind() {}
                    	@Override
                    	public final void onVideoResume() {}
                    	@Override
                    	public final void onVideoComplete() {}
                    });
                
                
                // A null card from the factory skips all configuration; the container was already
                // emptied, and rendered stays false.
                if (this.player != null) {
                    // Falls back to the ad's context when the constructor received no Activity;
                    // once found, the activity is kept for later binds.
                    if (this.activity == null && ad.context instanceof Activity) {
                        this.activity = (Activity) ad.context;
                    }
                    if (this.activity != null) {
                        this.player.onActivityAttached(this.activity);
                    }

                    // The card gets request data and ids first, then properties, and only then is
                    // attached to the container; the remaining setters and layoutAdView run after
                    // attachment.
                    this.player.setRequestInfo(ad.requestInfo);
                    this.player.setCampaignId(ad.getCampaignId());
                    this.player.setAdUnitId(ad.token);
                    this.player.setTouchListener(this.touchListener);
                    this.player.setAutoControlVolume(ad.autoControlVolume);
                    this.player.setVisible(ad.videoAutoRepeat);
                    this.player.applyProperties(this.extras);
                    this.player.setVisible(ad.videoAutoRepeat);
                    this.player.attachTo(this.container);
                    this.player.setVolumeLevel(ad.getPreloadIndex());
                    this.player.setStartTime(ad.getRequestTime());
                    this.player.setStartPosition(ad.getAdBreakType());
                    this.player.setViewDuration(ad.getAdBreakValue());
                    this.player.setEndPosition(ad.getCuePointType());
                    
                    this.player.layoutAdView();

                    // Read after layoutAdView so the content size reflects the laid-out card;
                    // resize later updates the rect the same way.
                    this.owner.setVisibleRect(new Rect(0, 0, this.player.getContentWidth(), this.player.getContentHeight()));

                    // Linking the card as adView is what lets TouchHandler turn taps on registered
                    // views into clicks on this card.
                    this.owner.adView = this.player;

                    this.rendered = true;
                }

            } catch (Exception e) {
                // Any failure while building or configuring is only logged; rendered stays false
                // and player may hold a partly configured card.
                Logger.logException(e);
            }

            Logger.log(this.tag, this + "setNativeAd");
        }

        /** The card comes on screen (its impression fires) and plays; posted to the UI thread. */
        public final void resume() {
            // The task reads player when it runs, not when posted, so it acts on whichever card is
            // bound at that time, or does nothing if none is.
            this.handler.post(new ResumePlayerTask(this));
        }

        /** The card leaves the screen and stops; posted to the UI thread. */
        public final void pause() {
            // Same timing as resume: the card is looked up only when the task runs.
            this.handler.post(new PausePlayerTask(this));
        }
    }

    /**
     * Callbacks the SDK raises toward the app; setAdListener implements them over the public
     * listener, and the ad and its media view are the callers.
     */
    interface AdEventListener {
        void onAdLoaded();

        void onError(AdError adError);
        
        void onAdClicked();

        void onAdImpression();
        
        void onAdMute();
        
        void onAdUnmute();
        
        void onVideoStart();
        
        void onVideoEnd();
        
        void onVideoProgress(int percentage, int elapsed);
    }

    /**
     * One instance serves every registered view as both click and touch listener; onClick is
     * empty, so clicks are detected only from touch events.
     */
    final class TouchHandler implements View.OnClickListener, View.OnTouchListener {
        @Override
        public final void onClick(View view) {

        }

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            // A live user listener takes over fully and its return value is used; the built-in tap
            // check is then skipped.
            if (NativeAdImpl.this.userTouchListener != null && NativeAdImpl.this.userTouchListener.get() != null) {
                return NativeAdImpl.this.userTouchListener.get().onTouch(view, motionEvent);
            }

            // With no card linked, touches are consumed without any click.
            if (NativeAdImpl.this.adView != null) {
                if (NativeAdImpl.this.adView.isTap(motionEvent)) {
                    NativeAdImpl.this.adView.onClick2();
                }
            }

            // Returning true consumes the event, so registered views do not go on to their own
            // click handling.
            return true;
        }

        private TouchHandler() {}

        /**
         * The constructor the outer class uses; the byte argument is ignored.
         */
        TouchHandler(byte b) {
            this();
        }
    }

    /**
     * Without a context only tag and handler are set: clickHandler stays null and no token or
     * preload is set up, so views registered later receive null listeners.
     */
    public NativeAdImpl(Context context, RequestInfo requestInfo) {
        super(context, false, requestInfo);
        super.tag = "NATIVE_AD";
        super.handler = new Handler(Looper.getMainLooper());
        if (super.context != null) {
            super.assetBase = FileStorage.getInstance(super.context).rootDir;
            this.clickHandler = new TouchHandler((byte) 0);
            super.adType = 1;
            super.token = AdSdk.generateToken();
            super.sdkReady = super.adSdk.isSdkReady();
            // Preloading starts here with adBreak null and time 0, since nothing sets those
            // fields.
            this.requestAd(requestInfo, this.adBreak, this.adBreakTime);
            Logger.log(super.tag, this + "Native Ad init");
            return;
        }
        Logger.log(super.tag, this + "init context is null");
    }

    /**
     * Collects the view and all its descendants, stopping below media views, and passes them to
     * registerViews. Earlier registration is cleared first unless a custom event native ad is
     * loaded.
     */
    public final void registerView(View view) {
        Logger.log(super.tag, this + "registerViewForInteraction");
        NativeAdapter nativeAdapter = null;

        CustomEventAdapter customEventAdapter = this.adModel == null ? null : this.adModel.customEvent;
        if (customEventAdapter != null && customEventAdapter instanceof NativeAdapter) {
         	nativeAdapter = (NativeAdapter) customEventAdapter;
        }
        
        // This check runs before the null test on view, so even a call with a null view clears the
        // previous registration when no custom event native ad is present.
        if ((nativeAdapter != null? ((NativeAdapter) nativeAdapter).baseNativeAd : null) == null) {
        	this.unregisterView();
        }
        
        if (view == null || this.adModel == null) {
            Logger.log(super.tag, this + "registerViewForInteraction but view == null or data == null");
            return;
        }

        ArrayList<View> viewList = new ArrayList<View>();
        // For example a layout holding a TextView and a MediaView yields three views: the layout,
        // the TextView and the MediaView, but none of the MediaView's children.
        this.collectViews(viewList, view);
        
        this.registerViews(view, viewList);
    }
    
    /**
     * With a custom event native ad loaded, each View in the list is registered with that ad and
     * container is ignored; otherwise the container is kept weakly and each View gets the shared
     * TouchHandler. Non-View entries are skipped on both paths.
     */
    public final void registerViews(View container, List views) {
        Logger.log(super.tag, this + "registerViewForInteraction");
        NativeAdapter nativeAdapter = null;
        CustomEventAdapter customEventAdapter = this.adModel == null ? null : this.adModel.customEvent;
        if (customEventAdapter != null && customEventAdapter instanceof NativeAdapter) {
         	nativeAdapter = (NativeAdapter) customEventAdapter;
        }

        CEBaseNativeAd baseNativeAd = nativeAdapter != null ? ((NativeAdapter) nativeAdapter).baseNativeAd : null;
        
        if (baseNativeAd != null) {
            // An empty list returns before the custom ad's previous registration is undone, so
            // that registration stays in place.
            if (views == null || views.size() == 0) {
                Logger.log(super.tag, this + "CustomEventAdapter registerViewForInteraction but data = null || List size = 0");
                return;
            }

            // Undone first so that only the views in the new list end up registered.
            baseNativeAd.unRegisterViewForInteraction();
            Iterator iterator = views.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof View) {
                	baseNativeAd.registerViewForInteraction((View) obj);
                }
            }
        } else {
            // Runs before input is checked, so even a rejected call clears listeners from the
            // previously stored container's tree.
            this.unregisterView();

            if (container == null || this.adModel == null || views == null || views.size() == 0) {
                Logger.log(super.tag, this + "registerViewForInteraction but view == null or data == null || List size== 0");
                return;
            }

            // unregisterView later walks this container's tree, not the list, so listed views
            // outside that tree keep their listeners after it.
            super.viewRef = new WeakReference<View>(container);

            Iterator iterator = views.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof View) {
                    View view = (View) obj;
                    view.setOnClickListener(this.clickHandler);
                    view.setOnTouchListener(this.clickHandler);
                }
            }
        }
    }
    
    // Media views keep their own children and are not walked into.
    private void collectViews(List<View> viewList, View v) {
        // Depth-first with each parent before its children; recursion depth equals the depth of
        // the view tree.
        viewList.add(v);

        if (v instanceof ViewGroup && !(v instanceof NativeAd.MediaView)) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                this.collectViews(viewList, viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Does nothing when no container is stored or it has been garbage collected; the custom event
     * path stores none, so its registrations are untouched here.
     */
    public final void unregisterView() {
        Logger.log(super.tag, this + "unregisterView");

        if (super.viewRef != null && super.viewRef.get() != null) {
            this.clearViewListeners(super.viewRef.get());
            super.viewRef = null;
        }
    }
    
    /**
     * Walks the same views collectViews would gather under this root, clearing both listeners on
     * each and leaving media view children alone.
     */
    private void clearViewListeners(View view) {
        view.setOnClickListener(null);
        view.setOnTouchListener(null);

        if (view instanceof ViewGroup && !(view instanceof NativeAd.MediaView)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                this.clearViewListeners(viewGroup.getChildAt(i));
            }
        }
    }

    private void requestAd(RequestInfo requestInfo, CEAdBreak adBreak, long shownTime) {
        // Starts a preload only when a preloader exists and is not ready. The placement comes from
        // the argument, null when that is null, while the request info passed along is the stored
        // one.
        if (super.preloader != null && !super.preloader.ready) {
            String placement = null;
            if (requestInfo != null) {
                placement = requestInfo.getPlacement();
            }
            super.preloader.startPreload(placement, adBreak, shownTime, super.requestInfo);
        }
    }

    /**
     * Like setVideoAutoRepeat, this affects only cards that a media view builds after the call.
     */
    public final void setAutoControlVolume(boolean autoControlVolume) {
        Logger.log(super.tag, this + "setIsAutoControllVolume: %s", String.valueOf(autoControlVolume));
        this.autoControlVolume = autoControlVolume;
    }

    public final void setVideoAutoRepeat(boolean videoAutoRepeat) {
        Logger.log(super.tag, this + "setIsVideoAutoRepeat " + videoAutoRepeat);
        this.videoAutoRepeat = videoAutoRepeat;
    }

    // Text supplied by a custom event native ad, if one is loaded.
    private String getAssetText(String key) {
        // Only "title", "call_to_action" and "body" are recognised; any other key, or no custom
        // event native ad, gives null and the getters fall back to model assets.
        CustomEventAdapter customEventAdapter = this.adModel == null ? null : this.adModel.customEvent;

        NativeAdapter nativeAdapter = null;

        if (customEventAdapter != null && customEventAdapter instanceof NativeAdapter) {
        	nativeAdapter = (NativeAdapter) customEventAdapter;
        }

        CEBaseNativeAd baseNativeAd = nativeAdapter != null ? ((NativeAdapter) nativeAdapter).baseNativeAd : null;

        if (baseNativeAd != null) {
            switch (key) {
                case "title": {
                    return baseNativeAd.getAdTitle();
                }
                case "call_to_action": {
                    return baseNativeAd.getAdCallToAction();
                }
                case "body": {
                    return baseNativeAd.getAdBody();
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Wraps the app listener and stores the wrapper in eventListener; a null adListener throws at
     * getClass before anything is stored.
     */
    public final void setAdListener(__AdListener adListener) {
        Logger.log(super.tag, this + "setAdListener");

        // Video callbacks are only forwarded to listeners that declare them.
        Method[] methods = adListener.getClass().getMethods();
        // getMethods includes inherited public methods, so a listener that inherits onVideoStart
        // also enables video callbacks; once set, the flag is not cleared by a later call.
        for (Method method : methods) {
            if (method.getName().equals("onVideoStart")) {
                this.videoCallbacksEnabled = true;
                break;
            }
        }

        // Every method of the wrapper catches exceptions thrown by the app listener and logs them,
        // so app code cannot break the SDK callers.
        this.eventListener = new AdEventListener() {
            @Override
            public final void onError(AdError error) {
                try {
                    adListener.onError(error);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onAdLoaded() {
                try {
                    adListener.onAdLoaded();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onAdClicked() {
                try {
                    adListener.onAdClicked();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onAdImpression() {
                try {
                    adListener.onAdImpression();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onAdMute() {
                try {
                    adListener.onAdMute();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onAdUnmute() {
                try {
                    adListener.onAdUnmute();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onVideoStart() {
                if (!videoCallbacksEnabled) {
                    return;
                }
                try {
                    adListener.onVideoStart();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onVideoEnd() {
                if (!videoCallbacksEnabled) {
                    return;
                }
                try {
                    adListener.onVideoEnd();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public final void onVideoProgress(int percentage, int elapsed) {
                if (!videoCallbacksEnabled) {
                    return;
                }
                try {
                    adListener.onVideoProgress(percentage, elapsed);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };

        // If the ad already has a model, onAdLoaded fires right away, so a listener set after
        // loading still hears of it; one set before loading hears through notifyAdLoaded.
        if (this.adModel != null && this.eventListener != null) {
            this.eventListener.onAdLoaded();
        }
    }

    /**
     * Applies the new request, restarts preloading and loads again; any Throwable from these steps
     * is logged and not rethrown.
     */
    public final void reloadAd(RequestInfo requestInfo) {
        try {
            this.applyRequest(requestInfo, true);
            this.requestAd(requestInfo, this.adBreak, this.adBreakTime);
            long timeout = 60000L;
            // The timeout defaults to 60000 and is replaced by any non-negative value from the
            // request, e.g. 0 stays 0 while -1 or a null request keeps 60000.
            if (requestInfo != null && requestInfo.getTimeout() >= 0L) {
                timeout = requestInfo.getTimeout();
            }
            this.loadAd(timeout, true, -1L);
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }
    }

    /**
     * The custom event's title wins over the model's TITLE1 asset; null when there is no ad model
     * or neither source has one. The asset is assumed to be a TextAsset, otherwise the cast throws
     * ClassCastException.
     */
    public final String getTitle() {
        if (this.adModel == null) {
            return null;
        }

        String assetText = this.getAssetText("title");
        if (assetText != null) {
            return assetText;
        }

        AdAsset adAsset = this.adModel.getAsset(AssetType.TITLE1);
        if (adAsset != null) {
            return ((TextAsset) adAsset).text;
        }

        return null;
    }

    /**
     * Same lookup order as getTitle, with "body" and the DESC1 asset.
     */
    public final String getBody() {
        if (this.adModel == null) {
            return null;
        }

        String assetText = this.getAssetText("body");
        if (assetText != null) {
            return assetText;
        }

        AdAsset adAsset = this.adModel.getAsset(AssetType.DESC1);
        if (adAsset != null) {
            return ((TextAsset) adAsset).text;
        }

        return null;
    }

    /**
     * Same lookup order as getTitle, with "call_to_action" and the CALL_TO_ACTION asset.
     */
    public final String getCallToAction() {
        if (this.adModel == null) {
            return null;
        }

        String assetText = this.getAssetText("call_to_action");
        if (assetText != null) {
            return assetText;
        }

        AdAsset adAsset = this.adModel.getAsset(AssetType.CALL_TO_ACTION);
        if (adAsset != null) {
            return ((TextAsset) adAsset).text;
        }

        return null;
    }

    /**
     * A custom event icon is used only when it has a view; otherwise the ICON1 asset becomes an
     * image read from a file path under assetBase.
     */
    public final NativeAd.Image getIcon() {
        if (this.adModel == null) {
            return null;
        }

        CustomEventAdapter customEventAdapter = this.adModel.customEvent;
        if (customEventAdapter instanceof NativeAdapter) {
        	CEBaseNativeAd baseNativeAd = ((NativeAdapter) customEventAdapter).baseNativeAd;
            CEImage ceImage = baseNativeAd != null ? baseNativeAd.getAdIcon() : null;
            if (ceImage != null && ceImage.getView() != null) {
                return new NativeAd.Image(ceImage.getView(), ceImage.getWidth(), ceImage.getHeight());
            }
        }

        AdAsset adAsset = this.adModel.getAsset(AssetType.ICON1);
        if (adAsset != null) {
            ImageAsset imageAsset = (ImageAsset) adAsset;
            // The path is plain concatenation, e.g. assetBase "root/" and fileName "icon.png" give
            // "root/icon.png"; no separator is inserted.
            return new NativeAd.Image(super.assetBase + imageAsset.fileName, imageAsset.width, imageAsset.height);
        }

        return null;
    }
    
    /**
     * Native ads always report that they can render.
     */
    @Override
    protected final boolean canRender() {
        return true;
    }

    /**
     * Forwards a completed load to the wrapper when one exists; a load before setAdListener is
     * covered by the check at the end of setAdListener.
     */
    @Override
    protected final void notifyAdLoaded() {
        if (this.eventListener != null) {
            this.eventListener.onAdLoaded();
        }
    }

    /**
     * Errors are dropped when no listener is set; unlike a load, they are not replayed to a
     * listener set later.
     */
    @Override
    protected final void onError(AdError adError) {
        if (this.eventListener != null) {
            this.eventListener.onError(adError);
        }
    }

    /**
     * Stored on the base class; media views set it to the card's content size after each bind and
     * resize.
     */
    public final void setVisibleRect(Rect visibleRect) {
        super.visibleRect = visibleRect;
    }

    public final Rect getVisibleRect() {
        return super.visibleRect;
    }

    /**
     * Returns the wrapper, not the app's own listener, and null before setAdListener.
     */
    @Override
    protected final Object getListener() {
        return this.eventListener;
    }
}
