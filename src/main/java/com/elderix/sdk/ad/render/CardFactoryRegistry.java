/*
 * Holds one process-wide table from AdFormat ordinal to the CardFactory that builds that format's
 * view, filled once in a static initializer. After the table is filled, every registered ordinal
 * is also marked true in a parallel SparseBooleanArray, so callers can ask which formats can be
 * rendered. Both arrays are static and shared. getEnabledTypes hands out the array itself, not a
 * copy. Each factory instance is created once and reused for every ad of its format.
 */
package com.elderix.sdk.ad.render;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.render.layout.AdLayoutFactory;
import com.elderix.sdk.render.layout.AdViewFactory;
import com.elderix.sdk.render.layout.CardPosterAdView;
import com.elderix.sdk.render.layout.CardPosterLayout;
import com.elderix.sdk.render.layout.CoverVideoLayout;
import com.elderix.sdk.render.layout.CustomAdView;
import com.elderix.sdk.render.layout.EmptyAdLayout;
import com.elderix.sdk.render.layout.EngageLayout;
import com.elderix.sdk.render.layout.ExternalViewLayout;
import com.elderix.sdk.render.layout.ImageAdLayout;
import com.elderix.sdk.render.layout.ImageAdView;
import com.elderix.sdk.render.layout.ImageCarouselAd;
import com.elderix.sdk.render.layout.ImageSlideshowLayout;
import com.elderix.sdk.render.layout.NativeVideoAd;
import com.elderix.sdk.render.layout.SkipAdLayout;
import com.elderix.sdk.render.layout.SkipButtonWebAdView;
import com.elderix.sdk.render.layout.SkipSponsorLayout;
import com.elderix.sdk.render.layout.VastVideoAd;
import com.elderix.sdk.render.layout.VideoEndCardLayout;
import com.elderix.sdk.render.layout.VideoPosterAdView;
import com.elderix.sdk.render.layout.VpaidLayout;
import com.elderix.sdk.render.layout.VpaidLayout2;
import com.elderix.sdk.render.layout.VpaidVideoAd;

// Maps each ad format's ordinal to the factory that renders it.
public final class CardFactoryRegistry {

  /**
   * Keyed by AdFormat.ordinal(). A format with no put below has no entry, and getFactory returns
   * null for it.
   */
  private static SparseArray<CardFactory> factories;
  /**
   * Holds the same keys as factories, each set to true. A format that is missing reads as false
   * through SparseBooleanArray.get.
   */
  private static SparseBooleanArray enabledTypes;

  static {
    factories = new SparseArray<CardFactory>();
    enabledTypes = new SparseBooleanArray();
    // Each put binds one format to one factory. SparseArray keeps one value per key, so a second
    // put with the same ordinal would replace the first.
    factories.put(
      AdFormat.SPLASH2_WEBVIEW.ordinal(),
      new SkipButtonWebAdView.SkipButtonAdViewFactory()
    );
    factories.put(
      AdFormat.SPLASH2_VIDEO_GENERAL.ordinal(),
      new AdLayoutFactory.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_IMAGE_GENERAL_L.ordinal(),
      new SkipAdLayout.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_IMAGE_GENERAL_P.ordinal(),
      new SkipSponsorLayout.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_VIDEO_ENDCARD.ordinal(),
      new VideoEndCardLayout.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_CUSTOM.ordinal(),
      new EmptyAdLayout.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_VIDEO_VPAID_ENDCARD.ordinal(),
      new VpaidVideoAd.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_VIDEO_VAST.ordinal(),
      new VastVideoAd.Factory()
    );
    factories.put(
      AdFormat.SPLASH2_VIDEO_VPAID.ordinal(),
      new AdViewFactory.Factory()
    );
    // Native formats start here. The 23 puts cover splash, native and card formats, and each put
    // uses a distinct format.
    factories.put(AdFormat.NATIVE_IMAGE.ordinal(), new ImageAdLayout.Factory());
    factories.put(
      AdFormat.NATIVE_CUSTOM.ordinal(),
      new ExternalViewLayout.Factory()
    );
    factories.put(
      AdFormat.NATIVE_VIDEO_VPAID.ordinal(),
      new VpaidLayout2.Factory()
    );
    factories.put(
      AdFormat.NATIVE_VIDEO.ordinal(),
      new NativeVideoAd.Factory()
    );
    factories.put(
      AdFormat.NATIVE_ANIMATION.ordinal(),
      new ImageSlideshowLayout.Factory()
    );
    // Card formats follow. Like the entries above, each factory here is a single instance shared
    // by all lookups.
    factories.put(
      AdFormat.CARD_ANIMATION_GENERAL.ordinal(),
      new ImageCarouselAd.Factory()
    );
    factories.put(
      AdFormat.CARD_VIDEO_VAST.ordinal(),
      new CoverVideoLayout.CoverVideoFactory()
    );
    factories.put(
      AdFormat.CARD_VIDEO_GENERAL.ordinal(),
      new EngageLayout.EngageFactory()
    );
    factories.put(
      AdFormat.CARD_IMAGE_POSTER.ordinal(),
      new CardPosterLayout.CardPosterFactory()
    );
    factories.put(
      AdFormat.CARD_IMAGE_GENERAL.ordinal(),
      new ImageAdView.ImageAdViewFactory()
    );
    factories.put(
      AdFormat.CARD_ANIMATION_POSTER.ordinal(),
      new CardPosterAdView.CardPosterAdViewFactory()
    );
    factories.put(
      AdFormat.CARD_CUSTOM.ordinal(),
      new CustomAdView.CustomViewAdViewFactory()
    );
    factories.put(
      AdFormat.CARD_VIDEO_POSTER.ordinal(),
      new VideoPosterAdView.VideoPosterFactory()
    );
    factories.put(
      AdFormat.CARD_VIDEO_VPAID.ordinal(),
      new VpaidLayout.VpaidFactory()
    );

    // Runs after every put, so exactly the registered ordinals are marked enabled. keyAt walks the
    // keys in ascending order.
    for (int i = 0; i < factories.size(); ++i) {
      enabledTypes.put(factories.keyAt(i), true);
    }
  }

  /**
   * A null type throws NullPointerException because ordinal() is called on it. A format without a
   * factory gives null.
   */
  public static CardFactory getFactory(AdFormat type) {
    return factories.get(type.ordinal());
  }

  /**
   * Returns the live shared array, so a caller that writes to it changes what every other caller
   * sees.
   */
  public static SparseBooleanArray getEnabledTypes() {
    return enabledTypes;
  }

}
