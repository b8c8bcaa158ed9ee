/*
 * Plays a native video ad inside a RelativeLayout. attachTo builds the view tree: a video view (a
 * SurfaceView in SdkConfig.testMode, otherwise a SnapshotTextureView), a cover image, on-screen
 * controls and, when autoRepeat is off, a dimmed watch-again overlay. show and hide drive
 * placementValidator through startPlayback, which resumes or prepares the player. progressPoller
 * then waits for playback before beginPlayback swaps the cover for the video, and positionUpdater
 * feeds the position to every TimerListener in overlays every 100 ms. Player callbacks are
 * reposted to handler before they touch views or the shared flags active, playing, pendingResume,
 * completed and frameReady. Orientation messages rotate the video through ViewTransition into a
 * lazily built full-screen layout, which has its own cover, controls and watch-again button, and
 * back again.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.core.image.CompleteListener;
import com.elderix.sdk.core.image.ErrorListener;
import com.elderix.sdk.core.image.OnReadyListener;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.controller.VideoPlayer;
import com.elderix.sdk.layout.ScreenLayout2.LayoutKey;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.cache.VideoProgress;
import com.elderix.sdk.animation.ImpressionTracker.AdEventListener;
import com.elderix.sdk.animation.ImpressionTracker.OffScreenCallback;
import com.elderix.sdk.animation.ViewTransition;
import com.elderix.sdk.animation.ViewTransition.LayoutFactory;
import com.elderix.sdk.animation.ViewTransition.Offset;
import com.elderix.sdk.animation.ViewTransition.TransitionListener;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ui.view.SnapshotTextureView;
import com.elderix.sdk.ui.view.animation.AnimatedFrameLayout;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardFactory.CardListener;
import com.elderix.sdk.ad.render.ScreenController;
import com.elderix.sdk.ad.render.ScreenController.ScreenMode;
import com.elderix.sdk.ad.render.TimerListener;
import com.elderix.sdk.overlay.CountdownTextView;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.StringUtils;
import com.elderix.sdk.util.ThreadUtil;
import com.torrobex.sdk.CEAdSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NativeVideoAd extends BaseAdView {
   /**
    * Created in attachTo from adInfo and callback. It is told of each video start and end, gets
    * position ticks as one of the overlays, and has its durationMs updated once the player reports
    * a positive duration.
    */
   private VideoProgress progressController = null;
   /**
    * Holds the app id from AdSdk; needsPrefetchHint shows the wifi tag only when this is
    * non-empty.
    */
   private String cacheKey = null;
   /**
    * Set once a video surface exists. In isReleased mode show will not start playback before this
    * is true; the surface callbacks start it later if the ad is still active.
    */
   private boolean surfaceReady = false;
   /**
    * True between beginPlayback and endPlayback. It decides whether onPlaybackError posts
    * endPlayback and whether layoutForWidth shows the controls.
    */
   private boolean playing = false;
   /**
    * True from a successful show until hide. The surface callbacks, readyListener and
    * progressPoller only start or continue playback while it holds.
    */
   private boolean active = false;
   /**
    * Marks that a frame has been drawn. In isReleased mode progressPoller waits for it before
    * revealing the video, and it is cleared whenever the cover is restored or the texture changes.
    */
   private boolean frameReady = false;
   private SnapshotTextureView videoTexture = null;
   private Surface surface = null;
   private ImageView coverImage = null;
   ImageView expandedCover = null;
   RelativeLayout expandedLayout = null;
   /**
    * Speaker buttons from both the normal and the full-screen controls, so onShow and onHide
    * redraw them together.
    */
   private List<View> audioToggles = new ArrayList<>();
   /**
    * Last orientation from onMessage. The literal "NONE" means not full screen, and isFullscreen,
    * handleTouch and the expanded-surface callback all compare against it.
    */
   String orientation = "NONE";
   /**
    * Built when the full-screen texture becomes available. animateToExpanded hands expandedSurface
    * to the player only after this is true, and the layout factory reports ready only then.
    */
   boolean expandedSurfaceReady = false;
   Surface expandedSurface = null;
   /**
    * Recreated each time the small texture becomes available and cleared by destroy; onMessage
    * ignores orientation changes while it is null.
    */
   private ViewTransition transition = null;
   private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
   private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
   /**
    * Last accepted playback position. It is passed to prepare as the start offset, reset to 0 at
    * video end and on off-screen timeout, and returned by getCustomWidth.
    */
   private int playbackPosition = 0;
   private ImageView dimOverlay = null;
   ImageView expandedDimOverlay = null;
   private ImageView watchAgainButton = null;
   ImageView expandedWatchAgainButton = null;
   /**
    * Set by hide so the next startPlayback tries to resume the paused player in place instead of
    * preparing the video again.
    */
   private boolean pendingResume = false;
   /**
    * Set when a non-repeating video ends. It makes endPlayback show the watch-again overlay and
    * stops hide from snapshotting the last frame; show clears it.
    */
   private boolean completed = false;
   /**
    * Turned off in test mode by the constructor and changeable through applyProperties or
    * setVisible. When it is off at attachTo, the dim overlay and watch-again button are built.
    */
   boolean autoRepeat = true;
   private boolean durationFromAd = false;
   /**
    * Holds -1 until a duration is known. getCustomHeight may fill it from the ad's VideoAsset and
    * set durationFromAd, which lets progressPoller replace it once with the player's own duration.
    */
   private int videoDuration = -1;
   /**
    * Recorded at video end as whether the player was unmuted, so a replay tap can call onHide and
    * play with sound again.
    */
   boolean resumeAfterTap = false;
   private ScalableImageView speakerButton = null;
   private ScalableImageView wifiTag = null;
   private CountdownTextView countdownView = null;
   private SurfaceView surfaceView = null;
   private SurfaceHolder surfaceHolder = null;
   private SurfaceHolder.Callback surfaceCallback = null;
   /**
    * Runs synchronously through startVideo. It proceeds only with a placementValidator that is not
    * isReleased or that has a surface. If this ad is the player's source and a resume is pending,
    * it resumes in place and returns. Otherwise it stops any playback of adKey and prepares the
    * video from playbackPosition. In isReleased mode a pending resume with no videoTexture is
    * dropped; one whose texture is not yet available falls through to a fresh prepare and keeps
    * pendingResume set.
    */
   private Runnable startPlayback = new Runnable() {
      @Override
      public final void run() {
         try {
            if (NativeVideoAd.this.placementValidator != null && (!NativeVideoAd.this.placementValidator.isReleased() || NativeVideoAd.this.surface != null)) {
               if (NativeVideoAd.this.placementValidator.isSource(NativeVideoAd.this.adKey)) {
                  if (NativeVideoAd.this.pendingResume) {
                     if (NativeVideoAd.this.placementValidator.isReleased() && NativeVideoAd.this.videoTexture == null) {
                        NativeVideoAd.this.pendingResume = false;
                     } else if (!NativeVideoAd.this.placementValidator.isReleased() || NativeVideoAd.this.videoTexture.isAvailable()) {
                        // expanded is passed as the muted flag, the same state that selects volume
                        // 0 in prepare below.
                        NativeVideoAd.this.placementValidator.setMuted(NativeVideoAd.this.expanded);
                        if (NativeVideoAd.this.placementValidator.isReleased()) {
                           NativeVideoAd.this.placementValidator.setSurface(NativeVideoAd.this.surface);
                        }

                        NativeVideoAd.this.placementValidator.resume(NativeVideoAd.this.adKey);
                        NativeVideoAd.this.pendingResume = false;
                        // progressPoller does the reveal: at once in isReleased mode, where it
                        // waits for frameReady itself, otherwise after 150 ms.
                        if (NativeVideoAd.this.active) {
                           if (NativeVideoAd.this.placementValidator.isReleased()) {
                              NativeVideoAd.this.progressPoller.run();
                           } else if (NativeVideoAd.this.handler != null) {
                              NativeVideoAd.this.handler.postDelayed(NativeVideoAd.this.progressPoller, 150L);
                           }
                        }

                        if (NativeVideoAd.this.adManager != null) {
                           NativeVideoAd.this.adManager.onVideoPause();
                        }

                        // Returning here skips the stop-and-prepare below, so the player keeps its
                        // current position.
                        return;
                     }
                  }
               } else {
                  // Another key owns the player, so a pending resume cannot apply and a fresh
                  // prepare follows.
                  NativeVideoAd.this.pendingResume = false;
               }

               // A still-running playback of this key is stopped so prepare starts from
               // playbackPosition.
               if (NativeVideoAd.this.placementValidator.isPlaying(NativeVideoAd.this.adKey)) {
                  NativeVideoAd.this.placementValidator.stop(NativeVideoAd.this.adKey);
               }

               VideoAsset videoAsset = (VideoAsset)NativeVideoAd.this.adInfo.getAsset(AssetType.VIDEO);
               // Called when the video reaches its end; the work is reposted to handler before it
               // touches views. With autoRepeat, adManager and progressController get an end
               // followed at once by a new start for the next loop. Without it, the ad is marked
               // completed, gets a fresh adKey and hides, and endPlayback then shows the
               // watch-again overlay.
               VideoPlayer.PositionListener endListener = new VideoPlayer.PositionListener() {
                  @Override
                  public final void onPosition(final int position) {
                     if (NativeVideoAd.this.handler != null) {
                        NativeVideoAd.this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              try {
                                 // Reset so that the next loop or replay starts from the
                                 // beginning.
                                 NativeVideoAd.this.playbackPosition = 0;
                                 if (NativeVideoAd.this.coverImage != null) {
                                    NativeVideoAd.this.frameReady = false;
                                    // Skipped after destroy, which sets destroyed before tearing
                                    // views down.
                                    if (!NativeVideoAd.this.destroyed) {
                                       NativeVideoAd.this.loadImage(AssetType.COVER, NativeVideoAd.this.coverImage);
                                    }
                                 }

                                 if (!NativeVideoAd.this.autoRepeat) {
                                    // Remembers whether sound was on, so a watch-again tap can
                                    // restore it through onHide.
                                    NativeVideoAd.this.resumeAfterTap = !NativeVideoAd.this.placementValidator.isMuted();
                                    NativeVideoAd.this.completed = true;
                                    NativeVideoAd.this.adKey = NativeVideoAd.this.buildAdKey(NativeVideoAd.this.adType, NativeVideoAd.this.adInfo);
                                    NativeVideoAd.this.hide();
                                 }

                                 if (NativeVideoAd.this.adManager != null) {
                                    NativeVideoAd.this.adManager.onVideoEnd();
                                    if (NativeVideoAd.this.autoRepeat) {
                                       NativeVideoAd.this.adManager.onVideoStart();
                                    }
                                 }

                                 if (NativeVideoAd.this.progressController != null) {
                                    NativeVideoAd.this.progressController.notifyEnd();
                                    if (NativeVideoAd.this.autoRepeat) {
                                       NativeVideoAd.this.progressController.notifyStart();
                                    }
                                 }
                              } catch (Exception e) {
                                 Logger.error(e);
                              }

                           }
                        });
                     }

                  }
               };
               // Test mode gives the player the SurfaceView's holder; otherwise it gets the
               // Surface built from the texture. Volume is 0 while expanded and 1 otherwise, and
               // autoRepeat asks the player to loop.
               if (SdkConfig.testMode) {
                  NativeVideoAd.this.placementValidator.prepare(NativeVideoAd.this.adManager, NativeVideoAd.this.adKey, NativeVideoAd.this.surfaceHolder, NativeVideoAd.this.expanded ? 0.0F : 1.0F, NativeVideoAd.this.getVideoUrl(videoAsset), NativeVideoAd.this.autoRepeat, NativeVideoAd.this.playbackPosition, NativeVideoAd.this.readyListener, NativeVideoAd.this.completionListener, NativeVideoAd.this.errorListener, endListener);
               } else {
                  NativeVideoAd.this.placementValidator.prepare(NativeVideoAd.this.adManager, NativeVideoAd.this.adKey, NativeVideoAd.this.surface, NativeVideoAd.this.expanded ? 0.0F : 1.0F, NativeVideoAd.this.getVideoUrl(videoAsset), NativeVideoAd.this.autoRepeat, NativeVideoAd.this.playbackPosition, NativeVideoAd.this.readyListener, NativeVideoAd.this.completionListener, NativeVideoAd.this.errorListener, endListener);
               }
            }

         } catch (Exception e) {
            Logger.error(e);
         }
      }
   };
   /**
    * When the player is ready, starts progressPoller on handler with the same timing as a resume:
    * at once in isReleased mode, otherwise after 150 ms. Nothing happens if the ad is no longer
    * active.
    */
   private OnReadyListener readyListener = new OnReadyListener() {
      @Override
      public final void onReady(PlayerEngine engine) {
         if (NativeVideoAd.this.handler != null) {
            NativeVideoAd.this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  try {
                     if (NativeVideoAd.this.active) {
                        if (NativeVideoAd.this.placementValidator.isReleased()) {
                           NativeVideoAd.this.progressPoller.run();
                        } else if (NativeVideoAd.this.handler != null) {
                           NativeVideoAd.this.handler.postDelayed(NativeVideoAd.this.progressPoller, 150L);
                        }
                     }

                  } catch (Exception e) {
                     Logger.error(e);
                  }
               }
            });
         }

      }
   };
   /**
    * Completion ends playback on handler; endPlayback decides whether the cover or the watch-again
    * overlay appears.
    */
   private CompleteListener completionListener = new CompleteListener() {
      @Override
      public final void onComplete(PlayerEngine engine) {
         if (NativeVideoAd.this.handler != null) {
            NativeVideoAd.this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  try {
                     NativeVideoAd.this.endPlayback();
                  } catch (Exception e) {
                     Logger.error(e);
                  }

               }
            });
         }

      }
   };
   private ErrorListener errorListener = new ErrorListener() {
      @Override
      public final boolean onError(PlayerEngine engine, JSONObject error) {
         // onPlaybackError always returns true, so every error is reported to the player as
         // handled.
         return NativeVideoAd.this.onPlaybackError(engine, error);
      }
   };
   // Polls until the first frame is rendered, then reveals the video.
   private Runnable progressPoller = new Runnable() {
      @Override
      public final void run() {
         try {
            // Stops without rescheduling when the ad is inactive or has no handler, and hides the
            // ad if another key owns the player. Outside isReleased mode, playing alone is enough
            // to reveal the video; in isReleased mode frameReady must also be set. Otherwise it
            // reposts itself every 33 ms, about 30 checks a second.
            if (NativeVideoAd.this.placementValidator != null && NativeVideoAd.this.handler != null && NativeVideoAd.this.active) {
               if (!NativeVideoAd.this.placementValidator.isSource(NativeVideoAd.this.adKey)) {
                  NativeVideoAd.this.hide();
               } else {
                  if (NativeVideoAd.this.placementValidator.isPlaying(NativeVideoAd.this.adKey)) {
                     // The player's duration is read when none is known, or once after
                     // getCustomHeight took it from the asset.
                     if (NativeVideoAd.this.videoDuration == -1 || NativeVideoAd.this.durationFromAd) {
                        NativeVideoAd.this.durationFromAd = false;
                        int duration = NativeVideoAd.this.placementValidator.getDuration();
                        // A non-positive report leaves the old value. Because durationFromAd is
                        // already cleared, an asset-derived duration is then kept, while -1 keeps
                        // being retried on later polls.
                        if (duration > 0) {
                           NativeVideoAd.this.videoDuration = duration;
                           if (NativeVideoAd.this.countdownView != null) {
                              NativeVideoAd.this.countdownView.durationMillis = NativeVideoAd.this.videoDuration;
                           }

                           if (NativeVideoAd.this.progressController != null) {
                              NativeVideoAd.this.progressController.durationMs = NativeVideoAd.this.videoDuration;
                           }
                        }
                     }

                     if (!NativeVideoAd.this.placementValidator.isReleased() || NativeVideoAd.this.frameReady) {
                        NativeVideoAd.this.beginPlayback();
                        return;
                     }
                  }

                  NativeVideoAd.this.handler.postDelayed(NativeVideoAd.this.progressPoller, 33L);
               }
            }

         } catch (Exception e) {
            Logger.error(e);
         }
      }
   };
   /**
    * Reposts itself every 100 ms from beginPlayback until endPlayback removes it. Only a position
    * between 0 and videoDuration is stored: with duration 15000 a reading of 15020 is dropped, and
    * nothing is stored while the duration is -1. Every TimerListener in overlays then gets the
    * stored position, including adManager, progressController and any countdown. If this key no
    * longer owns the player, the ad hides and the loop ends.
    */
   private Runnable positionUpdater = new Runnable() {
      @Override
      public final void run() {
         try {
            if (NativeVideoAd.this.placementValidator != null && NativeVideoAd.this.placementValidator.isSource(NativeVideoAd.this.adKey)) {
               if (NativeVideoAd.this.placementValidator.isPlaying(NativeVideoAd.this.adKey)) {
                  int position = NativeVideoAd.this.placementValidator.getPosition();
                  if (position >= 0 && position <= NativeVideoAd.this.videoDuration) {
                     NativeVideoAd.this.playbackPosition = position;
                  }
               }

               // impressionSent is set only while this key plays with sound, and only once.
               if (NativeVideoAd.this.adManager != null && NativeVideoAd.this.placementValidator.isPlaying(NativeVideoAd.this.adKey) && !NativeVideoAd.this.adManager.impressionSent && !NativeVideoAd.this.placementValidator.isMuted()) {
                  NativeVideoAd.this.adManager.impressionSent = true;
               }

               if (NativeVideoAd.this.overlays != null) {
                  Iterator iterator = NativeVideoAd.this.overlays.iterator();

                  while(iterator.hasNext()) {
                     TimerListener timerListener = (TimerListener)iterator.next();
                     timerListener.onTick(NativeVideoAd.this.playbackPosition);
                  }
               }

               if (NativeVideoAd.this.handler != null) {
                  NativeVideoAd.this.handler.postDelayed(NativeVideoAd.this.positionUpdater, 100L);
               }
            } else {
               NativeVideoAd.this.hide();
            }

         } catch (Exception e) {
            Logger.error(e);
         }
      }
   };

   /**
    * Package-private; Factory creates the instances. Both overlay lists start empty and are filled
    * by attachTo and the control builders.
    */
   NativeVideoAd(Context context, AdType adType, AdModel adModel, CardListener listener) {
      super(context, adType, adModel, listener);
      this.overlays = new ArrayList<>();
      this.overlayList = new ArrayList<>();
      this.cacheKey = AdSdk.getInstance(this.context).getAppId();
      if (SdkConfig.testMode) {
         this.autoRepeat = false;
      }

   }

   /**
    * Builds the view tree in stacking order. The video view comes first, then the hidden controls,
    * then the cover on top so it masks the video until beginPlayback hides it, and last the dim
    * overlay and watch-again button above everything. The parent is sized from the computed ad
    * size, and adManager and progressController are registered for ticks before any playback
    * starts.
    */
   @Override
   public void attachTo(RelativeLayout parent) {
      super.attachTo(parent);
      this.layout = parent;
      // Opaque black shows behind the video wherever it does not fill the layout.
      this.layout.setBackgroundColor(-16777216);
      this.computeAdSize(this.getLayoutSize());
      ViewGroup.LayoutParams layoutParams = this.layout.getLayoutParams();
      if (layoutParams != null) {
         // Auto sizes take the width and height from computeAdSize; fixed sizes copy the CEAdSize
         // values.
         if (this.adSize.isAutoWidth() || this.adSize.isAutoHeight()) {
            layoutParams.width = this.adWidth;
            layoutParams.height = this.adHeight;
         } else {
            layoutParams.width = this.adSize.getWidth();
            layoutParams.height = this.adSize.getHeight();
         }

         this.layout.setLayoutParams(layoutParams);
      }

      View videoView = this.createVideoView();
      RelativeLayout.LayoutParams centerParams = this.createCenterParams();
      // The cover exists only when the ad carries a COVER asset; later steps check it for null.
      if (this.adInfo.hasAsset(AssetType.COVER)) {
         this.coverImage = new ImageView(this.context);
         this.coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
         this.coverImage.setLayoutParams(centerParams);
         this.loadImage(AssetType.COVER, this.coverImage);
      }

      // After an off-screen timeout, playback of this key stops and the ad returns to its start: a
      // new key, position 0 and the cover reloaded. The next show therefore prepares from the
      // beginning.
      this.adManager.setOffScreenCallback(new OffScreenCallback() {
         @Override
         public final void onTimeout() {
            if (NativeVideoAd.this.placementValidator != null && NativeVideoAd.this.placementValidator.isSource(NativeVideoAd.this.adKey)) {
               NativeVideoAd.this.placementValidator.stop(NativeVideoAd.this.adKey);
            }

            NativeVideoAd.this.adKey = NativeVideoAd.this.buildAdKey(NativeVideoAd.this.adType, NativeVideoAd.this.adInfo);
            NativeVideoAd.this.playbackPosition = 0;
            NativeVideoAd.this.frameReady = false;
            if (NativeVideoAd.this.coverImage != null && !NativeVideoAd.this.destroyed) {
               NativeVideoAd.this.loadImage(AssetType.COVER, NativeVideoAd.this.coverImage);
            }

         }
      });
      // Relays tracker events to callback; each relay does nothing while callback is null.
      this.addEventListener(new AdEventListener() {
         @Override
         public final void onTrackingUrls(List<String> urls) {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onTrackingUrls(urls);
            }

         }

         @Override
         public final void onVideoStart() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onSkip();
            }

         }

         @Override
         public final void onVideoFirstQuartile() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onClose();
            }

         }

         @Override
         public final void onVideoMidpoint() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onReplay();
            }

         }

         @Override
         public final void onVideoThirdQuartile() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onMute();
            }

         }

         @Override
         public final void onVideoComplete() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onUnmute();
            }

         }

         @Override
         public final void onVideoMute() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onImageLoaded(NativeVideoAd.this.adKey);
            }

         }

         @Override
         public final void onVideoUnmute() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onVideoUrlLoaded(NativeVideoAd.this.adKey);
            }

         }

         @Override
         public final void onVideoPause() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onFullScreen();
            }

         }

         @Override
         public final void onVideoResume() {
            if (NativeVideoAd.this.callback != null) {
               NativeVideoAd.this.callback.onExitFullScreen();
            }

         }
      });
      // Created after the event relay is registered, and added to overlays right after adManager,
      // so both get every position tick.
      this.progressController = VideoProgress.create(this.adInfo, this.callback);
      this.overlays.add(this.adManager);
      this.overlays.add(this.progressController);
      this.layout.addView(videoView);
      this.addControls(this.layout, false);
      if (this.coverImage != null) {
         this.layout.addView(this.coverImage);
      }

      // With autoControlVolume, touches on the video view go through handleTouch: on the
      // SurfaceView in test mode, or on the texture in isReleased mode, where the layout also gets
      // touchHandler directly. In other cases no touch listener is set here.
      if (this.autoControlVolume) {
         if (SdkConfig.testMode) {
            this.surfaceView.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public final boolean onTouch(View view, MotionEvent event) {
                  return NativeVideoAd.this.handleTouch(view, event);
               }
            });
         } else if (this.placementValidator.isReleased()) {
            this.videoTexture.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public final boolean onTouch(View view, MotionEvent event) {
                  return NativeVideoAd.this.handleTouch(view, event);
               }
            });
            this.layout.setOnTouchListener(this.touchHandler);
         }
      }

      // Only non-repeating ads need a replay path, so the dim overlay and watch-again button are
      // built hidden and disabled here, and endPlayback reveals them.
      if (!this.autoRepeat) {
         ImageView overlay = new ImageView(this.context);
         overlay.setBackgroundColor(-16777216);
         overlay.setLayoutParams(this.createFullParams());
         // An alpha of 128 out of 255 dims the video by about half.
         overlay.getBackground().setAlpha(128);
         overlay.setVisibility(8);
         overlay.setEnabled(false);
         overlay.setClickable(false);
         this.dimOverlay = overlay;
         ScalableImageView button = new ScalableImageView(this.context, settingsManager.getValue(LayoutKey.WATCH_AGAIN_WIDTH), settingsManager.getValue(LayoutKey.WATCH_AGAIN_HEIGHT));
         RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(settingsManager.getValue(LayoutKey.WATCH_AGAIN_WIDTH), settingsManager.getValue(LayoutKey.WATCH_AGAIN_HEIGHT));
         buttonParams.addRule(13);
         // The top margin is half the leftover height: adHeight 250 with a button height of 80
         // gives (250 - 80) / 2 = 85.
         buttonParams.topMargin = (this.adHeight - settingsManager.getValue(LayoutKey.WATCH_AGAIN_HEIGHT)) / 2;
         button.setLayoutParams(buttonParams);
         button.setVisibility(8);
         button.setBackgroundDrawable(this.drawableProvider.getDrawable("btn_watch_again.png"));
         // A tap notifies adManager, restores sound through onHide if it was on at the end, hides
         // the replay views and calls show to play again.
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               if (NativeVideoAd.this.adManager != null) {
                  NativeVideoAd.this.adManager.onAdEnd();
               }

               if (NativeVideoAd.this.resumeAfterTap) {
                  NativeVideoAd.this.resumeAfterTap = false;
                  NativeVideoAd.this.onHide();
               }

               NativeVideoAd.this.hideOverlays();
               NativeVideoAd.this.show();
            }
         });
         this.watchAgainButton = button;
      }

      // Both entries are null when autoRepeat was on at this point.
      ThreadUtil.addViews(this.layout, new View[]{this.dimOverlay, this.watchAgainButton});
      // A parent width of 0 before the first layout pass counts as narrow, because 0 divided by
      // the settings width is below 0.5.
      this.layoutForWidth(this.layout.getWidth());
   }

   /**
    * The layout's click handling gets the first chance. touchHandler sees the event only when
    * performClick returns false and the ad is not full screen; otherwise false is returned and the
    * event is not consumed here.
    */
   final boolean handleTouch(View view, MotionEvent event) {
      if (!this.layout.performClick() && this.orientation.equals("NONE")) {
         return this.touchHandler.onTouch(view, event);
      }

      return false;
   }

   /**
    * Expands toward full screen with ViewTransition.maxRotation for LEFT_SIDE_UP or minRotation
    * for RIGHT_SIDE_UP. Nothing runs while a transition is animating or before the texture and
    * LayoutFactory exist. The first call builds the container through the factory but animates
    * only once isReady reports expandedSurfaceReady. The expanded texture's availability callback
    * then calls this method again to finish.
    */
   private void animateToExpanded(float rotation) {
      if (this.expandedSurfaceReady) {
         this.placementValidator.resetSurface(this.expandedSurface);
      }

      ViewTransition transition = this.transition;
      AccelerateInterpolator interpolator = this.accelerateInterpolator;
      TransitionListener listener = new TransitionListener() {
         @Override
         public final void onTransitionStart() {
            if (NativeVideoAd.this.expandedLayout != null) {
               NativeVideoAd.this.expandedLayout.setClickable(true);
            }

         }
      };
      if (transition.textureView != null && transition.timer != null) {
         if (!transition.animating) {
            int[] location;
            if (transition.textureView == null) {
               location = null;
            } else {
               location = new int[2];
               transition.textureView.getLocationOnScreen(location);
            }

            // Start point and scale factors come from the texture's screen position. For example,
            // a 540x304 texture at (100, 400) gives endX 370 and endY 552, and endRotationX is
            // viewWidth / 540.
            if (location != null) {
               int left = location[0];
               int top = location[1];
               transition.startX = left;
               transition.startY = top;
               transition.endX = left + transition.textureView.getWidth() / 2;
               transition.endY = top + transition.textureView.getHeight() / 2;
               transition.startRotationX = transition.halfWidth - transition.endX;
               transition.startRotationY = transition.halfHeight - transition.endY;
               transition.endRotationX = (float)transition.viewWidth / transition.textureView.getWidth();
               transition.endRotationY = (float)transition.viewHeight / transition.textureView.getHeight();
            }

            // The container is built once and reused. Its margins come from the start offset, so
            // it first sits over the small video.
            if (transition.container == null) {
               if (transition.rootView != null) {
                  Offset offset = new Offset();
                  offset.offsetX = transition.startX;
                  offset.offsetY = transition.startY;
                  transition.container = transition.timer.createLayout(transition.rootView, transition.textureView, offset);
               }

               // With no root view, or no layout from the factory, there is nothing to animate.
               if (transition.container == null) {
                  return;
               }
            }

            if (transition.timer.isReady()) {
               // The container fades in 200 ms longer than the small texture fades out, so the two
               // overlap during the rotation.
               ViewPropertyAnimator.animate(transition.container).setDuration(ViewTransition.durationMs + 200).alpha(1.0F);
               ViewPropertyAnimator.animate(transition.textureView).setDuration(ViewTransition.durationMs).alpha(0.0F);
               transition.animate(transition.container, ViewTransition.durationMs, rotation, transition.startRotationX, transition.startRotationY, transition.endRotationX, transition.endRotationY, interpolator, listener);
            }
         }
      }

   }

   /**
    * Reverses animateToExpanded. The player moves back to the small surface at once. If an
    * expanded container exists and no animation is running, the small texture fades back in and
    * the container fades out with ViewTransition's static collapse values. The listener stops the
    * expanded layout from taking clicks when the transition starts.
    */
   final void animateToCollapsed() {
      this.placementValidator.resetSurface(this.surface);
      ViewTransition transition = this.transition;
      DecelerateInterpolator interpolator = this.decelerateInterpolator;
      TransitionListener listener = new TransitionListener() {
         @Override
         public final void onTransitionStart() {
            if (NativeVideoAd.this.expandedLayout != null) {
               NativeVideoAd.this.expandedLayout.setClickable(false);
            }

         }
      };
      if (transition.textureView != null && transition.container != null && !transition.animating) {
         ViewPropertyAnimator.animate(transition.textureView).setDuration(ViewTransition.durationMs + 200).alpha(1.0F);
         ViewPropertyAnimator.animate(transition.container).setDuration(ViewTransition.durationMs).alpha(0.0F);
         transition.animate(transition.container, ViewTransition.durationMs, ViewTransition.perspectiveDepth, ViewTransition.centerOffsetX, ViewTransition.centerOffsetY, ViewTransition.startScale, ViewTransition.endScale, interpolator, listener);
      }

   }

   /**
    * Refuses while the watch-again button is visible, so replay comes only from a tap; otherwise
    * it defers to BaseAdView.show. On success the ad is active and no longer completed. In
    * isReleased mode without a surface it returns true without starting, and the texture's
    * availability callback starts the video later because active is set. A video already playing
    * for adKey is left alone.
    */
   @Override
   public final boolean show() {
      if ((this.watchAgainButton == null || this.watchAgainButton.getVisibility() != 0) && super.show()) {
         this.active = true;
         this.completed = false;
         if (this.placementValidator.isReleased() && !this.surfaceReady) {
            return true;
         } else {
            if (!this.placementValidator.isPlaying(this.adKey)) {
               this.startVideo();
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Runs only if BaseAdView.hide succeeds. It first calls onShow, which sets expanded and passes
    * it to setMuted while playing, then removes pending start and poll runnables. If the ad was
    * active and owns the player, playback pauses. Unless the video completed, the cover then shows
    * a snapshot of the last frame, or the reloaded cover image when no usable snapshot exists.
    * pendingResume lets the next show resume, and snapshotOnDetach is cleared before endPlayback.
    */
   @Override
   public final boolean hide() {
      if (!super.hide()) {
         return false;
      } else {
         this.onShow();
         if (this.handler != null) {
            this.handler.removeCallbacks(this.startPlayback);
            this.handler.removeCallbacks(this.progressPoller);
         }

         if (this.active) {
            Logger.debug("NATIVE_VIDEO_PLAYER", "stop video", new Object[0]);
            if (this.placementValidator != null && this.placementValidator.isSource(this.adKey)) {
               this.placementValidator.pause(this.adKey);
               if (!this.completed && this.coverImage != null && this.videoTexture != null) {
                  // Keep the last rendered frame as the cover while paused.
                  Bitmap snapshot = this.videoTexture.getSnapshot();
                  if (snapshot != null && !snapshot.isRecycled()) {
                     this.coverImage.setTag(UpdatePolicy.LATEST);
                     this.coverImage.setBackgroundDrawable(new BitmapDrawable(snapshot));
                  } else {
                     this.loadImage(AssetType.COVER, this.coverImage);
                  }

                  this.showCover();
               }
            }

            if (this.adManager != null) {
               this.adManager.onVideoComplete();
            }

            this.pendingResume = true;
            if (this.videoTexture != null) {
               this.videoTexture.snapshotOnDetach = false;
            }

            this.endPlayback();
         }

         this.active = false;
         return true;
      }
   }

   /**
    * Plain string concatenation, so any path separator must already be part of rootDir or url.
    */
   protected String getVideoUrl(VideoAsset asset) {
      return FileStorage.getInstance(this.context).rootDir + asset.url;
   }

   /**
    * Sets destroyed first so that a late video-end callback skips reloading the cover. It then
    * drops the cover snapshot, releases the texture, clears the transition's view animations and
    * references, unregisters the SurfaceHolder callback, releases both surfaces, clears
    * errorListener and stops adKey on the player before BaseAdView.destroy runs.
    */
   @Override
   public void destroy() {
      this.destroyed = true;
      this.clearCover();
      if (this.videoTexture != null) {
         this.videoTexture.release();
      }

      if (this.transition != null) {
         this.transition.rootView = null;
         if (this.transition.textureView != null) {
            this.transition.textureView.clearAnimation();
            this.transition.textureView = null;
         }

         if (this.transition.container != null) {
            this.transition.container.clearAnimation();
            this.transition.container = null;
         }

         this.transition = null;
      }

      if (this.surfaceHolder != null) {
         this.surfaceHolder.removeCallback(this.surfaceCallback);
         this.surfaceHolder = null;
      }

      // The surfaces are released here in either mode.
      if (this.surface != null) {
         this.surface.release();
      }
      if (this.expandedSurface != null) {
         this.expandedSurface.release();
         this.expandedSurface = null;
      }

      this.errorListener = null;
      if (this.placementValidator != null) {
         this.placementValidator.stop(this.adKey);
      }

      super.destroy();
   }

   /**
    * Reads only VIDEO_AUTO_REPEAT after the base class applies the map. A value that is not a
    * Boolean, or a null one that fails unboxing, throws inside the try and is logged. autoRepeat
    * is then left unchanged and the remaining keys are still read.
    */
   @Override
   public final void applyProperties(Map<String, Object> properties) {
      super.applyProperties(properties);
      if (properties != null) {
         Iterator<String> iterator = properties.keySet().iterator();

         while(iterator.hasNext()) {
            String key = iterator.next();

            try {
               if (key.equals("VIDEO_AUTO_REPEAT")) {
                  this.autoRepeat = (Boolean)properties.get(key);
               }
            } catch (Throwable t) {
               Logger.error(t);
            }
         }
      }

   }

   /**
    * Switches from cover to live video. It starts positionUpdater, notifies progressController and
    * adManager, shows the controls and icons, and hides both covers and any replay view. It also
    * drops the cover snapshot and sets snapshotOnDetach, which hide clears again before pausing.
    */
   protected final void beginPlayback() {
      this.playing = true;
      if (this.handler != null) {
         this.handler.post(this.positionUpdater);
      }

      if (this.progressController != null) {
         this.progressController.notifyStart();
      }

      if (this.adManager != null) {
         this.adManager.onVideoStart();
         // expanded selects onVisible and otherwise notifyVisibility, the same pairing that onShow
         // and onHide use.
         if (this.expanded) {
            this.adManager.onVisible();
         } else {
            this.adManager.notifyVisibility();
         }
      }

      ThreadUtil.setVisibility(8, this.coverImage, this.expandedCover);
      ThreadUtil.setVisibility(0, this.speakerButton, this.countdownView, this.wifiTag, this.iconView, this.sponsorIconView);
      this.hideOverlays();
      this.clearCover();
      if (this.videoTexture != null) {
         this.videoTexture.snapshotOnDetach = true;
      }

   }

   /**
    * Stops position ticks and frame polling and pauses every TimerListener. A completed
    * non-repeating video shows the cover plus the dim overlay and watch-again button for the
    * current mode. Otherwise the cover is shown only when there is no player, when another key
    * owns it in isReleased mode, or in test mode; in every other case the video view is left as it
    * is.
    */
   protected final void endPlayback() {
      this.playing = false;
      if (this.overlays != null) {
         Iterator iterator = this.overlays.iterator();

         while(iterator.hasNext()) {
            ((TimerListener)iterator.next()).onPause();
         }
      }

      if (this.handler != null) {
         this.handler.removeCallbacks(this.progressPoller);
         this.handler.removeCallbacks(this.positionUpdater);
      }

      if (this.completed && !this.autoRepeat) {
         this.showCover();
         if (!this.isFullscreen()) {
            ThreadUtil.setVisibility(0, this.dimOverlay, this.watchAgainButton);
         } else {
            ThreadUtil.setVisibility(0, this.expandedDimOverlay, this.expandedWatchAgainButton);
         }
      } else if (this.placementValidator == null || this.placementValidator.isReleased() && !this.placementValidator.isSource(this.adKey) || SdkConfig.testMode) {
         this.showCover();
      }

   }

   /**
    * Logs the error and posts endPlayback to handler only if the video was showing.
    */
   protected boolean onPlaybackError(PlayerEngine engine, JSONObject error) {
      Logger.debug("NATIVE_VIDEO_PLAYER", "onError, %s", new Object[]{error.toString()});
      if (this.playing && this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  NativeVideoAd.this.endPlayback();
               } catch (Exception e) {
                  Logger.error(e);
               }

            }
         });
      }

      return true;
   }

   /**
    * Stores the argument as autoRepeat; no view visibility changes here.
    */
   @Override
   public final void setVisible(boolean autoRepeat) {
      this.autoRepeat = autoRepeat;
   }

   /**
    * Runs startPlayback on the calling thread instead of posting it to handler.
    */
   private void startVideo() {
      Logger.debug("NATIVE_VIDEO_PLAYER", "play video", new Object[0]);
      this.startPlayback.run();
   }

   /**
    * Shows the cover for the current mode, normal or expanded, and hides the controls and icons;
    * the other mode's cover keeps its visibility.
    */
   protected final void showCover() {
      if (!this.isFullscreen()) {
         ThreadUtil.setVisibility(0, new View[]{this.coverImage});
      } else {
         ThreadUtil.setVisibility(0, new View[]{this.expandedCover});
      }

      ThreadUtil.setVisibility(8, this.speakerButton, this.countdownView, this.wifiTag, this.iconView, this.sponsorIconView);
   }

   /**
    * Hides the replay views of both modes at once, whichever of them exist.
    */
   final void hideOverlays() {
      ThreadUtil.setVisibility(8, this.dimOverlay, this.watchAgainButton, this.expandedDimOverlay, this.expandedWatchAgainButton);
   }

   @Override
   public final boolean canAutoPlay() {
      // Auto-play is allowed only while expanded is true.
      return this.expanded;
   }

   /**
    * Sets expanded to true and, if adKey is playing, passes it to setMuted and reports onVisible.
    * Every audio toggle switches to its off state: AnimatedFrameLayout views use their main
    * drawables, and speaker buttons, found by the ids 100 and 101 from createSpeakerButton, get
    * stream_audio_off.png.
    */
   @Override
   public final void onShow() {
      this.expanded = true;
      if (this.placementValidator != null && this.placementValidator.isPlaying(this.adKey)) {
         this.placementValidator.setMuted(this.expanded);
         if (this.adManager != null) {
            this.adManager.onVisible();
         }
      }

      for (View view : this.audioToggles) {
         if (view instanceof AnimatedFrameLayout) {
            ((AnimatedFrameLayout)view).useMainDrawables();
            continue;
         }

         if (view.getId() != 100 && view.getId() != 101) {
            continue;
         }

         view.setBackgroundDrawable(this.drawableProvider.getDrawable("stream_audio_off.png"));
      }

   }

   /**
    * Mirrors onShow with expanded set to false. While playing, false goes to setMuted and
    * notifyVisibility is reported, and the toggles switch to their alternate drawables or to
    * stream_audio_on.png.
    */
   @Override
   public final void onHide() {
      this.expanded = false;
      if (this.placementValidator != null && this.placementValidator.isPlaying(this.adKey)) {
         this.placementValidator.setMuted(this.expanded);
         if (this.adManager != null) {
            this.adManager.notifyVisibility();
         }
      }

      for (View view : this.audioToggles) {
         if (view instanceof AnimatedFrameLayout) {
            ((AnimatedFrameLayout)view).useAltDrawables();
            continue;
         }

         if (view.getId() != 100 && view.getId() != 101) {
            continue;
         }

         view.setBackgroundDrawable(this.drawableProvider.getDrawable("stream_audio_on.png"));
      }

   }

   /**
    * Reacts only to a non-null orientation that differs from the stored one, and only once the
    * transition exists. LEFT_SIDE_UP expands with maxRotation, RIGHT_SIDE_UP with minRotation, and
    * any other string, NONE included, collapses. The new value is stored even if the animation
    * then does nothing.
    */
   @Override
   public final void onMessage(String newOrientation) {
      if (newOrientation != null && this.transition != null && !this.orientation.equals(newOrientation)) {
         this.orientation = newOrientation;
         if (this.orientation.equals("LEFT_SIDE_UP")) {
            this.animateToExpanded(ViewTransition.maxRotation);
         } else if (this.orientation.equals("RIGHT_SIDE_UP")) {
            this.animateToExpanded(ViewTransition.minRotation);
         } else {
            this.animateToCollapsed();
         }
      }

   }

   public final boolean isFullscreen() {
      return !this.orientation.equals("NONE");
   }

   /**
    * Builds a square speaker toggle at the top left, sized by NATIVE_VIDEO_SPEAKER_SIZE. The id
    * 101 marks the normal-size button and 100 the full-screen one, so onShow and onHide can find
    * them. The starting drawable follows expanded, and the button is registered both for
    * full-screen resizing and as an audio toggle.
    */
   private ScalableImageView createSpeakerButton(boolean fullScreen) {
      int size = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_SPEAKER_SIZE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
      params.addRule(9);
      params.addRule(10);
      ScalableImageView button = new ScalableImageView(this.context, size, size, fullScreen ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL);
      byte id;
      if (fullScreen) {
         id = 100;
      } else {
         id = 101;
      }

      button.setId(id);
      button.setLayoutParams(params);
      button.setScaleType(ImageView.ScaleType.FIT_START);
      button.setBackgroundDrawable(this.drawableProvider.getDrawable(this.expanded ? "stream_audio_off.png" : "stream_audio_on.png"));
      button.setOnTouchListener(this.touchHandler);
      this.overlayList.add(button);
      this.audioToggles.add(button);
      return button;
   }

   /**
    * Builds the top-right tag with margins from settings and 80% alpha. It is registered in
    * overlayList for full-screen resizing but gets no ticks.
    */
   private ScalableImageView createWifiTag(boolean fullScreen) {
      int width = this.settingsManager.getValue(LayoutKey.M_TAG_W);
      int height = this.settingsManager.getValue(LayoutKey.MQ_TAG_H);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
      params.addRule(11);
      params.topMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_TOP_MARGIN);
      params.rightMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_PREFETCH_HINT_RIGHT_MARGIN);
      ScalableImageView tag = this.createImageView(width, height, params, fullScreen ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL);
      tag.setBackgroundDrawable(this.drawableProvider.getDrawable("wifi_tag.png"));
      ViewHelper.setAlpha(tag, 0.8F);
      this.overlayList.add(tag);
      return tag;
   }

   /**
    * Starts from the ad asset's duration, or 0 without a video asset, and is added to overlays so
    * it gets ticks. With no wifi tag it sits top right with right-aligned text. With a tag and no
    * speaker it moves to the top left with equal margins. With both, it sits at the top left
    * beside the speaker, using the speaker-countdown height and left margin.
    */
   private CountdownTextView createCountdown(boolean fullScreen, boolean speakerHidden, boolean hasWifiTag) {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.settingsManager.getValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.settingsManager.getValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
      params.addRule(10);
      int duration;
      if (this.adInfo.hasAsset(AssetType.VIDEO)) {
         duration = ((VideoAsset)this.adInfo.getAsset(AssetType.VIDEO)).duration;
      } else {
         duration = 0;
      }

      CountdownTextView countdown = new CountdownTextView(this.context, duration, this.settingsManager.getValue(LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE), fullScreen ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL);
      if (!hasWifiTag) {
         params.addRule(11);
         params.topMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN);
         params.rightMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN);
         countdown.setAlign(Paint.Align.RIGHT);
      } else if (speakerHidden) {
         params.addRule(9);
         params.topMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN);
         params.leftMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_COUNTDOWN_MARGIN);
      } else {
         params.addRule(9);
         params.height = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_HEIGHT);
         params.leftMargin = this.settingsManager.getValue(LayoutKey.NATIVE_VIDEO_SPEAKER_COUNDOWN_LEFT_MARGIN);
      }

      countdown.setLayoutParams(params);
      this.overlays.add(countdown);
      this.overlayList.add(countdown);
      return countdown;
   }

   /**
    * True only when hideWifiTag is false and cacheKey is non-empty; every other case gives false.
    */
   private boolean needsPrefetchHint() {
      boolean hidden = false;
      boolean result = hidden;
      if (!this.hideWifiTag) {
         result = hidden;
         if (!StringUtils.isEmpty(this.cacheKey)) {
            result = true;
         }
      }

      return result;
   }

   private boolean showSpeakerButton() {
      return !this.hideSpeaker;
   }

   /**
    * Builds the optional controls for one layout, normal or full screen, each gated by its hide
    * flag. Whichever of them exist are added to parent and hidden until beginPlayback shows them.
    */
   private void addControls(RelativeLayout parent, boolean fullScreen) {
      boolean hasWifiTag = this.needsPrefetchHint();
      if (this.showSpeakerButton()) {
         this.speakerButton = this.createSpeakerButton(fullScreen);
      }

      if (hasWifiTag) {
         this.wifiTag = this.createWifiTag(fullScreen);
      }

      if (!this.hideCountdown) {
         this.countdownView = this.createCountdown(fullScreen, this.hideSpeaker, hasWifiTag);
      }

      // Icons anchor to the video view when the ad size is automatic, to the expanded layout when full screen.
      int anchorId = !this.adSize.isAutoWidth() && !this.adSize.isAutoHeight() ? 0 : fillParentViewId;
      if (fullScreen) {
         // 201 is the id the layout factory gives to expandedLayout.
         anchorId = 201;
      }

      if (!this.hideAdIcon) {
         this.iconView = this.createAdIcon(fullScreen, anchorId);
      }

      if (!this.hideSponsorIcon) {
         this.sponsorIconView = this.createSponsorIcon(settingsManager.getValue(LayoutKey.AD_SPONSOR_ICON_W), settingsManager.getValue(LayoutKey.AD_SPONSOR_ICON_H), settingsManager.getValue(LayoutKey.AD_SPONSOR_ICON_MG), fullScreen, anchorId, false);
      }

      ThreadUtil.addViews(parent, new View[]{this.speakerButton, this.countdownView, this.wifiTag, this.iconView, this.sponsorIconView});
      ThreadUtil.setVisibility(8, this.speakerButton, this.countdownView, this.wifiTag, this.iconView, this.sponsorIconView);
   }

   /**
    * Needs both the cover and the texture. In test mode videoTexture is null, so nothing happens.
    * Otherwise the background's callback is detached before the drawable is removed, the tag is
    * reset and the texture's snapshot is cleared.
    */
   private void clearCover() {
      if (this.coverImage != null && this.videoTexture != null) {
         Drawable background = this.coverImage.getBackground();
         if (background != null) {
            background.setCallback(null);
         }

         this.coverImage.setBackgroundDrawable(null);
         this.coverImage.setTag(UpdatePolicy.NONE);
         this.videoTexture.clearSnapshot();
      }

   }

   @Override
   public final int getContentWidth() {
      // Content size is the cover's layout size, and 0 when there is no cover or it has no layout
      // params.
      return this.coverImage != null && this.coverImage.getLayoutParams() != null ? this.coverImage.getLayoutParams().width : 0;
   }

   @Override
   public final int getContentHeight() {
      return this.coverImage != null && this.coverImage.getLayoutParams() != null ? this.coverImage.getLayoutParams().height : 0;
   }

   /**
    * Narrow means less than half the settings width: 500 on a width of 1080 gives 0.46, narrow,
    * while 600 gives 0.56, wide. Narrow ads hide the controls, tracker, sponsor icon and
    * watch-again button, and the whole dim overlay becomes the replay target. Wide ads disable
    * that overlay tap and bring the button back if the overlay is up. They show the controls again
    * only while playing.
    */
   protected final void layoutForWidth(int width) {
      boolean narrow = false;
      if ((float)width / (float)this.settingsManager.getWidth() < 0.5F) {
         narrow = true;
      }

      if (narrow) {
         ThreadUtil.setVisibility(8, this.speakerButton, this.countdownView, this.wifiTag, this.playbackTracker, this.watchAgainButton, this.sponsorIconView);
         if (this.dimOverlay != null) {
            this.dimOverlay.setEnabled(true);
            this.dimOverlay.setClickable(true);
            // Same replay steps as the watch-again button, but the overlays are not hidden first;
            // beginPlayback hides them once video shows.
            this.dimOverlay.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  if (NativeVideoAd.this.adManager != null) {
                     NativeVideoAd.this.adManager.onAdEnd();
                  }

                  if (NativeVideoAd.this.resumeAfterTap) {
                     NativeVideoAd.this.resumeAfterTap = false;
                     NativeVideoAd.this.onHide();
                  }

                  NativeVideoAd.this.show();
               }
            });
         }
      } else {
         if (this.dimOverlay != null) {
            this.dimOverlay.setEnabled(false);
            this.dimOverlay.setClickable(false);
            this.dimOverlay.setOnClickListener(null);
            // The dim overlay is shown only by endPlayback after a completed video, so a visible
            // overlay means the replay button belongs beside it.
            if (this.dimOverlay.getVisibility() == 0) {
               ThreadUtil.setVisibility(0, new View[]{this.watchAgainButton});
               ThreadUtil.setVisibility(8, this.speakerButton, this.countdownView, this.wifiTag, this.sponsorIconView);
            }
         }

         if (this.playing) {
            ThreadUtil.setVisibility(0, this.speakerButton, this.countdownView, this.wifiTag, this.sponsorIconView);
         }
      }

   }

   /**
    * Test mode builds a SurfaceView whose holder callback records the surface. Otherwise it builds
    * a SnapshotTextureView whose listener wraps each new SurfaceTexture in a Surface, tracks the
    * first drawn frame, recreates the ViewTransition and supplies the factory for the expanded
    * layout. Both views take fillParentViewId, which addControls uses as the icon anchor for auto
    * sizes.
    */
   protected View createVideoView() {
      RelativeLayout.LayoutParams params = this.createCenterParams();
      if (SdkConfig.testMode) {
         this.surfaceView = new SurfaceView(this.context);
         this.surfaceView.setId(fillParentViewId);
         this.surfaceView.setLayoutParams(params);
         this.surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public final void surfaceCreated(SurfaceHolder holder) {
               NativeVideoAd.this.surface = holder.getSurface();
               NativeVideoAd.this.surfaceReady = true;
               // A SurfaceView gives no per-frame callback, so the frame counts as ready as soon
               // as the surface exists.
               NativeVideoAd.this.frameReady = true;
               Logger.info(NativeVideoAd.this + " surfaceCreated");
               if (NativeVideoAd.this.active) {
                  NativeVideoAd.this.startVideo();
               }

            }

            @Override
            public final void surfaceDestroyed(SurfaceHolder holder) {
               NativeVideoAd.this.surface.release();
               NativeVideoAd.this.surface = null;
               Logger.info(NativeVideoAd.this + " surfaceDestroyed ");
            }
         };
         this.surfaceHolder = this.surfaceView.getHolder();
         // Type 3 is the legacy push-buffers surface type.
         this.surfaceHolder.setType(3);
         this.surfaceHolder.addCallback(this.surfaceCallback);
         return this.surfaceView;
      } else {
         this.videoTexture = new SnapshotTextureView(this.context);
         this.videoTexture.setId(fillParentViewId);
         this.videoTexture.setLayoutParams(params);
         this.videoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
               // The first update seen while adKey is playing sets frameReady, which lets
               // progressPoller reveal the video in isReleased mode.
               if (!NativeVideoAd.this.frameReady && NativeVideoAd.this.placementValidator.isPlaying(NativeVideoAd.this.adKey)) {
                  NativeVideoAd.this.frameReady = true;
               }

            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
               NativeVideoAd.this.frameReady = false;
               NativeVideoAd.this.surfaceReady = false;
               Logger.info(NativeVideoAd.this + "onSurfaceTextureDestroyed");
               // Returning false keeps the TextureView from releasing the SurfaceTexture; the
               // wrapping Surface is released on the next availability or in destroy.
               return false;
            }

            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
               Logger.info(NativeVideoAd.this + "onSurfaceTextureAvailable");
               if (NativeVideoAd.this.surface != null) {
                  NativeVideoAd.this.surface.release();
               }
               // A new texture starts with no drawn frame, so frameReady is cleared and
               // progressPoller waits again.
               NativeVideoAd.this.surface = new Surface(texture);
               NativeVideoAd.this.frameReady = false;
               NativeVideoAd.this.surfaceReady = true;
               if (NativeVideoAd.this.active) {
                  NativeVideoAd.this.startVideo();
               }

               // A new ViewTransition replaces any earlier one each time, sized from the SCREEN_W
               // and SCREEN_H settings. Its factory reports ready only once the expanded surface
               // exists.
               NativeVideoAd.this.transition = new ViewTransition(NativeVideoAd.this.context, NativeVideoAd.this.videoTexture, NativeVideoAd.this.settingsManager.getValue(LayoutKey.SCREEN_W), NativeVideoAd.this.settingsManager.getValue(LayoutKey.SCREEN_H));
               NativeVideoAd.this.transition.timer = new LayoutFactory() {
                  @Override
                  public final boolean isReady() {
                     return NativeVideoAd.this.expandedSurfaceReady;
                  }

                  @Override
                  public final RelativeLayout createLayout(ViewGroup root, TextureView source, Offset offset) {
                     RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(-1, -1);
                     SnapshotTextureView expandedTexture = new SnapshotTextureView(NativeVideoAd.this.context);
                     expandedTexture.setOnTouchListener(NativeVideoAd.this.touchHandler);
                     expandedTexture.setLayoutParams(fillParams);
                     expandedTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                        }

                        @Override
                        public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
                        }

                        @Override
                        public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                           return false;
                        }

                        @Override
                        public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                           // When the expanded texture is ready, the animation for the current
                           // orientation runs again, because the first expand call could only
                           // build the container.
                           if (NativeVideoAd.this.expandedSurface != null) {
                              NativeVideoAd.this.expandedSurface.release();
                           }
                           NativeVideoAd.this.expandedSurface = new Surface(texture);
                           NativeVideoAd.this.expandedSurfaceReady = true;
                           if (!NativeVideoAd.this.orientation.equals("NONE")) {
                              if (NativeVideoAd.this.orientation.equals("LEFT_SIDE_UP")) {
                                 NativeVideoAd.this.animateToExpanded(ViewTransition.maxRotation);
                              } else if (NativeVideoAd.this.orientation.equals("RIGHT_SIDE_UP")) {
                                 NativeVideoAd.this.animateToExpanded(ViewTransition.minRotation);
                              }
                           } else {
                              NativeVideoAd.this.animateToCollapsed();
                           }

                        }
                     });
                     // expandedLayout gets the id 201, the anchor addControls uses for full-screen
                     // icons.
                     NativeVideoAd.this.expandedLayout = new RelativeLayout(NativeVideoAd.this.context);
                     RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(source.getWidth(), source.getHeight());
                     layoutParams.topMargin = offset.offsetY;
                     layoutParams.leftMargin = offset.offsetX;
                     NativeVideoAd.this.expandedLayout.setId(201);
                     NativeVideoAd.this.expandedLayout.setLayoutParams(layoutParams);
                     NativeVideoAd.this.expandedLayout.addView(expandedTexture);
                     // This call reassigns speakerButton, countdownView, wifiTag, iconView and
                     // sponsorIconView to the full-screen copies, so later visibility calls act on
                     // those. The normal-size views stay in overlayList, and the extra countdown
                     // is also added to overlays, so it receives ticks too.
                     NativeVideoAd.this.addControls(NativeVideoAd.this.expandedLayout, true);
                     // The expanded view is rotated, so screen width and height swap.
                     double sourceWidth = (double)source.getWidth();
                     double screenHeight = (double)NativeVideoAd.this.settingsManager.getHeight();
                     double sourceHeight = (double)source.getHeight();
                     double screenWidth = (double)NativeVideoAd.this.settingsManager.getWidth();
                     Iterator iterator = NativeVideoAd.this.overlayList.iterator();

                     // Only controls marked FULL_SCREEN are scaled. For example, a 540x304 source
                     // on a 1080x1920 screen gives 540 / 1920 = 0.281 and 304 / 1080 = 0.281.
                     while(iterator.hasNext()) {
                        ScreenController controller = (ScreenController)iterator.next();
                        if (controller.getScreenMode() == ScreenMode.FULL_SCREEN) {
                           controller.setSize(sourceWidth / screenHeight, sourceHeight / screenWidth);
                        }
                     }

                     RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(NativeVideoAd.this.settingsManager.getHeight(), NativeVideoAd.this.settingsManager.getWidth());
                     NativeVideoAd.this.expandedCover = new ImageView(NativeVideoAd.this.context);
                     NativeVideoAd.this.expandedCover.setLayoutParams(screenParams);
                     // Hidden until showCover or endPlayback shows it while in full screen.
                     NativeVideoAd.this.expandedCover.setVisibility(8);
                     NativeVideoAd.this.loadImage(AssetType.COVER, NativeVideoAd.this.expandedCover);
                     NativeVideoAd.this.expandedLayout.addView(NativeVideoAd.this.expandedCover);
                     NativeVideoAd.this.expandedDimOverlay = new ImageView(NativeVideoAd.this.context);
                     NativeVideoAd.this.expandedDimOverlay.setBackgroundColor(-16777216);
                     NativeVideoAd.this.expandedDimOverlay.setLayoutParams(screenParams);
                     NativeVideoAd.this.expandedDimOverlay.getBackground().setAlpha(128);
                     NativeVideoAd.this.expandedDimOverlay.setVisibility(8);
                     NativeVideoAd.this.expandedDimOverlay.setEnabled(false);
                     NativeVideoAd.this.expandedDimOverlay.setClickable(false);
                     NativeVideoAd.this.expandedLayout.addView(NativeVideoAd.this.expandedDimOverlay);
                     double buttonWidth = (double)NativeVideoAd.this.settingsManager.getValue(LayoutKey.WATCH_AGAIN_WIDTH);
                     sourceHeight = (double)source.getHeight();
                     screenWidth = (double)NativeVideoAd.this.settingsManager.getWidth();
                     // The button is square, its side the configured width scaled by source height
                     // over screen width: 150 * (304 / 1080) = 42.2, cast to 42.
                     int buttonSize = (int)(buttonWidth * (sourceHeight / screenWidth));
                     NativeVideoAd.this.expandedWatchAgainButton = new ImageView(NativeVideoAd.this.context);
                     RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                     buttonParams.addRule(13);
                     NativeVideoAd.this.expandedWatchAgainButton.setLayoutParams(buttonParams);
                     NativeVideoAd.this.expandedWatchAgainButton.setVisibility(8);
                     NativeVideoAd.this.expandedWatchAgainButton.setBackgroundDrawable(NativeVideoAd.this.drawableProvider.getDrawable("btn_watch_again.png"));
                     // show checks only the normal-size watch-again button, which endPlayback
                     // leaves hidden in full screen, so this tap can start a replay.
                     NativeVideoAd.this.expandedWatchAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                           if (NativeVideoAd.this.adManager != null) {
                              NativeVideoAd.this.adManager.onAdEnd();
                           }

                           NativeVideoAd.this.show();
                        }
                     });
                     NativeVideoAd.this.expandedLayout.addView(NativeVideoAd.this.expandedWatchAgainButton);
                     root.addView(NativeVideoAd.this.expandedLayout);
                     return NativeVideoAd.this.expandedLayout;
                  }
               };
            }
         });
         // Every layout pass of the texture reapplies the narrow or wide control layout for the
         // parent's current width.
         this.videoTexture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
               NativeVideoAd.this.layoutForWidth(NativeVideoAd.this.layout.getWidth());
            }
         });
         return this.videoTexture;
      }
   }

   @Override
   public final int getCustomWidth() {
      // Reports the last accepted playback position.
      return this.playbackPosition;
   }

   /**
    * Reports the duration, falling back once to the ad's VideoAsset when none is known;
    * durationFromAd then lets progressPoller overwrite it with the player's value.
    */
   @Override
   public final int getCustomHeight() {
      if (this.videoDuration == -1 && this.adInfo.hasAsset(AssetType.VIDEO)) {
         this.videoDuration = ((VideoAsset)this.adInfo.getAsset(AssetType.VIDEO)).duration;
         this.durationFromAd = true;
      }

      return this.videoDuration;
   }

   /**
    * After the base class applies the new size, the cover and dim overlay get fresh params. The
    * control layout is then recomputed for the auto width or the fixed width, and the icon rules
    * are updated.
    */
   @Override
   public void applySize(CEAdSize size) {
      super.applySize(size);
      if (this.coverImage != null) {
         this.coverImage.setLayoutParams(this.createCenterParams());
      }

      if (this.dimOverlay != null) {
         this.dimOverlay.setLayoutParams(this.createFullParams());
      }

      if (this.adSize.isAutoWidth()) {
         this.layoutForWidth(this.adWidth);
      } else {
         this.layoutForWidth(this.adSize.getWidth());
      }

      this.updateIconRules();
   }

   /**
    * Creates NativeVideoAd instances through the CardFactory interface, reaching the
    * package-private constructor.
    */
   public static final class Factory implements CardFactory {
      @Override
      public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener listener) {
         return new NativeVideoAd(context, adType, adModel, listener);
      }
   }
}
