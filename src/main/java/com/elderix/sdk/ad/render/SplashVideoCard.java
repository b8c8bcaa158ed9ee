/*
 * Adapts the shared splash card to video. The constructor fits the video asset inside the content
 * area once, and getDefaultWidth and getDefaultHeight report that fitted size. A countdown can be
 * anchored to the video view's bottom-left corner, and the replay control is sized from
 * ScreenLayout3. A click restarts showing. When replay is enabled and nothing is playing, replay
 * controls appear after the video ends.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.layout.ScreenLayout3;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.overlay.CountdownTextView;

public class SplashVideoCard extends BaseSplashCard {

  /**
   * Set only in the constructor, so a later change to the content size does not update them.
   */
  private int scaledWidth;
  private int scaledHeight;

  public SplashVideoCard(
    Context context,
    AdType type,
    AdModel ad,
    CardFactory.CardListener listener
  ) {
    super(context, type, ad, listener);
    int maxH = this.screenLayout.getSize(ScreenLayout3.LayoutKey.CONTENT_HEIGHT);
    int maxW = this.screenLayout.getSize(ScreenLayout3.LayoutKey.CONTENT_WIDTH);
    // The ad must carry a VIDEO asset, since the cast and the width and height reads depend on it.
    VideoAsset srcAsset = (VideoAsset) ad.getAsset(AssetType.VIDEO);
    int srcH = srcAsset.height;
    float srcW = srcAsset.width;
    float wRatio = (float) maxW / srcW;
    float hRatio = (float) maxH / (float) srcH;
    // Fit the video inside the content area, keeping its aspect ratio.
    if (wRatio > hRatio) {
      // For example, a 1920x1080 video in 1080x1920 content gives wRatio 0.5625 and hRatio about
      // 1.78. The else branch runs, giving width 1080 and height 607.
      this.scaledWidth = (int) (srcW * hRatio);
      this.scaledHeight = maxH;
    } else {
      this.scaledWidth = maxW;
      this.scaledHeight = (int) ((float) srcH * wRatio);
    }
  }

  /**
   * Runs only when hasCountdown is set. videoView must already have its id, because rules 8
   * ALIGN_BOTTOM and 5 ALIGN_LEFT anchor the text to it.
   */
  protected final void addCountdown(ViewGroup layout) {
    if (this.hasCountdown) {
      if (this.hasCountdown) {
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
          this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_COUNTDOWN_TEXT_WIDTH),
          this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_COUNTDOWN_TEXT_SIZE)
        );
        textParams.addRule(8, this.videoView.getId());
        textParams.addRule(5, this.videoView.getId());
        textParams.leftMargin =
          this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_COUNTDOWN_SIDE_MARGIN);
        textParams.bottomMargin =
          this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_COUNTDOWN_BOTTOM_MARGIN);
        // The countdown starts from the video asset's duration. G_COUNTDOWN_TEXT_SIZE serves both
        // as the text size and as the view's height.
        this.countdownText =
          new CountdownTextView(
            this.context,
            ((VideoAsset) this.adInfo.getAsset(AssetType.VIDEO)).duration,
            this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_COUNTDOWN_TEXT_SIZE)
          );
        this.countdownText.setLayoutParams(textParams);
      } else {
        this.countdownText = null;
      }

      layout.addView(this.countdownText);
      // The countdown is started only after its view has been added to the layout.
      this.startCountdown();
    }
  }

  @Override
  protected final RelativeLayout.LayoutParams createReplayParams() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.REPLAY_WIDTH),
      this.screenLayout.getSize(ScreenLayout3.LayoutKey.REPLAY_HEIGHT)
    );
    // 13 is CENTER_IN_PARENT, so the replay control is centred.
    params.addRule(13);
    return params;
  }

  @Override
  protected final View.OnClickListener createClickListener() {
    return new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // The manager is notified first, then any pending replay is consumed and the card hidden
        // before show runs again.
        if (SplashVideoCard.this.adManager != null) {
          SplashVideoCard.this.adManager.onAdStart();
        }

        if (SplashVideoCard.this.canReplay) {
          SplashVideoCard.this.canReplay = false;
          SplashVideoCard.this.onHide();
        }

        SplashVideoCard.this.show();
      }
    };
  }

  @Override
  protected final int getDefaultWidth() {
    // Returns the width fitted in the constructor; getDefaultHeight below returns its matching
    // height.
    return this.scaledWidth;
  }

  @Override
  protected final int getDefaultHeight() {
    return this.scaledHeight;
  }

  @Override
  protected void onVideoEnded() {
    super.onVideoEnded();
    if (this.replayEnabled && !this.isPlaying()) {
      this.showReplayViews();
    }
  }

  @Override
  protected final ScalableImageView createWifiTag(
    int maxWidth,
    int maxHeight,
    int borderWidth,
    int topMargin,
    int leftRightMargin
  ) {
    // Ignores the width, height, border and top margin passed in and uses splash dimensions with a
    // zero border. Only leftRightMargin is passed through.
    return super.createWifiTag(
      this.screenAdapter.getDimension(
        ScreenAdapter.Dimension.SPLASH_WIFI_TAG_WIDTH
      ),
      this.screenAdapter.getDimension(
        ScreenAdapter.Dimension.SPLASH_WIFI_TAG_HEIGHT
      ),
      0,
      this.screenAdapter.getDimension(
        ScreenAdapter.Dimension.SPLASH_WIFI_TAG_TOP_MARGIN
      ),
      leftRightMargin
    );
  }

  @Override
  protected RelativeLayout.LayoutParams createTagParams() {
    return null;
  }
}
