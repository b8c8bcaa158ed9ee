/*
 * Builds and runs a full-screen splash card on top of BaseAdView's handler, player, overlay list
 * and ad key. attachTo creates the content view, then the replay button, the optional tag and
 * close button, and leaves the wave, the shadows and the skip ticker for subclasses to place. A
 * TextureView's surface arrives asynchronously, so when show asks for playback before it exists,
 * play sets playPending and the surface callback retries. While the video plays, progressTicker
 * reposts itself to feed the overlays. hide, onVideoEnded and destroy cancel it, and destroy also
 * stops the player and releases the surface.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.core.image.CompleteListener;
import com.elderix.sdk.core.image.ErrorListener;
import com.elderix.sdk.core.image.PlayerEngine;
import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.layout.ScreenLayout3;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.model.property.PropertyKey;
import com.elderix.sdk.overlay.CountdownTextView;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ui.view.animation.AnimatedFrameLayout;
import com.elderix.sdk.ui.view.skip.SkipView;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.util.ThreadUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Full-screen splash card: the ad's video (or, without one, its image) centred in the layout, with
 * an optional countdown, a wifi tag and a replay button once the video has ended. Subclasses
 * decide what a click does and where the replay button and tag go; those that show the audio wave,
 * the shadows and the skip countdown built here add them to the layout themselves.
 */
public abstract class BaseSplashCard extends BaseAdView {

  /**
   * Per-context instances that supply the dimensions used below.
   */
  protected ScreenAdapter screenAdapter = null;
  protected ScreenLayout3 screenLayout = null;
  /**
   * Its generated id anchors the shadows and the default tag position, so it must exist before
   * them.
   */
  protected View videoView = null;
  /**
   * Null in the base card; a subclass sets it in addCountdown, and startCountdown adds it to the
   * overlays.
   */
  protected CountdownTextView countdownText = null;
  /**
   * GONE until showReplayViews; onHide makes it GONE again.
   */
  protected ScalableImageView replayView = null;
  protected ScalableImageView wifiTagView = null;
  /**
   * Fixed in attachTo as the inverse of hideCountdown.
   */
  protected boolean hasCountdown = false;
  protected boolean replayEnabled = true;
  /**
   * Set by onVideoEnded and never cleared here.
   */
  protected boolean canReplay = false;
  protected boolean ready = false;
  /**
   * Fixed at construction by whether the ad has a video asset.
   */
  protected boolean videoAd = false;
  /** The audio wave that toggles the sound, and the shadows right of and under the video. */
  protected AnimatedFrameLayout skipView = null;
  /**
   * Built in attachTo but added only through addShadows.
   */
  protected View shadowRight = null;
  protected View shadowBottom = null;
  /** The countdown until the ad may be skipped, and the mask behind it. */
  protected SkipView ticker = null;
  /**
   * A square mask sized by SKIPPABLE_MASK_SIZE; it is built but not added to the layout here.
   */
  protected ScalableImageView backgroundView = null;
  /**
   * Owned here: released when a new texture replaces it, when the texture is destroyed, and in
   * destroy.
   */
  private Surface surface = null;
  /**
   * Set when playback is asked for before a surface exists; cleared once prepare is called.
   */
  private boolean playPending = false;

  /**
   * Ticks the overlays with the player's position every 100 ms while this card owns the player.
   */
  private final Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      // The chain ends by not reposting, so once playback stops or the player is gone the ticks
      // cease.
      if (BaseSplashCard.this.placementValidator == null || !BaseSplashCard.this.isPlaying()) {
        return;
      }
      int position = BaseSplashCard.this.placementValidator.getPosition();
      for (TimerListener timer : BaseSplashCard.this.overlays) {
        timer.onTick(position);
      }
      if (BaseSplashCard.this.handler != null) {
        // Repeating every 100 ms gives about ten ticks per second.
        BaseSplashCard.this.handler.postDelayed(this, 100L);
      }
    }
  };

  private final CompleteListener completeListener = new CompleteListener() {
    @Override
    public final void onComplete(PlayerEngine player) {
      // Completion always goes through onVideoEnded.
      BaseSplashCard.this.onVideoEnded();
    }
  };

  private final ErrorListener errorListener = new ErrorListener() {
    @Override
    public final boolean onError(PlayerEngine player, JSONObject error) {
      // The player gets whatever onPlaybackError returns; the base version always returns true.
      return BaseSplashCard.this.onPlaybackError(player, error);
    }
  };

  public BaseSplashCard(Context context, AdType type, AdModel ad, CardFactory.CardListener listener) {
    super(context, type, ad, listener);
    this.screenAdapter = ScreenAdapter.getInstance(this.context);
    this.screenLayout = ScreenLayout3.getInstance(this.context);
    // Created here, so the wave, the ticker and the countdown can join it later.
    this.overlays = new ArrayList<>();
    this.videoAd = ad.hasAsset(AssetType.VIDEO);
  }

  protected abstract View.OnClickListener createClickListener();

  protected abstract RelativeLayout.LayoutParams createReplayParams();

  /**
   * Params for the wifi tag, or null to pin it top-left with the margins given to createWifiTag.
   */
  protected abstract RelativeLayout.LayoutParams createTagParams();

  /**
   * Adds a countdown under the video; the base card has none.
   */
  protected void addCountdown(ViewGroup layout) {
  }

  @Override
  public void attachTo(RelativeLayout layout) {
    super.attachTo(layout);
    this.hasCountdown = !this.hideCountdown;
    // The content and the replay button share one listener, so a subclass decides what both do.
    View.OnClickListener click = this.createClickListener();
    // The width and height are used only for the image case; a video view takes its size from
    // createLayoutParams.
    this.videoView = this.createContentView(this.getDefaultWidth(), this.getDefaultHeight());
    this.videoView.setOnClickListener(click);
    layout.addView(this.videoView);
    // Called after the video is added; RelativeLayout draws later children on top.
    this.addCountdown(layout);

    if (!this.hideWifiTag) {
      // Zero border and side margins; only the top margin comes from the adapter.
      this.wifiTagView = this.createWifiTag(
        this.screenAdapter.getDimension(ScreenAdapter.Dimension.SPLASH_WIFI_TAG_WIDTH),
        this.screenAdapter.getDimension(ScreenAdapter.Dimension.SPLASH_WIFI_TAG_HEIGHT),
        0,
        this.screenAdapter.getDimension(ScreenAdapter.Dimension.SPLASH_WIFI_TAG_TOP_MARGIN),
        0
      );
      layout.addView(this.wifiTagView);
    }

    // The subclass's params position the button, so the 0 by 0 size is not what sizes it.
    this.replayView = this.createImageView(0, 0, this.createReplayParams());
    this.replayView.setBackgroundDrawable(this.drawableProvider.getDrawable("btn_watch_again.png"));
    this.replayView.setOnClickListener(click);
    this.replayView.setVisibility(View.GONE);
    layout.addView(this.replayView);

    // A subclass's createCloseButton may also return null, and then nothing is added.
    ImageButton closeButton = this.isCloseHidden() ? null : this.createCloseButton();
    if (closeButton != null) {
      layout.addView(closeButton);
    }

    // Subclasses add these views where they want them; the shadows go in through addShadows.
    if (this.adInfo.hasAsset(AssetType.VIDEO) && !this.hideSpeaker) {
      // Only video ads that do not hide the speaker get a wave; as an overlay it receives ticks
      // and pauses.
      this.skipView = this.createSkipButton();
      this.overlays.add(this.skipView);
    }
    // Needs videoView's id, so it can only run after createContentView.
    this.shadowRight = this.createShadow("shadow_right.9.png", RelativeLayout.RIGHT_OF, RelativeLayout.ALIGN_TOP, RelativeLayout.ALIGN_BOTTOM);
    this.shadowBottom = this.createShadow("shadow_bottom.9.png", RelativeLayout.BELOW, RelativeLayout.ALIGN_LEFT, RelativeLayout.ALIGN_RIGHT);
    // For a skippable ad this is NON_SKIPPABLE_TIME; for a non-skippable video it is the full
    // duration; with no video it is 0. A skippable ad whose property is 5000 counts down 5000.
    long skipMillis = this.adInfo.isSkippable() ? (long) this.adInfo.getProperty(PropertyKey.NON_SKIPPABLE_TIME)
      : this.adInfo.hasAsset(AssetType.VIDEO) ? ((VideoAsset) this.adInfo.getAsset(AssetType.VIDEO)).duration : 0L;
    this.ticker = new SkipView(this.context, skipMillis, this.settingsManager.getValue(ScreenLayout2.LayoutKey.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
    // A tap leaves the ad only when the ad is skippable; otherwise taps are ignored.
    this.ticker.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        if (BaseSplashCard.this.isSkippable()) {
          BaseSplashCard.this.goBack();
        }
      }
    });
    this.overlays.add(this.ticker);
    int maskSize = this.settingsManager.getValue(ScreenLayout2.LayoutKey.SKIPPABLE_MASK_SIZE);
    this.backgroundView = this.createImageView(maskSize, maskSize, new RelativeLayout.LayoutParams(maskSize, maskSize));
    // Alpha 64 of 255 gives a quarter-opaque black.
    this.backgroundView.setBackgroundColor(Color.argb(64, 0, 0, 0));
  }

  /**
   * A 9-patch shadow along one side of the video, sized by its image.
   */
  private View createShadow(String image, int side, int alignStart, int alignEnd) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The side rule puts the shadow next to the video and the two align rules stretch it along
    // that edge: RIGHT_OF with ALIGN_TOP and ALIGN_BOTTOM makes a strip as tall as the video on
    // its right.
    params.addRule(side, this.videoView.getId());
    params.addRule(alignStart, this.videoView.getId());
    params.addRule(alignEnd, this.videoView.getId());
    View shadow = new View(this.context);
    // A fresh id for each shadow view.
    shadow.setId(ThreadUtil.generateId());
    shadow.setLayoutParams(params);
    shadow.setBackgroundDrawable(this.drawableProvider.getDrawable(image));
    return shadow;
  }

  protected void addShadows(ViewGroup layout) {
    ThreadUtil.addViews(layout, this.shadowRight, this.shadowBottom);
  }

  protected void refreshLayout() {
    // Before attachTo there is no layout, and the call does nothing.
    if (this.layout != null) {
      this.layout.requestLayout();
    }
  }

  /**
   * The audio wave at the top-left of the card; a tap on it toggles the sound.
   */
  protected AnimatedFrameLayout createSkipButton() {
    AnimatedFrameLayout.SlotData slotData = this.getPortraitSlot();
    // The wave's height is getFrameIndex, the wave height key; its width wraps the bars.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, slotData.getFrameIndex());
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.topMargin = slotData.getFrameDelay();
    lp.leftMargin = slotData.getFrameOffset();
    AnimatedFrameLayout wave = AnimatedFrameLayout.create(this.context, slotData, lp, ScreenController.ScreenMode.NORMAL);
    // Touches go to the base's touchHandler.
    wave.setOnTouchListener(this.touchHandler);
    return wave;
  }

  /**
   * The audio wave of a card held upright: frame index is its height, frame count its width, frame
   * delay and frame offset its top and side margins.
   */
  public final AnimatedFrameLayout.SlotData getPortraitSlot() {
    // Upright, the top and side margins come from two separate keys; the landscape slot below uses
    // the side margin for both.
    return this.createSlotData(
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.S2_ROTATE_P_AUDIO_TOP_MARGIN),
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.S2_ROTATE_P_AUDIO_SIDE_MARGIN));
  }

  public final AnimatedFrameLayout.SlotData getLandscapeSlot() {
    return this.createSlotData(
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_SIDE_MARGIN),
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_SIDE_MARGIN));
  }

  private AnimatedFrameLayout.SlotData createSlotData(final int topMargin, final int sideMargin) {
    return new AnimatedFrameLayout.SlotData() {
      // With 10 px bars and a 2 px shadow, the width is 10*4 - 2*3 = 34 px.
      @Override
      public final int getFrameCount() {
        // Four bars overlapping by their shadows.
        return this.getWidth() * 4 - this.getSpacing() * 3;
      }

      @Override
      public final int getFrameDelay() {
        return topMargin;
      }

      @Override
      public final int getFrameIndex() {
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_WAVE_HEIGHT);
      }

      @Override
      public final int getFrameOffset() {
        return sideMargin;
      }

      @Override
      public final int getTopOffset() {
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_MIN_HEIGHT);
      }

      @Override
      public final int getHeight() {
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_MAX_HEIGHT);
      }

      @Override
      public final int getWidth() {
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_LONG_BAR_WIDTH);
      }

      @Override
      public final int getBottomInset() {
        // The bottom inset and the spacing are both the shadow size.
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_SHDOW_SIZE);
      }

      @Override
      public final int getSpacing() {
        return BaseSplashCard.this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_AUDIO_SHDOW_SIZE);
      }

      @Override
      public final Drawable getTopImage() {
        return BaseSplashCard.this.drawableProvider.getDrawable("stream_eq_shadow_top.png");
      }

      @Override
      public final Drawable getMiddleImage() {
        return BaseSplashCard.this.drawableProvider.getDrawable("stream_eq_shadow_bottom.png");
      }

      @Override
      public final Drawable getLowerImage() {
        return BaseSplashCard.this.drawableProvider.getDrawable("stream_eq_on.png");
      }

      @Override
      public final Drawable getBottomImage() {
        return BaseSplashCard.this.drawableProvider.getDrawable("stream_eq_off.png");
      }
    };
  }

  /**
   * The close button is left out when the non-skippable button is hidden.
   */
  public boolean isCloseHidden() {
    return this.hideSkipButton;
  }

  public boolean isSkippable() {
    return this.adInfo.isSkippable();
  }

  public boolean isVideoAd() {
    return this.videoAd;
  }

  public boolean isEngageLayout() {
    // The base card is never an engage layout.
    return false;
  }

  /**
   * Hides the views drawn over the video.
   */
  public void hideOverlays() {
    // Only the countdown, tag, ticker and mask change; the wave, the shadows and the replay button
    // are untouched.
    ThreadUtil.setVisibility(View.INVISIBLE, this.countdownText, this.wifiTagView, this.ticker, this.backgroundView);
  }

  public void showOverlays() {
    ThreadUtil.setVisibility(View.VISIBLE, this.countdownText, this.wifiTagView, this.ticker, this.backgroundView);
  }

  /**
   * Told when the card is shown again.
   */
  public void onResume() {
  }

  /**
   * Told when the card stops, also when its video has ended.
   */
  public void onPause() {
  }

  /**
   * The skip button at the top-right that leaves the ad, or null for none.
   */
  protected ImageButton createCloseButton() {
    // Sized by the G_SKIP dimensions and pinned to the top-right corner.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      this.screenAdapter.getDimension(ScreenAdapter.Dimension.G_SKIP_WIDTH),
      this.screenAdapter.getDimension(ScreenAdapter.Dimension.G_SKIP_HEIGHT)
    );
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    ImageButton button = new ImageButton(this.context);
    button.setScaleType(ImageView.ScaleType.FIT_XY);
    button.setLayoutParams(params);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Leaves whether or not the ad is skippable, unlike the ticker.
        BaseSplashCard.this.goBack();
      }
    });
    button.setBackgroundDrawable(this.drawableProvider.getDrawable("btn_skip_nm.png"));
    // The touch listener swaps the pressed and normal images.
    button.setOnTouchListener(ThreadUtil.createPressedStateListener(
      this.drawableProvider.getDrawable("btn_skip_at.png"), this.drawableProvider.getDrawable("btn_skip_nm.png")));
    return button;
  }

  /**
   * Params of the content view: the card's size, centred.
   */
  public RelativeLayout.LayoutParams createLayoutParams() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.getDefaultWidth(), this.getDefaultHeight());
    // Centred at the card's default size.
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    return params;
  }

  /**
   * The view in the middle of the card: the video's texture or, without a video, the ad's image.
   */
  protected View createContentView(int width, int height) {
    RelativeLayout.LayoutParams params = this.createLayoutParams();
    View view;
    // A video gets a TextureView and loads no image; anything else shows IMAGE1.
    if (this.adInfo.hasAsset(AssetType.VIDEO)) {
      TextureView textureView = new TextureView(this.context);
      textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
          // The old surface is released first, so a new texture does not leave it unreleased.
          if (BaseSplashCard.this.surface != null) {
            BaseSplashCard.this.surface.release();
          }
          BaseSplashCard.this.surface = new Surface(texture);
          // Picks up a play call that arrived before the surface.
          if (BaseSplashCard.this.playPending) {
            BaseSplashCard.this.play();
          }
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
          // Cleared as well as released, so play waits for the next texture.
          if (BaseSplashCard.this.surface != null) {
            BaseSplashCard.this.surface.release();
          }
          BaseSplashCard.this.surface = null;
          // Returning true lets the TextureView release the SurfaceTexture itself.
          return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
      });
      textureView.setLayoutParams(params);
      view = textureView;
    } else {
      ScalableImageView imageView = this.createImageView(width, height, params);
      // The image is loaded into the view here, as it is created.
      this.loadImage(AssetType.IMAGE1, imageView);
      view = imageView;
    }
    // The id others anchor to is set on either kind of view.
    view.setId(ThreadUtil.generateId());
    return view;
  }

  /**
   * The tag sits at the top-left of the video, maxWidth by maxHeight, padded by borderWidth.
   */
  protected ScalableImageView createWifiTag(int maxWidth, int maxHeight, int borderWidth, int topMargin, int leftRightMargin) {
    // Params from the subclass win; the margins and the alignment to the video apply only to this
    // fallback.
    RelativeLayout.LayoutParams params = this.createTagParams();
    if (params == null) {
      params = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
      params.addRule(RelativeLayout.ALIGN_TOP, this.videoView.getId());
      params.addRule(RelativeLayout.ALIGN_LEFT, this.videoView.getId());
      params.topMargin = topMargin;
      params.leftMargin = leftRightMargin;
      params.rightMargin = leftRightMargin;
    }
    ScalableImageView tag = this.createImageView(maxWidth, maxHeight, params);
    // The same padding on all four sides.
    tag.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    tag.setBackgroundDrawable(this.drawableProvider.getDrawable("wifi_tag.png"));
    return tag;
  }

  @Override
  public boolean show() {
    // If the base refuses to show, nothing plays and onResume is not called.
    if (!super.show()) {
      return false;
    }
    // Playback is requested first, then the subclass is told the card is back.
    this.play();
    this.onResume();
    return true;
  }

  @Override
  public boolean hide() {
    if (!super.hide()) {
      return false;
    }
    if (this.handler != null) {
      // Ticking stops first, then the overlays pause, then the player.
      this.handler.removeCallbacks(this.progressTicker);
    }
    for (TimerListener timer : this.overlays) {
      timer.onPause();
    }
    if (this.placementValidator != null && this.isPlaying()) {
      // The player is paused only if it is actually playing.
      this.placementValidator.pause(this.adKey);
    }
    this.onPause();
    return true;
  }

  /**
   * Plays the video from the start once the surface exists; a card without video plays nothing.
   */
  private void play() {
    // Quiet when there is no video, no player, or playback is already running, so repeated calls
    // do not restart it.
    if (!this.adInfo.hasAsset(AssetType.VIDEO) || this.placementValidator == null || this.isPlaying()) {
      return;
    }
    // A subclass's own content view (a VPAID page) plays without a surface.
    if (this.surface == null && (this.videoView == null || this.videoView instanceof TextureView)) {
      // onSurfaceTextureAvailable calls play again once the surface exists.
      this.playPending = true;
      return;
    }
    this.playPending = false;
    VideoAsset video = (VideoAsset) this.adInfo.getAsset(AssetType.VIDEO);
    // A silent start prepares at volume 0, otherwise at full volume 1.
    this.placementValidator.prepare(this.adManager, this.adKey, this.surface, this.isSilentStart() ? 0.0f : 1.0f,
      this.getVideoUrl(video), false, 0, null, this.completeListener, this.errorListener, null);
    // Ticking starts right after prepare.
    this.startCountdown();
  }

  protected String getVideoUrl(VideoAsset video) {
    // The local path is the storage root followed directly by the asset's file name.
    return FileStorage.getInstance(this.context).rootDir + video.fileName;
  }

  /**
   * Told of a playback error; true when it is handled.
   */
  protected boolean onPlaybackError(PlayerEngine player, JSONObject error) {
    Logger.debug("SPLASH_CARD", "onError, %s", new Object[] { error.toString() });
    // Every error counts as handled.
    return true;
  }

  public final boolean isPlaying() {
    // False whenever there is no player.
    return this.placementValidator != null && this.placementValidator.isPlaying(this.adKey);
  }

  /**
   * Starts ticking the overlays, the countdown among them.
   */
  protected final void startCountdown() {
    // The contains check keeps repeated plays from adding the countdown twice.
    if (this.countdownText != null && !this.overlays.contains(this.countdownText)) {
      this.overlays.add(this.countdownText);
    }
    if (this.handler != null) {
      // Removing before posting keeps a single ticker chain running.
      this.handler.removeCallbacks(this.progressTicker);
      this.handler.post(this.progressTicker);
    }
  }

  /**
   * The video reached its end: the next click replays it.
   */
  protected void onVideoEnded() {
    // Set before anything else, so it holds even if hide throws.
    this.canReplay = true;
    if (this.handler != null) {
      this.handler.removeCallbacks(this.progressTicker);
    }
    // The ad manager hears of the end before the card hides.
    if (this.adManager != null) {
      this.adManager.onVideoEnd();
    }
    try {
      // A failure in hide is logged and does not escape the player's completion callback.
      this.hide();
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  protected final void showReplayViews() {
    // Reverted to GONE by onHide.
    ThreadUtil.setVisibility(View.VISIBLE, this.replayView);
  }

  @Override
  public void onHide() {
    ThreadUtil.setVisibility(View.GONE, this.replayView);
  }

  @Override
  public int getContentWidth() {
    // Both content dimensions are the card's default size.
    return this.getDefaultWidth();
  }

  @Override
  public int getContentHeight() {
    return this.getDefaultHeight();
  }

  @Override
  public void destroy() {
    // Teardown runs in order: the ticker, then the player for adKey, then the surface, then the
    // base.
    if (this.handler != null) {
      this.handler.removeCallbacks(this.progressTicker);
    }
    if (this.placementValidator != null) {
      this.placementValidator.stop(this.adKey);
    }
    if (this.surface != null) {
      this.surface.release();
      this.surface = null;
    }
    super.destroy();
  }
}
