/*
 * Abstract base for ad loading controllers. It binds a placement's request info to the shared
 * AdSdk instance and an AdPreloader, loads an ad, and reports request results and tracking events
 * back through AdSdk. A load runs loadAd, then checkState, then performLoad. When the SDK is not
 * yet initialized, loadAd instead schedules timeoutRunnable, which retries until initialization or
 * until the timeout runs out. performLoad loads synchronously when the timeout is 0 (UI thread
 * only) and asynchronously through the preloader otherwise. Subclasses supply canRender,
 * getListener, onError and notifyAdLoaded, which this code calls when a load succeeds or fails.
 * Pending callbacks read the shared fields done, destroyed, cacheKey and token, and loadAd resets
 * done, token and the per-request counters at the start of each request.
 */
package com.elderix.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.config.AdBreakResolver.ActionListener;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.contract.AdLoadListener;
import com.elderix.sdk.contract.Task2;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.controller.TriggerThrottle.TriggerRequest;
import com.elderix.sdk.controller.AdServer.RequestStatus;
import com.elderix.sdk.layout.AdPreloader;
import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.PlacementInfo;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;
import com.elderix.sdk.ad.render.BaseAdView;
import com.torrobex.sdk.AdError;
import com.torrobex.sdk.CEAdBreak;
import com.torrobex.sdk.InternalRequestInfo;
import com.torrobex.sdk.RequestInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class AdController {
   protected String tag = "";
   protected Context context = null;
   protected AdSdk adSdk = null;
   protected AdModel adModel = null;
   protected String placement = null;
   protected String placementKey = null;
   /**
    * Replaced by a fresh AdSdk.generateToken() on each loadAd, and by the token passed to each
    * report method. It is sent with every reportEvent and trackEvent call.
    */
   protected String token = null;
   protected String groupName = null;
   /**
    * Defaults to 1 in the constructor. It is part of cacheKey, is sent as the ad type in
    * reportEvent, and is also sent as impressionCount in tracking requests.
    */
   protected int adType;
   protected Rect visibleRect;
   /**
    * Events already tracked for the current ad. trackWith uses it to flag the first occurrence of
    * each event, and loadAd clears it when it discards the previous view, so the next ad's events
    * count as first-time again.
    */
   protected Set<TrackingEvent> reportedEvents;
   protected WeakReference<View> viewRef;
   protected String adKeyPrefix;
   /**
    * The rendered view. loadAd hides and destroys it before a new request. trackWith reads its
    * measurements and falls back to -1 when it is null.
    */
   protected BaseAdView adView;
   /**
    * Device id from the ad engine, or a fixed fallback string when no engine exists. It is passed
    * to every reportEvent call made by this class.
    */
   protected String engineToken;
   /**
    * Per-placement counter taken from the engine on each load, or 1 without an engine. It is -1
    * until the first load.
    */
   protected int placementCode;
   /**
    * Index of the old view's content layout inside parentView, recorded by loadAd before that view
    * is destroyed. It is -1 when there was no view, no layout or no parent.
    */
   protected int childIndex;
   /**
    * Null after construction. loadAd calls removeCallbacks on it as soon as adSdk is set, so it
    * must be assigned before such a loadAd call.
    */
   protected Handler handler;
   /**
    * Load budget in milliseconds, clamped by loadAd to at least 0. A value of 0 selects the
    * synchronous path in performLoad, and it makes the load fail at once while the SDK is still
    * uninitialized.
    */
   protected long timeoutMs;
   /**
    * elapsedRealtime captured at the start of loadAd. It is the base for the timeout check and is
    * passed as the start time to every reportEvent call.
    */
   protected long startTimeMs;
   /**
    * Wall-clock time of the request, either newly stamped or reused from the caller. It is -1
    * before the first load and is also sent as cooldownMillis in tracking requests.
    */
   protected long requestTime;
   protected InternalRequestInfo requestInfo;
   protected AdPreloader preloader;
   protected ViewGroup parentView;
   /**
    * The preloader engine's count plus 1 when the preloader is ready, otherwise 1. It is set on
    * every load.
    */
   protected int preloadIndex;
   /**
    * adBreakType, adBreakValue and cuePointType are copied from the preloader's ad break on each
    * load. Each is -1 when there is no ad break or no cue point.
    */
   protected int adBreakType;
   protected long adBreakValue;
   protected int cuePointType;
   /**
    * True once the current request has ended, whether it succeeded or failed. While it is false,
    * an async request keyed by cacheKey is still outstanding, and performLoad and destroy then
    * cancel that key.
    */
   protected boolean done;
   /**
    * Set only by destroy. checkState refuses to start a load after it is set, and the async
    * onAdLoaded callback discards its model.
    */
   protected boolean destroyed;
   protected boolean released;
   protected boolean testMode;
   /**
    * Starts true. canShow returns false whenever it is false.
    */
   protected boolean available;
   protected boolean sdkReady;
   protected String assetBase;
   /**
    * Incremented on every loadAd call, including calls that fail immediately. It appears only in
    * toString.
    */
   protected int loadCount;
   protected int pid;
   /**
    * Key of the last preloader request, built as adKeyPrefix, placement and adType joined by
    * underscores. For example, an empty prefix, placement "home" and type 1 give "_home_1".
    */
   private String cacheKey;
   // Polls every 100 ms until the SDK is initialized or the load timeout expires.
   protected Runnable timeoutRunnable = new Runnable() {
      @Override
      public final void run() {
         try {
            if (!AdController.this.adSdk.initialized) {
               long elapsed = SystemClock.elapsedRealtime() - AdController.this.startTimeMs;
               if (elapsed < AdController.this.timeoutMs) {
                  long remaining = AdController.this.timeoutMs - elapsed;
                  long delay;
                  // The delay is the smaller of 100 ms and the time left, so the last retry lands
                  // on the deadline. For example, with timeoutMs 250 and 180 ms elapsed, 70 ms is
                  // posted instead of 100.
                  if (100L > remaining) {
                     delay = remaining;
                  } else {
                     delay = 100L;
                  }

                  AdController.this.handler.postDelayed(AdController.this.timeoutRunnable, delay);
               } else {
                  // The deadline has passed and the SDK is still uninitialized, so the request is
                  // marked finished and reported to the subclass as error 104.
                  AdController.this.done = true;
                  Logger.debug(AdController.this.tag, AdController.this + "loadAd timeout: %s", new Object[]{String.valueOf(AdController.this.timeoutMs)});
                  AdController.this.onError(AdController.buildError(AdController.this.placement, 104, AdController.this.testMode));
               }
            } else if (AdController.this.checkState()) {
               // Once the SDK is initialized, the same guards as in loadAd run before the load
               // starts. If a guard fails, no further poll is posted.
               AdController.this.performLoad();
            }
         } catch (Exception e) {
            // Exceptions are logged and swallowed. After one, no further retry is posted.
            Logger.error(e);
         }

      }
   };

   /**
    * Called after a successful load has set adModel. True means the subclass built its view; false
    * leads to event 15 and error 102.
    */
   protected abstract boolean canRender();

   /**
    * A null listener makes checkState end the load with event 14, and in that case onError is not
    * called.
    */
   protected abstract Object getListener();

   /**
    * Receives every failure, whether built by buildError, by buildPreloadError or directly. It
    * runs either on the loading thread or through the handler.
    */
   protected abstract void onError(AdError error);

   /**
    * Called only after canRender has returned true and event 1 has been reported.
    */
   protected abstract void notifyAdLoaded();

   /**
    * Every field is reset to its default first. A null context leaves adSdk and preloader null,
    * which makes each later loadAd fail with error 110. allowSkip sets the preloader's skip flag,
    * and getActionsJson needs that flag to include the placement's actions.
    */
   public AdController(Context context, boolean allowSkip, RequestInfo info) {
      this.tag = "";
      this.context = null;
      this.adSdk = null;
      this.adModel = null;
      this.placement = null;
      this.placementKey = null;
      this.token = null;
      this.groupName = null;
      this.adType = 1;
      this.visibleRect = new Rect();
      this.reportedEvents = new HashSet();
      this.viewRef = null;
      this.adKeyPrefix = "";
      this.adView = null;
      this.engineToken = null;
      this.placementCode = -1;
      this.childIndex = -1;
      this.handler = null;
      this.timeoutMs = 0L;
      this.startTimeMs = 0L;
      this.requestTime = -1L;
      this.requestInfo = null;
      this.preloader = null;
      this.parentView = null;
      this.done = false;
      this.destroyed = false;
      this.released = false;
      this.testMode = false;
      this.available = true;
      this.loadCount = 0;
      this.pid = android.os.Process.myPid();
      this.cacheKey = null;
      if (context != null) {
         this.context = context;
         this.preloader = new AdPreloader(this.context, SdkConfig.developEnabled);
         if (allowSkip) {
            this.preloader.allowSkip = true;
         }

         this.adSdk = AdSdk.getInstance(this.context);
      }

      // force is false here, so without a RequestInfo no InternalRequestInfo is built.
      this.applyRequest(info, false);
   }

   /**
    * Takes the placement from info and rebuilds requestInfo. With info null and force true,
    * requestInfo is rebuilt for the current placement around a null RequestInfo. With info null
    * and force false, nothing changes. A changed placement only triggers a warning and still
    * replaces the old one, and a null placement becomes an empty string.
    */
   final void applyRequest(RequestInfo info, boolean force) {
      boolean createRequestInfo;
      if (info == null && !force) {
         createRequestInfo = false;
      } else {
         createRequestInfo = true;
      }

      if (info != null) {
         String previous = this.placement;
         if (previous != null && !previous.equals(info.getPlacement())) {
            Logger.warn("Request info's placement is different previous placement. Current: " + info.getPlacement() + " Previous: " + this.placement, new Object[0]);
         }

         if (info.getPlacement() != null) {
            this.placement = info.getPlacement();
         } else {
            this.placement = "";
         }

         // placementKey is overwritten only when the SDK knows the placement, so it can keep the
         // key of an earlier placement.
         PlacementInfo placementInfo = this.adSdk != null ? this.adSdk.getPlacementInfo(this.placement) : null;
         if (placementInfo != null) {
            this.placementKey = placementInfo.key;
         }

         if (this.adSdk != null) {
            this.adSdk.setActivePlacement(this.placement);
         }
      }

      if (createRequestInfo && this.adSdk != null) {
         this.requestInfo = new InternalRequestInfo(this.placement, this.adSdk.getAudience(), info);
      }

   }

   /**
    * Starts one request: it resets per-request state, records ids and counters for reporting,
    * discards any shown view, then either loads now or waits for the SDK to initialize. A negative
    * timeout is treated as 0. isNewRequest true stamps a fresh requestTime and sends the app
    * request report; false reuses the given requestTime and sends no report.
    */
   protected final void loadAd(long timeout, final boolean isNewRequest, long requestTime) {
      this.done = false;
      ++this.loadCount;
      // Without an SDK instance nothing can load. The error code separates a null context (110)
      // from any other cause (102).
      if (this.adSdk == null) {
         this.done = true;
         if (this.context == null) {
            Logger.debug(this.tag, this + "context is null", new Object[0]);
            this.onError(new AdError(110, "context is null"));
         } else {
            Logger.debug(this.tag, this + "internal error", new Object[0]);
            this.onError(new AdError(102, "internal error"));
         }
         return;
      }

      // Removes any retry left over from an earlier loadAd, so only one timeoutRunnable chain runs
      // at a time.
      this.handler.removeCallbacks(this.timeoutRunnable);
      this.startTimeMs = SystemClock.elapsedRealtime();
      this.timeoutMs = timeout < 0L ? 0L : timeout;
      this.token = AdSdk.generateToken();
      AdSdk sdk = this.adSdk;
      if (sdk.adEngine == null) {
         this.engineToken = "0000000001";
      } else {
         this.engineToken = sdk.adEngine.getDeviceId();
      }

      sdk = this.adSdk;
      String currentPlacement = this.placement;
      if (sdk.adEngine == null) {
         this.placementCode = 1;
      } else {
         this.placementCode = sdk.adEngine.incrementCounter(currentPlacement);
      }

      this.requestTime = isNewRequest ? AdSdk.currentTimeMillis() : requestTime;
      AdPreloader currentPreloader = this.preloader;
      if (currentPreloader != null && currentPreloader.ready) {
         this.preloadIndex = currentPreloader.engine.count + 1;
      } else {
         this.preloadIndex = 1;
      }

      // The old layout's parent and its position in that parent are kept in parentView and
      // childIndex before the view is destroyed below.
      int index;
      if (this.adView == null) {
         index = -1;
      } else {
         RelativeLayout layout = (RelativeLayout)this.adView.getContentView();
         if (layout == null) {
            index = -1;
         } else {
            ViewGroup parent = (ViewGroup)layout.getParent();
            if (parent == null) {
               index = -1;
            } else {
               this.parentView = parent;
               index = parent.indexOfChild(layout);
            }
         }
      }

      this.childIndex = index;
      if (this.adView != null) {
         this.adView.hide();
         this.adView.destroy();
         this.adView = null;
         this.reportedEvents.clear();
      }

      CEAdBreak adBreak = null;
      currentPreloader = this.preloader;
      if (currentPreloader != null) {
         adBreak = currentPreloader.adBreak;
      }

      this.adBreakType = adBreak != null ? adBreak.getType() : -1;
      this.adBreakValue = adBreak != null ? adBreak.getValue() : -1L;
      this.cuePointType = adBreak != null && adBreak.getCuePoint() != null ? adBreak.getCuePoint().getType() : -1;
      Logger.debug(this.tag, this + "loadAd timeout: %s", new Object[]{String.valueOf(timeout)});
      // The SDK is already initialized, so the request report is sent and the load runs now, on
      // the caller's thread.
      if (this.adSdk.initialized) {
         this.reportRequest(isNewRequest);
         if (this.checkState()) {
            this.performLoad();
         }
      } else {
         // The SDK is not initialized, so the request report is queued as an SDK task instead of
         // being sent now.
         this.adSdk.postTask(new Task2() {
            @Override
            public final void execute() {
               AdController.this.reportRequest(isNewRequest);
            }
         });
         long delay = this.timeoutMs;
         // A timeout of 0 leaves no time to wait. The load fails at once with event 16 queued and
         // error 104.
         if (delay == 0L) {
            this.done = true;
            this.adSdk.postTask(new Task2() {
               @Override
               public final void execute() {
                  AdController.this.reportEvent(16, AdController.this.startTimeMs, AdController.this.placementCode, AdController.this.engineToken);
               }
            });
            this.onError(buildError(this.placement, 104, this.testMode));
            return;
         }

         // The first poll comes after at most 100 ms. For example, timeout 50 waits 50 ms and
         // timeout 3000 waits 100 ms; timeoutRunnable then keeps polling.
         if (100L <= delay) {
            delay = 100L;
         }

         Logger.debug(this.tag, this + "loadAd delay: %s", new Object[]{String.valueOf(delay)});
         this.handler.postDelayed(this.timeoutRunnable, delay);
      }

   }

   /**
    * Guards are checked in this order: SDK disabled (error 108), no listener (event 14, no
    * onError), destroyed (event 7, error 112), placement not allowed (event 3, error 103). The
    * first failing guard marks the request done and returns false.
    */
   private boolean checkState() {
      if (this.adSdk.isDisabled()) {
         this.done = true;
         Logger.debug(this.tag, this + "SDK hibernate", new Object[0]);
         this.onError(buildError(this.placement, 108, this.testMode));
         return false;
      } else if (this.getListener() == null) {
         this.done = true;
         this.reportEvent(14, this.startTimeMs, this.placementCode, this.engineToken);
         return false;
      } else if (this.destroyed) {
         this.done = true;
         Logger.debug(this.tag, this + "App destroyed", new Object[0]);
         this.reportEvent(7, this.startTimeMs, this.placementCode, this.engineToken);
         this.onError(buildError(this.placement, 112, this.testMode));
         return false;
      } else if (!this.adSdk.isPlacementAllowed(this.placement)) {
         this.done = true;
         Logger.debug(this.tag, this + "Request in guard time", new Object[0]);
         this.reportEvent(3, this.startTimeMs, this.placementCode, this.engineToken);
         this.onError(buildError(this.placement, 103, this.testMode));
         return false;
      } else {
         return true;
      }
   }

   private void performLoad() {
      String previousKey = this.cacheKey;
      // A previous request is cancelled only while it is still pending. The
      // key for the same placement and type never changes, so this stops an older async request
      // from answering the new one.
      if (previousKey != null && !this.done) {
         this.cancelKey(previousKey);
      }

      // Rebuilt on every call from the current prefix, placement and type, so it tracks any
      // placement change made through applyRequest.
      this.cacheKey = this.adKeyPrefix + "_" + this.placement + "_" + this.adType;
      long timeout = this.timeoutMs;
      // A timeout of 0 means a synchronous request that must run on the UI thread. Off the UI
      // thread, the load fails with error 110 and event 17 without touching the preloader.
      if (timeout == 0L) {
         if (!ThreadUtil.isMainThread()) {
            this.onError(new AdError(110, "Error: loadAd(0) MUST be called on the UI thread"));
            Logger.debug(this.tag, "Error: loadAd(0) MUST be called on the UI thread", new Object[0]);
            this.reportEvent(17, this.startTimeMs, this.placementCode, this.engineToken);
            return;
         }

         // When requestAd returns no model, status carries its failure code back. That code is
         // reported as-is and mapped through buildPreloadError with timeout 0.
         RequestStatus status = new RequestStatus();
         this.adModel = this.preloader.requestAd(this.cacheKey, this.adType, status, this.requestInfo);
         this.done = true;
         if (this.adModel != null) {
            if (this.canRender()) {
               Logger.debug(this.tag, this + "loadAd on ready", new Object[0]);
               this.reportEvent(1, this.startTimeMs, this.placementCode, this.engineToken);
               this.notifyAdLoaded();
            } else {
               Logger.debug(this.tag, this + "loadView fail", new Object[0]);
               this.reportEvent(15, this.startTimeMs, this.placementCode, this.engineToken);
               this.onError(buildError(this.placement, 102, this.testMode));
            }
         } else {
            Logger.debug(this.tag, this + "loadAd on failed , result: %d", new Object[]{Integer.valueOf(status.code)});
            this.reportEvent(status.code, this.startTimeMs, this.placementCode, this.engineToken);
            this.onError(buildPreloadError(this.placement, status.code, 0L, this.testMode));
         }

      } else {
         // The preloader answers through this listener. Both callbacks set done, so a later load
         // or destroy will not cancel a key that has already finished.
         this.preloader.requestAdAsync(this.cacheKey, timeout, this.adType, new AdLoadListener() {
            @Override
            public final void onAdLoaded(AdModel model) {
               Logger.debug(AdController.this.tag, AdController.this + "loadAd on ready", new Object[0]);
               AdController.this.done = true;
               // A destroy that happened while the request was waiting discards the model and
               // reports event 7 together with error 102.
               if (AdController.this.destroyed) {
                  Logger.debug(AdController.this.tag, AdController.this + " ad was be destoryed", new Object[0]);
                  AdController.this.adModel = null;
                  AdController.this.reportEvent(7, AdController.this.startTimeMs, AdController.this.placementCode, AdController.this.engineToken);
                  AdController.this.onError(AdController.buildError(AdController.this.placement, 102, AdController.this.testMode));
               } else {
                  AdController.this.adModel = model;
                  // Rendering is posted to the handler, so canRender and notifyAdLoaded run on the
                  // handler's thread rather than in the listener callback.
                  AdController.this.handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        try {
                           if (AdController.this.canRender()) {
                              AdController.this.reportEvent(1, AdController.this.startTimeMs, AdController.this.placementCode, AdController.this.engineToken);
                              AdController.this.notifyAdLoaded();
                           } else {
                              Logger.debug(AdController.this.tag, AdController.this + " load View failed", new Object[0]);
                              AdController.this.reportEvent(15, AdController.this.startTimeMs, AdController.this.placementCode, AdController.this.engineToken);
                              AdController.this.onError(AdController.buildError(AdController.this.placement, 102, AdController.this.testMode));
                           }
                        } catch (Exception e) {
                           Logger.error(e);
                        }

                     }
                  });
               }

            }

            @Override
            public final void onAdFailed(final int result) {
               // The failure is reported at once, while onError is posted to the handler. With a
               // null handler the error is not delivered to the subclass.
               AdController.this.done = true;
               AdController.this.reportEvent(result, AdController.this.startTimeMs, AdController.this.placementCode, AdController.this.engineToken);
               Logger.debug(AdController.this.tag, AdController.this + "loadAd on failed , result: %d", new Object[]{Integer.valueOf(result)});
               AdController.this.adModel = null;
               if (AdController.this.handler != null) {
                  AdController.this.handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        try {
                           // timeoutMs is read when this runs, so its value goes into the message
                           // text.
                           AdController.this.onError(AdController.buildPreloadError(AdController.this.placement, result, AdController.this.timeoutMs, AdController.this.testMode));
                        } catch (Exception e) {
                           Logger.error(e);
                        }

                     }
                  });
               }

            }
         }, this.requestInfo);
      }
   }

   /**
    * Only new requests produce an app request report. It carries the placement's action JSON and
    * the constant arguments -1 and 1.
    */
   private void reportRequest(boolean isNewRequest) {
      if (isNewRequest) {
         this.adSdk.sendAppRequest(this.requestTime, this.placement, this.getActionsJson(), -1L, 1, this.requestInfo);
      }
   }

   /**
    * Only the first call does any work; later calls just log. It cancels a pending async request
    * by its key, cancels the preloader and drops the context. adSdk stays set, so reportEvent can
    * still send after destroy.
    */
   public void destroy() {
      Logger.debug(this.tag, this + " call destroy", new Object[0]);
      if (!this.destroyed) {
         // Only an async load (timeout above 0) that has not finished still has a holder to
         // cancel.
         if (this.timeoutMs > 0L && !this.done) {
            this.cancelKey(this.cacheKey);
         }

         AdPreloader currentPreloader = this.preloader;
         if (currentPreloader != null) {
            currentPreloader.cancel();
         }

         this.context = null;
         this.destroyed = true;
      }
   }

   /**
    * Marks the controller released; subclasses drop their views first.
    */
   public void release() {
      this.released = true;
   }

   /**
    * A null key is ignored. Otherwise the ad manager drops the holder for this placement and key.
    */
   private void cancelKey(String key) {
      if (key != null) {
         this.adSdk.adManager.cancelHolder(this.placement, key);
      }

   }

   @Override
   public String toString() {
      // Builds the prefix used in this class's log lines. It calls getAdId and canShow, so
      // building the string also queries the model and the SDK.
      return "pid[" + this.pid + "]" + "tid[" + Thread.currentThread().getId() + "]" + "Key[" + this.adKeyPrefix + "]" + "Aid[" + this.getAdId() + "]" + "V[" + this.canShow() + "]" + "T[" + this.token + "]" + "F[" + this.done + "]" + "D[" + this.destroyed + "]" + "L[" + this.loadCount + "]" + "P[" + this.placement + "]" + "TM[" + this.testMode + "]" + "C[" + (this.context == null) + "]" + "R[" + this.released + "]" + "=> ";
   }

   /**
    * Local path of the cover image, formed by appending the asset's file name to the storage root.
    * Returns null without a model or a cover asset. The cast requires the COVER asset to be an
    * ImageAsset.
    */
   public final String getCoverUrl(Context context) {
      AdModel model = this.adModel;
      if (model == null) {
         return null;
      }

      AdAsset asset = model.getAsset(AssetType.COVER);
      if (asset == null) {
         return null;
      }

      String fileName = ((ImageAsset)asset).fileName;
      return FileStorage.getInstance(context).rootDir + fileName;
   }

   /**
    * Maps a public error code to an AdError with a readable message. Codes without a case,
    * including 103, 105 and 106, become 103 No Fill. For example, placement "home", code 100 and
    * test mode give "Request Test AD(home), Network Error".
    */
   public static AdError buildError(String placement, int code, boolean testMode) {
      if (placement == null) {
         placement = "null";
      }

      String prefix;
      if (testMode) {
         prefix = "Test ";
      } else {
         prefix = "";
      }

      String message;
      switch (code) {
         case 100:
            message = String.format("Request %sAD(%s), Network Error", prefix, placement);
            break;
         case 101:
            message = String.format("Request %sAD(%s), Server Error", prefix, placement);
            break;
         case 102:
            message = String.format("Request %sAD(%s), Internal Error", prefix, placement);
            break;
         case 104:
            message = String.format("Request %sAD(%s), SDK Init Not Ready Error", prefix, placement);
            break;
         case 107:
            message = String.format("Request %sAD(%s), Ad Not Serving Error", prefix, placement);
            break;
         case 108:
            message = String.format("Request %sAD(%s), SDK hibernate", prefix, placement);
            break;
         case 109:
            message = String.format("Request %sAD(%s), storage space not enough", prefix, placement);
            break;
         case 110:
            message = String.format("Request %sAD(%s), context is null", prefix, placement);
            break;
         case 111:
            message = String.format("Request %sAD(%s), AD render error", prefix, placement);
            break;
         case 112:
            message = String.format("Request %sAD(%s), APP canceled this request", prefix, placement);
            break;
         default:
            code = 103;
            message = String.format("Request %sAD(%s), No Fill Error", prefix, placement);
            break;
      }

      return new AdError(code, message);
   }

   /**
    * Translates a preloader result into a public code and a message that includes the timeout.
    * Results 4, 5 and 12 all become 104. Result 9 with timeout 3000 becomes 105 with "timeout for
    * 3000 milliseconds". Unlisted results fall back to 103 No Fill.
    */
   public static AdError buildPreloadError(String placement, int result, long timeout, boolean testMode) {
      if (placement == null) {
         placement = "null";
      }

      String prefix;
      if (testMode) {
         prefix = "Test ";
      } else {
         prefix = "";
      }

      int code;
      String message;
      switch (result) {
         case 4:
         case 5:
         case 12:
            code = 104;
            message = String.format("Request %sAD(%s)(%d), SDK Init Not Ready Error", prefix, placement, Long.valueOf(timeout));
            break;
         case 6:
            code = 106;
            message = String.format("Request %sAD(%s)(%d), invalid placement", prefix, placement, Long.valueOf(timeout));
            break;
         case 7:
            code = 112;
            message = String.format("Request %sAD(%s)(%d), APP canceled this request", prefix, placement, Long.valueOf(timeout));
            break;
         case 8:
            code = 108;
            message = String.format("Request %sAD(%s)(%d), SDK hibernate", prefix, placement, Long.valueOf(timeout));
            break;
         case 9:
            code = 105;
            message = String.format("Request %sAD(%s), timeout for %d milliseconds", prefix, placement, Long.valueOf(timeout));
            break;
         case 10:
            code = 100;
            message = String.format("Request %sAD(%s)(%d), Network Error", prefix, placement, Long.valueOf(timeout));
            break;
         case 11:
            code = 107;
            message = String.format("Request %sAD(%s)(%d), Ad Not Serving Error", prefix, placement, Long.valueOf(timeout));
            break;
         case 13:
            code = 109;
            message = String.format("Request %sAD(%s)(%d), storage space not enough", prefix, placement, Long.valueOf(timeout));
            break;
         case 15:
            code = 102;
            message = String.format("Request %sAD(%s)(%d), internal error", prefix, placement, Long.valueOf(timeout));
            break;
         default:
            code = 103;
            message = String.format("Request %sAD(%s)(%d), No Fill Error", prefix, placement, Long.valueOf(timeout));
            break;
      }

      return new AdError(code, message);
   }

   /**
    * Needs a loaded model and the available flag to be true; the SDK then decides for this
    * placement and ad key.
    */
   public final boolean canShow() {
      AdModel model = this.adModel;
      boolean result;
      if (model != null && this.available) {
         result = this.adSdk.canLoad(this.placement, model.adKey);
      } else {
         result = false;
      }

      return result;
   }

   public final String getAdKey() {
      AdModel model = this.adModel;
      return model == null ? null : model.adKey;
   }

   public final String getPlacement() {
      return this.placement;
   }

   public final String getToken() {
      return this.token;
   }

   public final int getAdType() {
      return this.adType;
   }

   public final long getRequestTime() {
      return this.requestTime;
   }

   public final int getPreloadIndex() {
      return this.preloadIndex;
   }

   public final int getAdBreakType() {
      return this.adBreakType;
   }

   public final long getAdBreakValue() {
      return this.adBreakValue;
   }

   /**
    * Returns -1 when no view exists.
    */
   public final long getViewableSince() {
      BaseAdView view = this.adView;
      if (view != null) {
         return view.viewableSince;
      }

      return -1L;
   }

   /**
    * Writes the value to both the view and its ad manager, when present, so the two stay equal.
    * Without a view the call does nothing.
    */
   public final void setViewableSince(long viewableSince) {
      BaseAdView view = this.adView;
      if (view != null) {
         view.viewableSince = viewableSince;
         if (view.adManager != null) {
            view.adManager.viewStart = viewableSince;
         }
      }

   }

   public final int getCuePointType() {
      return this.cuePointType;
   }

   public final long getViewableUntil() {
      BaseAdView view = this.adView;
      if (view != null) {
         return view.viewableUntil;
      }

      return -1L;
   }

   /**
    * Same pattern as setViewableSince, but for the end time.
    */
   public final void setViewableUntil(long viewableUntil) {
      BaseAdView view = this.adView;
      if (view != null) {
         view.viewableUntil = viewableUntil;
         if (view.adManager != null) {
            view.adManager.viewEnd = viewableUntil;
         }
      }

   }

   /**
    * Returns 0 when there is no model or no context, which includes any time after destroy has
    * cleared the context.
    */
   public final long getTotalFileSize() {
      AdModel model = this.adModel;
      if (model == null) {
         Logger.debug("I2WAPI", "getTotalFileSize data is null", new Object[0]);
         return 0L;
      } else {
         Context currentContext = this.context;
         if (currentContext == null) {
            Logger.debug("I2WAPI", "getTotalFileSize context is null", new Object[0]);
            return 0L;
         } else {
            return model.getTotalFileSize(currentContext);
         }
      }
   }

   /**
    * A custom-event adapter decides when one is present. Otherwise a video format counts as muted
    * and any other format as not muted; without a model the result is false.
    */
   public final boolean isMuted() {
      AdModel model = this.adModel;
      if (model == null) {
         return false;
      } else {
         CustomEventAdapter adapter = model.customEvent;
         if (adapter != null) {
            return adapter.muted;
         } else {
            return AdFormat.isVideo(this.adModel.getFormat());
         }
      }
   }

   /**
    * Returns 0 when no model is loaded.
    */
   public final int getAdId() {
      AdModel model = this.adModel;
      return model != null ? model.getAdId() : 0;
   }

   public final String getCampaignId() {
      AdModel model = this.adModel;
      return model != null ? model.campaignId : null;
   }

   public final int getPlace() {
      return this.placementCode;
   }

   public final boolean hasVideoContent() {
      AdModel model = this.adModel;
      return model != null && AdFormat.isVideo(model.getFormat());
   }

   /**
    * URL of the CLICK trigger for target "*", or null when there is no model or no such trigger.
    */
   public final String getClickUrl() {
      AdModel model = this.adModel;
      if (model != null) {
         TriggerResponse response = model.getTriggerResponse("*", TrackingEvent.CLICK);
         return response != null ? response.getUrl() : null;
      } else {
         return null;
      }
   }

   /**
    * True when there is no preloader; otherwise the preloader decides.
    */
   public final boolean isReady() {
      AdPreloader currentPreloader = this.preloader;
      return currentPreloader != null ? currentPreloader.isReady() : true;
   }

   /**
    * Sends one request result with the current token, placement, type, preload index, ad break
    * data and request info. Nothing is sent when there is no SDK. This class passes preloader
    * results here as well as its own codes, with 1 marking a successful load.
    */
   protected final void reportEvent(int result, long startTime, int placementCode, String engineToken) {
      AdSdk sdk = this.adSdk;
      if (sdk != null) {
         sdk.sendAdRequest(this.token, this.placement, this.adType, result, startTime, placementCode, engineToken, this.requestTime, this.preloadIndex, this.adBreakType, this.adBreakValue, this.requestInfo);
      }
   }

   /**
    * Each report method stores the token first, so trackWith sends it with the request. The result
    * is whether the event was enabled.
    */
   protected final boolean reportImpression(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.IMPRESSION);
   }

   protected final boolean reportViewable(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.VIEWABLE_IMPRESSION);
   }

   protected final boolean reportCustomImpression(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.CUSTOM_EVENT_IMPRESSION);
   }

   /**
    * Sends CLICK_TRACKING and then CLICK. Only the CLICK result is returned.
    */
   protected final boolean reportClick(String token) {
      this.token = token;
      this.track("*", TrackingEvent.CLICK_TRACKING);
      return this.track("*", TrackingEvent.CLICK);
   }

   protected final boolean reportMute(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.MUTE);
   }

   protected final boolean reportUnmute(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.UNMUTE);
   }

   protected final boolean reportReplay(String token) {
      this.token = token;
      return this.track("*", TrackingEvent.REPLAY);
   }

   /**
    * Leaves the token unchanged and passes the list along as includedIds.
    */
   protected final boolean reportProgress(List<String> progress) {
      return this.trackWith("*", TrackingEvent.PROGRESS, progress, (String)null);
   }

   protected final void reportAttached() {
      this.track("*", TrackingEvent.VIEW_ATTACHED);
   }

   /**
    * Leaves the token unchanged and passes the message along as actionName.
    */
   protected final boolean reportError(String message) {
      return this.trackWith("*", TrackingEvent.AD_ERROR, (List<String>)null, message);
   }

   /**
    * Returns the placement config's actions as JSON, but only when the preloader allows skipping.
    * Otherwise, or when there is no config or no actions, it returns the literal "[]".
    */
   private String getActionsJson() {
      AdPreloader currentPreloader = this.preloader;
      ActionListener config;
      if (currentPreloader != null && this.adSdk != null && currentPreloader.allowSkip) {
         config = this.adSdk.getPlacementConfig(this.placement);
      } else {
         config = null;
      }

      return config != null && config.actions != null ? config.actions.toJsonString() : "[]";
   }

   /**
    * Returns the model's extra JSON only when the model sets hasExtra, and null otherwise. The
    * result is logged either way.
    */
   public final JSONObject getExtra() {
      AdModel model = this.adModel;
      JSONObject extra;
      if (model != null && model.hasExtra) {
         extra = model.extra;
      } else {
         extra = null;
      }

      String text;
      if (extra != null) {
         text = extra.toString();
      } else {
         text = "null";
      }

      StringBuilder message = new StringBuilder("getExtra : ");
      message.append(text);
      Logger.debug("I2WAPI", message.toString(), new Object[0]);
      return extra;
   }

   private boolean track(String target, TrackingEvent event) {
      return this.trackWith(target, event, (List<String>)null, (String)null);
   }

   /**
    * Builds one TriggerRequest for the target and event from the model, the view's measurements
    * and this request's ids, passes it to AdSdk.trackEvent, and returns isEnabled. The first call
    * for each event since the last view reset sets isInterstitial and is always enabled.
    */
   private boolean trackWith(String target, TrackingEvent event, List<String> progress, String errorMessage) {
      boolean firstTime = !this.reportedEvents.contains(event);
      if (firstTime) {
         this.reportedEvents.add(event);
      }

      TriggerRequest request = new TriggerRequest();
      AdModel model = this.adModel;
      request.adFormatInfo = model;
      request.impressionCount = this.adType;
      request.placementId = this.placement;
      request.adUnitId = target;
      request.sessionId = this.token;
      request.isInterstitial = firstTime;
      // Repeated events are only enabled when the ad allows them.
      request.isEnabled = firstTime || model.allowsRepeat(event);
      request.formatType = event;
      request.includedIds = progress;
      BaseAdView view = this.adView;
      // maxPerSession takes the view's custom height for COMPLETE and its custom width for any
      // other event. maxPerDay always takes the height. Both are -1 without a view.
      if (view == null) {
         request.maxPerSession = -1;
      } else if (event == TrackingEvent.COMPLETE) {
         request.maxPerSession = view.getCustomHeight();
      } else {
         request.maxPerSession = view.getCustomWidth();
      }

      request.maxPerDay = view != null ? view.getCustomHeight() : -1;
      request.lastTriggeredTime = this.adModel.getLastDisplayTime();
      request.extras = view != null ? view.pollPendingMessage(target + event) : null;
      request.actionName = errorMessage;
      request.cooldownMillis = this.requestTime;
      request.priority = view != null ? view.volumeLevel : -1;
      request.rank = view != null ? view.startPosition : -1;
      request.expiryTime = view != null ? view.viewDuration : -1L;
      request.startTime = view != null ? view.viewableSince : -1L;
      request.limit = view != null ? view.endPosition : -1;
      request.endTime = view != null ? view.viewableUntil : -1L;
      request.requestInfo = this.requestInfo;
      // trackEvent is called even when isEnabled is false, so disabled events still reach the SDK
      // carrying that flag.
      this.adSdk.trackEvent(this.token, request);
      return request.isEnabled;
   }

   /**
    * Package-level entry point that tracks any event for target "*" without changing the token.
    */
   final boolean report(TrackingEvent event) {
      return this.track("*", event);
   }
}
