/*
 * Renders one image ad centred in its layout and drives a list of timer overlays from a
 * self-rescheduling runnable. attachTo builds the image view at the default size and starts
 * loading the image. show starts the ticker on the handler only when overlays exist, and hide
 * stops it and pauses each overlay. The overlays list starts empty, so overlays must be added
 * before show for any ticks to run. A helper builds a top-right close button with pressed-state
 * drawables.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.layout.ScreenLayout3;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.format.TriggerType;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.util.ThreadUtil;

import java.util.ArrayList;

public class ImageCard extends BaseAdView {

  protected ScalableImageView mainView = null;
  protected ImageButton closeButton = null;
  protected ScreenAdapter splashDimens = null;
  protected ScreenLayout3 cardDimens = null;
  protected Runnable progressTicker;

  public ImageCard(
    Context context,
    AdType type,
    AdModel ad,
    CardFactory.CardListener listener
  ) {
    super(context, type, ad, listener);
    // Ticks every overlay and reschedules itself every 100 ms.
    this.progressTicker = new Runnable() {
      @Override
      public final void run() {
        for (TimerListener timer : ImageCard.this.overlays) {
          // Every tick passes 0, so a listener must keep its own time rather than read it from the
          // argument.
          timer.onTick(0);
        }

        // Reschedules only while a handler exists. hide's removeCallbacks is what breaks the loop.
        if (ImageCard.this.handler != null) {
          ImageCard.this.handler.postDelayed(ImageCard.this.progressTicker, 100L);
        }
      }
    };
    this.cardDimens = ScreenLayout3.getInstance(this.context);
    this.splashDimens = ScreenAdapter.getInstance(this.context);
    this.overlays = new ArrayList<>();
  }

  /**
   * Builds an image button pinned to the parent's top-right corner, using rules 10
   * ALIGN_PARENT_TOP and 11 ALIGN_PARENT_RIGHT. The button calls goBack on click and switches
   * between the bg and pressedBg drawables on touch.
   */
  protected final ImageButton createButton(
    int width,
    int height,
    String bg,
    final String pressedBg
  ) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
      width,
      height
    );
    params.addRule(10);
    params.addRule(11);
    // This local shadows the closeButton field, which is left unchanged; the caller keeps the
    // returned button.
    ImageButton closeButton = new ImageButton(this.context);
    closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
    closeButton.setLayoutParams(params);
    closeButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          ImageCard.this.goBack();
        }
      }
    );
    closeButton.setBackgroundDrawable(this.drawableProvider.getDrawable(bg));
    closeButton.setOnTouchListener(
      ThreadUtil.createPressedStateListener(
        this.drawableProvider.getDrawable(pressedBg),
        this.drawableProvider.getDrawable(bg)
      )
    );
    return closeButton;
  }

  @Override
  public void attachTo(RelativeLayout layout) {
    super.attachTo(layout);
    this.resolveTrigger(TriggerType.IMAGE);
    int w = this.getDefaultWidth();
    int h = this.getDefaultHeight();
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
    // 13 is CENTER_IN_PARENT, which centres the image at its default size.
    params.addRule(13);
    this.mainView = this.createImageView(w, h, params);
    this.mainView.setOnTouchListener(this.createTouchListener());
    this.loadImage(AssetType.IMAGE1, this.mainView);
    layout.addView(this.mainView);
  }

  @Override
  public final boolean show() {
    if (!super.show()) {
      return false;
    } else {
      if (this.handler != null && this.overlays.size() > 0) {
        // Removing the callback first keeps repeated show calls from queuing a second tick chain.
        this.handler.removeCallbacks(this.progressTicker);
        this.handler.post(this.progressTicker);
      }

      return true;
    }
  }

  @Override
  public final boolean hide() {
    if (!super.hide()) {
      return false;
    } else {
      // Overlays are paused only when a handler exists, the same condition under which the ticker
      // could have run.
      if (this.handler != null) {
        this.handler.removeCallbacks(this.progressTicker);
        for (TimerListener timer : this.overlays) {
          timer.onPause();
        }
      }

      return true;
    }
  }

  @Override
  public final int getContentWidth() {
    // Content size is the default image size, the same size attachTo gives the image view.
    return this.getDefaultWidth();
  }

  @Override
  public final int getContentHeight() {
    return this.getDefaultHeight();
  }
}
