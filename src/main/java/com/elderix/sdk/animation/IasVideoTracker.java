/*
 * Reports video ad playback to AVID measurement sessions as a player callback of
 * ImpressionTracker. create returns an instance only when the AVID session class loads on API 21
 * or higher and at least one configured script URL survives random sampling. setSoundEnabled opens
 * the session on the main thread once setAdView has supplied a view, injecting the macro-expanded
 * scripts and registering any friendly obstructions already added. Playback callbacks then pass
 * through dispatchEvent to recordEvent, and volume callbacks pass through updateVolume.
 * firedEvents is the shared de-duplication state: after COMPLETE or STOPPED no further events are
 * recorded, and onEnd, onStopped or release end the session.
 */
package com.elderix.sdk.animation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.elderix.sdk.config.Environment2;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.triggerresponse.ResponseConfig;
import com.elderix.sdk.triggerresponse.TrackingMacroProcessor;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.util.ThreadUtil;
import com.integralads.avid.library.torrobex.session.AvidAdSessionManager;
import com.integralads.avid.library.torrobex.session.AvidManagedVideoAdSession;
import com.integralads.avid.library.torrobex.session.ExternalAvidAdSessionContext;
import com.integralads.avid.library.torrobex.video.AvidVideoPlaybackListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IasVideoTracker implements ImpressionTracker.TrackerCallback {
   /**
    * Cached result of isSupported: -1 means not yet checked, 0 unsupported, 1 supported; being
    * static, later calls and other instances skip the class lookup.
    */
   private static int supportState = -1;
   private Context context;
   private Activity activity;
   private AdModel adModel;
   private Handler handler;
   /**
    * Script URLs kept by the sampling in create; each one is macro-expanded and injected when a
    * session opens.
    */
   private ArrayList<String> urls;
   private View adView;
   private String placement;
   /**
    * Names of the events recorded in the current session; cleared when a session opens and read by
    * recordEvent, updateVolume and isReady.
    */
   private HashSet<String> firedEvents;
   private ArrayList<View> friendlyObstructions;
   private ExternalAvidAdSessionContext sessionContext;
   private ImpressionTracker.ContentType adType;
   private CoreSession dataManager;
   private AvidManagedVideoAdSession adSession;
   private AvidVideoPlaybackListener playbackListener;
   /**
    * Quartile thresholds in the same units as onProgress positions; until setDuration runs they
    * are 0, so any positive position passes all three.
    */
   private int firstQuartile;
   private int midpoint;
   private int thirdQuartile;
   private boolean sessionActive;
   private boolean muted;
   /**
    * -1 cannot equal a real volume, so the first volume after construction or endSession always
    * counts as a change in updateVolume.
    */
   private double volume;
   private boolean skippable;

   /**
    * Caches its answer in supportState, so the SDK check, the class lookup and the logging happen
    * only while the value is -1.
    */
   public static boolean isSupported() {
      if(supportState == -1) {
         if(Build.VERSION.SDK_INT < 21) {
            supportState = 0;
         } else {
            try {
               // Loading the class by name detects whether the AVID library is on the classpath; a
               // missing library gives 0 instead of a failure later when a session type is used.
               Class.forName("com.integralads.avid.library.torrobex.session.ExternalAvidAdSessionContext");
               supportState = 1;
            } catch (ClassNotFoundException e) {
               supportState = 0;
            }
         }

         Logger.log("IAS is supported: " + (supportState == 1), new Object[0]);
         Logger.logWithTag("IAS", "IAS is supported: " + (supportState == 1), new Object[0]);
      }

      return supportState == 1;
   }

   public static IasVideoTracker create(Context context, Handler handler, AdModel adModel, ImpressionTracker.ContentType adType) {
      if(!isSupported()) {
         return null;
      } else if(context != null && handler != null && adModel != null && adType != null) {
         JSONArray array = null;
         if(adModel.getTrackingConfig() != null) {
            array = adModel.getTrackingConfig().optJSONArray("ias");
         }

         if(array == null) {
            return null;
         } else {
            ArrayList<String> urls = new ArrayList<>();
            int length = array.length();

            // Each script URL is kept with the probability given by its ratio.
            for(int i = 0; i < length; ++i) {
               JSONObject object = array.optJSONObject(i);
               if(object != null) {
                  String url = object.optString("url", "");
                  if(!url.isEmpty()) {
                     double ratio = object.optDouble("ratio", 0.0D);
                     // nextDouble is in [0, 1), so a missing or 0 ratio never keeps the URL, a
                     // ratio of 1 or more always keeps it, and 0.25 keeps it in about one of four
                     // creations.
                     if(new Random().nextDouble() < ratio) {
                        urls.add(url);
                     }
                  }
               }
            }

            // With every URL dropped there is nothing to inject, so no tracker is returned and
            // callers must handle null.
            return urls.isEmpty()?null:new IasVideoTracker(context, handler, adModel, adType, urls);
         }
      } else {
         return null;
      }
   }

   private IasVideoTracker(Context context, Handler handler, AdModel adModel, ImpressionTracker.ContentType adType, ArrayList<String> urls) {
      this.adView = null;
      this.placement = null;
      this.firstQuartile = 0;
      this.midpoint = 0;
      this.thirdQuartile = 0;
      this.volume = -1.0D;
      this.muted = true;
      this.sessionActive = false;
      this.skippable = false;
      this.adSession = null;
      this.playbackListener = null;
      this.context = context;
      // The cast requires the context to be an Activity; any other Context throws
      // ClassCastException here.
      this.activity = (Activity)context;
      this.adModel = adModel;
      this.handler = handler;
      this.adType = adType;
      this.urls = urls;
      // Supplies the macro table that initSession uses to expand the script URLs.
      this.dataManager = AdSdk.getInstance(this.context).sdkConfig;
      this.skippable = adModel.isSkippable();
      this.firedEvents = new HashSet<>();
      this.friendlyObstructions = new ArrayList<>();
      this.sessionContext = new ExternalAvidAdSessionContext(String.valueOf(Environment2.versionCode), true);
   }

   /**
    * Runs recordEvent at once on the main thread and otherwise posts it to the handler, so session
    * state is only touched on the handler's thread.
    */
   private void dispatchEvent(final TrackingEvent event, final boolean repeatable) {
      if(ThreadUtil.isMainThread()) {
         this.recordEvent(event, repeatable);
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.recordEvent(event, repeatable);
            }
         });
      }

   }

   /**
    * Does nothing without an ad view or when a session already exists, so repeated calls from
    * setSoundEnabled open at most one session; only the VIDEO type creates one.
    */
   private void initSession() {
      try {
         if(this.adView != null && this.adSession == null) {
            switch(this.adType) {
            case VIDEO:
               this.adSession = AvidAdSessionManager.startAvidManagedVideoAdSession(this.context, this.sessionContext);
               this.playbackListener = this.adSession.getAvidVideoPlaybackListener();
               this.adSession.registerAdView(this.adView, this.activity);
               if(this.dataManager != null) {
                  try {
                     JSONObject adInfo = this.adModel.getMacroData();
                     String adId = "UNKNOWN";
                     if(adInfo != null) {
                        // Macro keys are stored in upper case, so this looks up "AD_ID"; a missing
                        // key yields "UNKNOWN".
                        adId = adInfo.optString("ad_id".toUpperCase(Locale.ROOT), "UNKNOWN");
                     }

                     String creativeId = String.valueOf(this.adModel.getCreativeId());
                     // A creative id of -1 or 0 from the model counts as absent, and the
                     // CREATIVE_ID value from the macro data is used instead.
                     if(creativeId.equals("-1") || creativeId.equals("0")) {
                        creativeId = "UNKNOWN";
                        if(adInfo != null) {
                           creativeId = adInfo.optString("creative_id".toUpperCase(Locale.ROOT), "UNKNOWN");
                        }
                     }

                     String campaignId = this.adModel.campaignId;
                     // Copying through toString means the puts below change only the copy and not
                     // the model's macro data.
                     JSONObject macroJson = adInfo == null?new JSONObject():new JSONObject(adInfo.toString());
                     macroJson.put("adid".toUpperCase(Locale.ROOT), this.adModel.getAdId());
                     macroJson.put("ad_id".toUpperCase(Locale.ROOT), StringUtils.isEmpty(adId)?"UNKNOWN":adId);
                     macroJson.put("placement".toUpperCase(Locale.ROOT), StringUtils.isEmpty(this.placement)?"UNKNOWN":this.placement);
                     macroJson.put("campaign_id".toUpperCase(Locale.ROOT), StringUtils.isEmpty(campaignId)?"UNKNOWN":campaignId);
                     macroJson.put("creative_id".toUpperCase(Locale.ROOT), StringUtils.isEmpty(creativeId)?"UNKNOWN":creativeId);
                     macroJson.put("provider_id".toUpperCase(Locale.ROOT), this.adModel.getProviderId());
                     macroJson.put("unit_id".toUpperCase(Locale.ROOT), this.adModel.getUnitId());
                     ResponseConfig macro = ResponseConfig.parse(macroJson.toString());

                     for(String url : this.urls) {
                        // Each URL is expanded with both the SDK macros and this ad's values
                        // before it is injected into the session.
                        String resolvedUrl = TrackingMacroProcessor.replaceMacros(url, this.dataManager.macros, macro);
                        this.adSession.injectJavaScriptResource(resolvedUrl);
                     }
                  } catch (JSONException e) {
                     Logger.logException(e);
                  }
               } else {
                  Logger.logError("[injectUrls] mDataManager is null");
               }
               break;
            default:
               break;
            }

            // Only obstructions added before the session opens are registered;
            // addFriendlyObstruction only appends to the list, so views added later are not
            // registered with this session.
            for(View view : this.friendlyObstructions) {
               if(this.adSession != null) {
                  this.adSession.registerFriendlyObstruction(view);
               }
            }

            // Clearing gives the new session a fresh event history; sessionActive stays false when
            // no session was created, such as for non-VIDEO types.
            this.firedEvents.clear();
            this.sessionActive = this.adSession != null;
         }

      } catch (Throwable e) {
         Logger.logException(e);
      }
   }

   private void recordEvent(TrackingEvent event, boolean repeatable) {
      // Records only while a session is active and before COMPLETE or STOPPED; non-repeatable
      // events fire once, so FIRST_QUARTILE sent on every onProgress is recorded once, while
      // PAUSE, RESUME and CLICK repeat.
      if(this.sessionActive && this.playbackListener != null && !this.firedEvents.contains(TrackingEvent.COMPLETE.toString()) && !this.firedEvents.contains(TrackingEvent.STOPPED.toString()) && (repeatable || !this.firedEvents.contains(event.toString()))) {
         try {
            // The event is marked before the listener call, so an exception thrown by the listener
            // still counts it as fired.
            this.firedEvents.add(event.toString());
            switch(event) {
            case LOADED:
               // LOADED also tells the deferred session listener that the ad is ready.
               this.adSession.getAvidDeferredAdSessionListener().recordReadyEvent();
               this.playbackListener.recordAdLoadedEvent();
               break;
            case START:
               this.playbackListener.recordAdStartedEvent();
               this.playbackListener.recordAdVideoStartEvent();
               // START reports three events, so the impression is counted when playback starts.
               this.playbackListener.recordAdImpressionEvent();
               break;
            case PAUSE:
               this.playbackListener.recordAdPausedEvent();
               break;
            case RESUME:
               this.playbackListener.recordAdPlayingEvent();
               break;
            case SKIP:
               this.playbackListener.recordAdSkippedEvent();
               break;
            case COMPLETE:
               this.playbackListener.recordAdCompleteEvent();
               // COMPLETE also reports stopped, so the session sees a stop whether playback
               // completes or is stopped.
               this.playbackListener.recordAdStoppedEvent();
               break;
            case STOPPED:
               this.playbackListener.recordAdStoppedEvent();
               break;
            case FIRST_QUARTILE:
               this.playbackListener.recordAdVideoFirstQuartileEvent();
               break;
            case MIDPOINT:
               this.playbackListener.recordAdVideoMidpointEvent();
               break;
            case THIRD_QUARTILE:
               this.playbackListener.recordAdVideoThirdQuartileEvent();
               break;
            case CLICK:
               this.playbackListener.recordAdClickThruEvent();
               break;
            default:
               break;
            }
         } catch (Throwable e) {
            Logger.logException(e);
         }
      }

   }

   /**
    * sessionActive is cleared first so events arriving afterwards are dropped; firedEvents is
    * kept, so isReady stays true after the session ends.
    */
   private void endSession() {
      this.sessionActive = false;
      this.volume = -1.0D;

      try {
         if(this.adSession != null) {
            this.adSession.unregisterAdView(this.adView);
            this.adSession.endSession();
            this.adSession = null;
            this.playbackListener = null;
         }
      } catch (Throwable e) {
         Logger.logException(e);
      }

   }

   /**
    * Stores every new value but reports it only between START and COMPLETE or STOPPED, so a volume
    * set before START is not re-sent once START arrives.
    */
   private void updateVolume(double volume) {
      if(this.volume != volume) {
         this.volume = volume;

         try {
            if(this.sessionActive && this.playbackListener != null && this.firedEvents.contains(TrackingEvent.START.toString()) && !this.firedEvents.contains(TrackingEvent.COMPLETE.toString()) && !this.firedEvents.contains(TrackingEvent.STOPPED.toString())) {
               // Converts the fraction to a percentage and truncates: 0.37 gives 37, 0.999 gives
               // 99.
               double t = 100.0D * this.volume;
               this.playbackListener.recordAdVolumeChangeEvent((int)t);
            }
         } catch (Throwable e) {
            Logger.logException(e);
         }

      }
   }

   @Override
   public final void setAdView(View view) {
      // Only a non-null, different view replaces the stored one; initSession registers it when the
      // session opens.
      if(view != null && this.adView != view) {
         this.adView = view;
      }

   }

   @Override
   public final void setRequestId(String placement) {
      // A null id is ignored; the stored value fills the PLACEMENT macro, or "UNKNOWN" when empty.
      if(placement != null) {
         this.placement = placement;
      }

   }

   @Override
   public final void addFriendlyObstruction(View view) {
      if(view != null) {
         this.friendlyObstructions.add(view);
      }

   }

   /**
    * The flag is stored as muted, which onVolumeSync reads; the call also opens the session on the
    * main thread, which does nothing once a session exists.
    */
   @Override
   public final synchronized void setSoundEnabled(boolean isMuted) {
      this.muted = isMuted;
      if(ThreadUtil.isMainThread()) {
         this.initSession();
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.initSession();
            }
         });
      }

   }

   /**
    * Ends the session on the main thread, posting when called from another thread.
    */
   @Override
   public final synchronized void stop() {
      if(ThreadUtil.isMainThread()) {
         this.endSession();
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.endSession();
            }
         });
      }

   }

   /**
    * Volume syncing is requested only for skippable ads.
    */
   @Override
   public final boolean shouldSyncSound() {
      return this.skippable;
   }

   @Override
   public final boolean isReady() {
      // True once any event has been recorded or while a session is active.
      return this.firedEvents.size() > 0 || this.sessionActive;
   }

   @Override
   public final void onLoaded() {
      this.dispatchEvent(TrackingEvent.LOADED, false);
   }

   @Override
   public final void setDuration(int duration) {
      // Integer division: a duration of 10000 gives 2500, 5000 and 7500, and a duration of 10
      // gives 2, 5 and 7.
      this.firstQuartile = duration / 4;
      this.midpoint = duration / 2;
      this.thirdQuartile = 3 * duration / 4;
   }

   @Override
   public final void onProgress(int position) {
      // Each threshold is checked on its own, so position 6000 with duration 10000 dispatches
      // FIRST_QUARTILE and MIDPOINT; repeats are dropped in recordEvent.
      if(position > this.firstQuartile) {
         this.dispatchEvent(TrackingEvent.FIRST_QUARTILE, false);
      }

      if(position > this.midpoint) {
         this.dispatchEvent(TrackingEvent.MIDPOINT, false);
      }

      if(position > this.thirdQuartile) {
         this.dispatchEvent(TrackingEvent.THIRD_QUARTILE, false);
      }

   }

   @Override
   public final void onStart(int position) {
      this.dispatchEvent(TrackingEvent.START, false);
   }

   // ImpressionTracker reports a pause through onComplete, a resume through onPause and the end
   // through onEnd.
   @Override
   public final void onComplete(int position) {
      this.dispatchEvent(TrackingEvent.PAUSE, true);
   }

   @Override
   public final void onPause(int position) {
      this.dispatchEvent(TrackingEvent.RESUME, true);
   }

   /**
    * COMPLETE is dispatched before stop; from another thread both are posted to the same handler
    * and run in that order, and on the main thread both run at once.
    */
   @Override
   public final void onEnd(int position) {
      this.dispatchEvent(TrackingEvent.COMPLETE, false);
      this.stop();
   }

   @Override
   public final void onStopped(int position) {
      this.dispatchEvent(TrackingEvent.STOPPED, false);
      this.stop();
   }

   @Override
   public final void onAdEnd() {
   }

   /**
    * This callback reports SKIP.
    */
   @Override
   public final void onResume(int position) {
      this.dispatchEvent(TrackingEvent.SKIP, false);
   }

   @Override
   public final void setSessionId(String message) {
   }

   /**
    * Reports volume 0 and sets muted, so later onVolumeSync calls also report 0 until
    * onVolumeChange clears it.
    */
   @Override
   public final void onMute() {
      this.muted = true;
      if(ThreadUtil.isMainThread()) {
         this.updateVolume(0.0D);
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.updateVolume(0.0D);
            }
         });
      }

   }

   @Override
   public final void onVolumeChange(final double volume) {
      // An explicit volume change clears muted, so the given value is reported as is.
      this.muted = false;
      if(ThreadUtil.isMainThread()) {
         this.updateVolume(volume);
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.updateVolume(volume);
            }
         });
      }

   }

   @Override
   public final void onVolumeSync(final double volume) {
      if(ThreadUtil.isMainThread()) {
         // While muted, a synced volume is reported as 0, whatever value the player gives.
         this.updateVolume(this.muted?0.0D:volume);
      } else {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               IasVideoTracker.this.updateVolume(IasVideoTracker.this.muted?0.0D:volume);
            }
         });
      }

   }

   @Override
   public final void onAdStart() {
      // This callback reports CLICK, which is repeatable, so each call is recorded.
      this.dispatchEvent(TrackingEvent.CLICK, true);
   }

   @Override
   public final void release() {
      // stop runs first so the session end is started before references are dropped; the
      // collections are nulled, so no other method may be called after release.
      this.stop();
      this.context = null;
      this.activity = null;
      this.adModel = null;
      this.handler = null;
      this.adType = null;
      this.adView = null;
      this.placement = null;
      this.dataManager = null;
      this.urls.clear();
      this.urls = null;
      this.friendlyObstructions.clear();
      this.friendlyObstructions = null;
      this.firedEvents.clear();
      this.firedEvents = null;
      this.sessionContext = null;
      this.playbackListener = null;
      this.sessionActive = false;
   }

   @Override
   public final String getName() {
      return "IAS";
   }
}
