/*
 * Adapts the shared splash card to a static image. It sizes the replay control and wifi tag from
 * ScreenAdapter dimensions and restarts showing on click. When replay is enabled and nothing is
 * playing, it shows the replay controls after playback ends. It supplies no tag layout params.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ui.view.ScalableImageView;

public class SplashImageCard extends BaseSplashCard {

  public SplashImageCard(
    Context context,
    AdType type,
    AdModel ad,
    CardFactory.CardListener listener
  ) {
    super(context, type, ad, listener);
  }

  @Override
  protected final View.OnClickListener createClickListener() {
    return new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // The steps run in order: the manager is notified first, then a pending replay is consumed
        // and the card hidden, then show runs. A replay click therefore hides the card before
        // showing it again.
        if (SplashImageCard.this.adManager != null) {
          SplashImageCard.this.adManager.onAdStart();
        }

        if (SplashImageCard.this.canReplay) {
          SplashImageCard.this.canReplay = false;
          SplashImageCard.this.onHide();
        }

        SplashImageCard.this.show();
      }
    };
  }

  @Override
  protected RelativeLayout.LayoutParams createReplayParams() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      this.screenAdapter.getDimension(ScreenAdapter.Dimension.REPLAY_WIDTH),
      this.screenAdapter.getDimension(ScreenAdapter.Dimension.REPLAY_HEIGHT)
    );
    // 13 is CENTER_IN_PARENT, so the replay control sits centred in the card.
    params.addRule(13);
    return params;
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
