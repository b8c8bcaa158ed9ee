/*
 * Defines how an ad view is built from a context, ad type and ad model, and the callbacks that
 * view reports through. The callbacks cover user actions, URL events, video playback, progress,
 * visibility, full screen and errors.
 */
package com.elderix.sdk.ad.render;

import android.content.Context;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;

import java.util.List;

public interface CardFactory {
  /**
   * Builds the view for one ad; CardFactoryRegistry looks up one implementation per ad format.
   */
  BaseAdView create(
    Context ctx,
    AdType type,
    AdModel ad,
    CardFactory.CardListener listener
  );

  public interface CardListener {
    void onSkip();

    void onClose();

    void onReplay();

    void onOpenUrl(String url);

    void onMute();

    void onUnmute();

    void onExpand();

    void onCollapse();

    void onClickThrough(String url);

    void onSkipUrl(String url);

    void onUnmuteUrl(String url);

    void onFallbackUrl(String url);

    void onTrackingUrls(List<String> urls);

    void onRewind();

    void onVideoStart();

    void onVideoPause();

    void onVideoResume();

    void onVideoComplete();

    /**
     * Reports the playback position against the total duration, both as ints.
     */
    void onProgressChanged(int currentTime, int totalTime);

    void onShow();

    void onDismiss();

    void onFinish();

    void onFullScreen();

    void onExitFullScreen();

    void onVideoError(String errorMsg);

    void onImageLoaded(String url);

    void onVideoUrlLoaded(String url);

    void onRetry();
  }
}
