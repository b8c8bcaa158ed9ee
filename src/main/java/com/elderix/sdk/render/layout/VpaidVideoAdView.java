/*
 * Plays a VPAID ad inside a web view hosted by a splash video card. The constructor gathers the
 * VPAID file path, the video duration and URL, and the ad parameters from the model's assets.
 * createContentView builds the web view, the VPAID player and a touch overlay. attachTo registers
 * a listener that forwards start and quartile progress to the player and then loads the video.
 * Click, press, release and ad events are also forwarded to the player as VPAID events.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.core.image.VpaidWebPlayer;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdParamAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.animation.ImpressionTracker;
import com.elderix.sdk.animation.WebViewSettings;
import com.elderix.sdk.ui.view.NoScrollWebView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.SplashVideoCard;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;

import java.util.List;

import org.json.JSONObject;

public final class VpaidVideoAdView extends SplashVideoCard {
   private WebView webView = null;
   private WebViewSettings vpaidSession = null;
   private VpaidWebPlayer videoPlayer = null;
   private String videoUrl = null;
   /**
    * Local path built from the file storage root plus the VPAID asset's file name; it stays null
    * when that asset is absent.
    */
   private String vpaidUrl;
   private int videoDuration = 0;
   private String adParams;

   public VpaidVideoAdView(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
      super(context, adType, adModel, cardListener);
      StringParameter vpaidAsset = (StringParameter)super.adInfo.getAsset(AssetType.VPAID);
      // The lookups are nested: the video is read only when a VPAID asset exists, and the ad
      // params only when a video exists too.
      if(vpaidAsset != null) {
         this.vpaidUrl = FileStorage.getInstance(this.context).rootDir + vpaidAsset.fileName;
         VideoAsset videoAsset = (VideoAsset)super.adInfo.getAsset(AssetType.VIDEO);
         if(videoAsset != null) {
            this.videoDuration = videoAsset.duration;
            this.videoUrl = videoAsset.url;
            AdParamAsset adParamAsset = (AdParamAsset)super.adInfo.getAsset(AssetType.AD_PARAM);
            if(adParamAsset != null) {
               this.adParams = adParamAsset.content;
            }
         }

      }
   }

   @Override
   public final void bindEventManager(Context context) {
      // createContentView assigns its player to this object, so this must run before content is
      // created.
      this.placementValidator = new VideoPlayer(this.context);
   }

   @Override
   public final String getVideoUrl(VideoAsset videoAsset) {
      // Ignores the passed asset and returns the URL read in the constructor, which may be null.
      return this.videoUrl;
   }

   @Override
   public final View createContentView(int width, int height) {
      this.vpaidSession = new WebViewSettings();
      this.webView = new NoScrollWebView(this.context);
      // Fixed id 200 is given to the web view.
      this.webView.setId(200);
      this.videoPlayer = new VpaidWebPlayer(this.handler);
      this.videoPlayer.setup(this.context, this.vpaidUrl, this.adParams, this.webView, this.vpaidSession, this.adInfo.getVpaidOptions());
      // The stored duration is divided by 1000 before it is passed on, so 15000 becomes 15.0.
      this.videoPlayer.updateDuration((float)this.videoDuration / 1000.0F);
      this.videoPlayer.updateLayout(this.context, this.createFullParams());
      // When the player is released, the card's video-ended handling runs.
      this.videoPlayer.releaseCallback = new VpaidWebPlayer.ReleaseCallback() {
         @Override
         public final void onReleased() {
            VpaidVideoAdView.this.onVideoEnded();
         }
      };
      this.placementValidator.player = this.videoPlayer;
      RelativeLayout layout = new RelativeLayout(this.context);
      layout.setLayoutParams(this.createFullParams());
      // Index 0 keeps the web view beneath the touch overlay added next.
      layout.addView(this.webView, 0);
      // transparent overlay that catches touches above the web view
      View touchView = new View(this.context);
      touchView.setLayoutParams(this.createFullParams());
      touchView.setOnTouchListener(this.createTouchListener());
      layout.addView(touchView);
      // The container, not the web view, carries the fill-parent id.
      layout.setId(super.fillParentViewId);
      return layout;
   }

   @Override
   public final void attachTo(RelativeLayout layout) {
      super.attachTo(layout);
      // Only start and the three quartile callbacks forward VPAID events; completion, pause,
      // resume, mute, unmute and tracking URLs do nothing here.
      this.addEventListener(new ImpressionTracker.AdEventListener() {
         @Override
         public final void onVideoStart() {
            VpaidVideoAdView.this.videoPlayer.dispatchVpaidEvent("AdVideoStart");
         }

         @Override
         public final void onVideoFirstQuartile() {
            VpaidVideoAdView.this.videoPlayer.dispatchVpaidEvent("AdVideoFirstQuartile");
         }

         @Override
         public final void onVideoMidpoint() {
            VpaidVideoAdView.this.videoPlayer.dispatchVpaidEvent("AdVideoMidpoint");
         }

         @Override
         public final void onVideoThirdQuartile() {
            VpaidVideoAdView.this.videoPlayer.dispatchVpaidEvent("AdVideoThirdQuartile");
         }

         @Override
         public final void onTrackingUrls(List<String> urls) {
         }

         @Override
         public final void onVideoComplete() {
         }

         @Override
         public final void onVideoPause() {
         }

         @Override
         public final void onVideoResume() {
         }

         @Override
         public final void onVideoMute() {
         }

         @Override
         public final void onVideoUnmute() {
         }
      });

      try {
         VpaidWebPlayer player = this.videoPlayer;
         this.adInfo.getAsset(AssetType.VIDEO);
         // The path is set before load so the player loads the URL read in the constructor. Any
         // exception, including one from a player that was never created, is logged rather than
         // thrown.
         player.videoPath = this.videoUrl;
         this.videoPlayer.load();
      } catch (Exception exception) {
         Logger.log(exception);
      }

   }

   @Override
   public final View getVideoView() {
      return this.webView;
   }

   @Override
   public final void destroy() {
      // The player is released before the base teardown, and any throwable from either step is
      // logged, so destroy does not throw.
      try {
         if(this.videoPlayer != null) {
            this.videoPlayer.release();
         }

         super.destroy();
      } catch (Throwable throwable) {
         Logger.log(throwable);
      }

   }

   @Override
   public final boolean onPlaybackError(PlayerEngine engine, final JSONObject json) {
      if(super.handler != null) {
         // On the handler's thread the video is ended and the error JSON goes to adManager when
         // one is set. Without a handler this step is skipped, but the base result is still
         // returned.
         super.handler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  VpaidVideoAdView.this.onVideoEnded();
                   if (VpaidVideoAdView.this.adManager == null) return;
                   VpaidVideoAdView.this.adManager.onAdEvent(json.toString());
               } catch (Exception exception) {
            	   Logger.log(exception);
               }
            }
         });
      }

      return super.onPlaybackError(engine, json);
   }

   @Override
   public final String buildAdKey(AdType adType, AdModel adModel) {
      // A key already stored is reused; only when none exists is one built by the base method.
      return super.adKey == null?super.buildAdKey(adType, adModel):super.adKey;
   }

   @Override
   public final void onClick2() {
      super.onClick2();
      if(this.videoPlayer != null) {
         this.videoPlayer.dispatchVpaidEvent("AdClickThru");
      }

   }

   @Override
   public final void onAdEvent(String event) {
      super.onAdEvent(event);
      if(this.videoPlayer != null) {
         // Every event passed here sends AdImpression to the player, whatever the event string
         // contains.
         this.videoPlayer.dispatchVpaidEvent("AdImpression");
      }

   }

   @Override
   public final void onPressed() {
      super.onPressed();
      if(this.videoPlayer != null) {
         // Press and release both send AdInteraction, so one tap dispatches it twice.
         this.videoPlayer.dispatchVpaidEvent("AdInteraction");
      }

   }

   @Override
   public final void onReleased() {
      super.onReleased();
      if(this.videoPlayer != null) {
         this.videoPlayer.dispatchVpaidEvent("AdInteraction");
      }

   }
}
