/*
 * Builds a card-style ad container. A root RelativeLayout holds a black content layout, sized
 * either from an explicit CEAdSize or from the card width and computed content height. When a
 * listener exists, the root also holds a background RootLayout wired to that listener. setReady
 * and setLayoutSize each create a fresh root and run buildCard. applySize only resizes the
 * existing content and background views, so buildCard must have run first. Subclasses hook in
 * through onCardAttached and onContentWidthChanged and can use addShadows, getAssetHeight and
 * updateNarrowMode. isFullSize and narrowScreen decide whether the progress and counter overlays
 * are expanded or hidden.
 */
package com.elderix.sdk.ad.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.ui.view.RootLayout;
import com.elderix.sdk.util.ThreadUtil;
import com.torrobex.sdk.CEAdSize;

import java.util.ArrayList;

public class CardLayout extends BaseAdView {

  protected static final int TEXT_GRAY = Color.parseColor("#999999");
  final String borderColorHex = "#E7E7E7";
  protected RelativeLayout contentLayout = null;
  protected View shadowTop = null;
  protected View shadowBottom = null;
  protected View shadowLeft = null;
  protected View shadowRight = null;
  protected ImageView logoImage = null;
  protected ArrayList<View> childViews = null;
  protected RelativeLayout bottomBar = null;
  protected ImageView mainImage = null;
  protected TextView titleText = null;
  protected LinearLayout footerBar = null;
  protected TextView ctaText = null;
  protected TextView descText = null;
  protected boolean hasCountdown = false;
  /**
   * Zero whenever hasBorder is false. Otherwise it is added on both sides in getContentWidth and
   * getContentHeight2.
   */
  protected int borderSize = 0;
  protected int borderColor = Color.parseColor("#E7E7E7");
  protected int canReplay = 0;
  protected int contentPadding = 0;
  protected int minHeight = 0;
  protected boolean hasBorder = true;
  /**
   * Set by updateNarrowMode. addProgressView reads it to hide or show a newly added progress view.
   */
  protected boolean narrowScreen = false;
  protected RootLayout backgroundView = null;
  /**
   * True only when the ad size is both full width and full height. It is recomputed in buildCard
   * and in applySize.
   */
  protected boolean isFullSize = false;

  public CardLayout(
    Context context,
    AdType type,
    AdModel ad,
    CardFactory.CardListener listener
  ) {
    super(context, type, ad, listener);
    // Starts the card width at the configured CARD_BD_W value. getContentWidth, getAssetHeight,
    // the background view and the auto-size branches all read adWidth later.
    this.adWidth = this.settingsManager.getValue(
      ScreenLayout2.LayoutKey.CARD_BD_W
    );
  }

  @Override
  @SuppressLint({ "NewApi" })
  public void setReady(int widthSpecModeAtMost) {
    super.setReady(widthSpecModeAtMost);
    // Integer.MIN_VALUE is treated as no usable width and is replaced by the configured card
    // width.
    if (widthSpecModeAtMost == Integer.MIN_VALUE) {
      widthSpecModeAtMost =
        this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_BD_W);
    }
    // Each call creates a new root, and buildCard then replaces this.layout with it, so the
    // previous view tree is not reused.
    RelativeLayout root = new RelativeLayout(this.context);
    CEAdSize adSize = new CEAdSize(
      this.context,
      widthSpecModeAtMost,
      -2
    );
    this.buildCard(root, adSize);
  }

  @Override
  public void setLayoutSize(CEAdSize adSize) {
    super.setLayoutSize(adSize);
    // Same rebuild as setReady, but the size comes from the caller instead of from a width alone.
    RelativeLayout root = new RelativeLayout(this.context);
    this.buildCard(root, adSize);
  }

  /**
   * The steps run in order: border size and adSize are settled first, then isFullSize and overlay
   * expansion. The layout field is assigned before the content layout is added to it.
   * onCardAttached runs before the background view is inserted.
   */
  private void buildCard(RelativeLayout layout, CEAdSize adSize) {
    // The border is always turned off, so the bordered branches never run.
    this.hasBorder = false;
    this.borderSize =
      this.hasBorder ? this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_BORDER_SZ) : 0;
    // computeAdSize fills this.adSize, which the full-size check and the sizing branch below both
    // read.
    this.computeAdSize(adSize);
    // For example, a size that is full width but has auto height gives false, so the progress view
    // and counter stay collapsed.
    this.isFullSize =
      this.adSize.isFullWidth() && this.adSize.isFullHeight();
    if (this.progressView != null) {
      this.progressView.setExpanded(this.isFullSize);
    }

    if (this.adCounter != null) {
      this.adCounter.setExpanded(this.isFullSize);
    }

    this.layout = layout;
    this.layout.setEnabled(false);
    this.layout.setOnTouchListener(this.createTouchListener());
    this.contentLayout = new RelativeLayout(this.context);
    if (this.hasBorder) {
      RelativeLayout.LayoutParams w = new RelativeLayout.LayoutParams(
        -1,
        this.getContentHeight2()
      );
      this.contentLayout.setLayoutParams(w);
      this.applyPadding();
      this.contentLayout.setBackgroundColor(this.borderColor);
    } else {
      int w1;
      int h;
      // The explicit width and height are used only when neither is auto. Otherwise the card uses
      // adWidth and getContentHeight2. For example, adWidth 720 with adHeight 405 and no border
      // gives 720 by 405.
      if (
        !this.adSize.isAutoWidth() && !this.adSize.isAutoHeight()
      ) {
        w1 = this.adSize.getWidth();
        h = this.adSize.getHeight();
      } else {
        w1 = this.adWidth;
        h = this.getContentHeight2();
      }

      RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        w1,
        h
      );
      this.contentLayout.setLayoutParams(p);
      // -16777216 is opaque black, 0xFF000000, used as the content background.
      this.contentLayout.setBackgroundColor(-16777216);
      // The root wraps its width but takes the same height as the content layout.
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        -2,
        h
      );
      this.layout.setLayoutParams(layoutParams);
    }

    this.layout.addView(this.contentLayout);
    this.onCardAttached(this.contentLayout);
    // The background view exists only when there is a listener. applySize resizes it under the
    // same check.
    if (this.listener != null) {
      this.backgroundView = new RootLayout(this.context);
      RelativeLayout.LayoutParams w2 = new RelativeLayout.LayoutParams(
        this.adWidth,
        this.getContentHeight2()
      );
      this.backgroundView.setLayoutParams(w2);
      this.backgroundView.setBackgroundDrawable(null);
      this.backgroundView.listener = this.listener;
      // Inserted below the last child so it stays behind the top view.
      this.layout.addView(
        this.backgroundView,
        this.layout.getChildCount() - 1
      );
    }

    this.addDetectView(this.layout);
  }

  @Override
  public final View getContentView() {
    // Returns the root once buildCard has run. Before any build, both fields are null, so null is
    // returned.
    return this.layout != null ? this.layout : this.contentLayout;
  }

  protected int getDefaultHeight2() {
    return 300;
  }

  protected void onCardAttached(RelativeLayout l) {}

  /**
   * Content height is adHeight plus top and bottom padding plus the border on both sides. For
   * example, adHeight 400 with padding 10 and border 2 gives 424. With no border both extras are
   * 0, so 405 stays 405.
   */
  protected int getContentHeight2() {
    int topBottomPadding = this.hasBorder
      ? this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_T_BTM_PD)
      : 0;
    return this.adHeight + topBottomPadding * 2 + this.borderSize * 2;
  }

  /**
   * Pads the content layout when bordered and the root otherwise. In the unbordered case the
   * values are 0, which clears any padding on the root.
   */
  private void applyPadding() {
    int topBottomPadding = this.hasBorder
      ? this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_T_BTM_PD)
      : 0;
    int leftRightPadding = this.hasBorder
      ? this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_L_R_PD)
      : 0;
    if (this.hasBorder && this.contentLayout != null) {
      this.contentLayout.setPadding(
        leftRightPadding,
        topBottomPadding,
        leftRightPadding,
        topBottomPadding
      );
    } else if (this.layout != null) {
      this.layout.setPadding(
        leftRightPadding,
        topBottomPadding,
        leftRightPadding,
        topBottomPadding
      );
    }
  }

  /**
   * Lays four nine-patch shadow strips, each borderSize thick, around the view whose id is
   * fillParentViewId. The bottom edge anchors to bottomViewId when such a view exists in the
   * layout, otherwise to the filled view. The rule values are RelativeLayout's: 0 LEFT_OF, 1
   * RIGHT_OF, 2 ABOVE, 3 BELOW, 5 ALIGN_LEFT, 6 ALIGN_TOP, 7 ALIGN_RIGHT, 8 ALIGN_BOTTOM. The
   * method does nothing when hasBorder is false.
   */
  protected void addShadows(ViewGroup layout) {
    if (this.hasBorder) {
      int bottomViewId;
      if (layout.findViewById(CardLayout.bottomViewId) != null) {
        bottomViewId = CardLayout.bottomViewId;
      } else {
        bottomViewId = fillParentViewId;
      }

      RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
        this.borderSize,
        -2
      );
      p.addRule(0, fillParentViewId);
      p.addRule(6, fillParentViewId);
      p.addRule(8, bottomViewId);
      this.shadowLeft = new View(this.context);
      this.shadowLeft.setId(leftViewId);
      this.shadowLeft.setLayoutParams(p);
      this.shadowLeft.setBackgroundDrawable(
        this.drawableProvider.getDrawable("shadow_left.9.png")
      );
      RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
        -2,
        this.borderSize
      );
      // The top strip sits above the left strip and starts at its left edge, so it covers the
      // top-left corner and runs to the content's right edge.
      p1.addRule(2, leftViewId);
      p1.addRule(5, leftViewId);
      p1.addRule(7, fillParentViewId);
      this.shadowTop = new View(this.context);
      this.shadowTop.setId(topViewId);
      this.shadowTop.setLayoutParams(p1);
      this.shadowTop.setBackgroundDrawable(
        this.drawableProvider.getDrawable("shadow_top.9.png")
      );
      RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
        this.borderSize,
        -2
      );
      p2.addRule(1, fillParentViewId);
      p2.addRule(6, topViewId);
      p2.addRule(8, bottomViewId);
      this.shadowRight = new View(this.context);
      this.shadowRight.setId(rightViewId);
      this.shadowRight.setLayoutParams(p2);
      this.shadowRight.setBackgroundDrawable(
        this.drawableProvider.getDrawable("shadow_right.9.png")
      );
      RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
        -2,
        this.borderSize
      );
      // The bottom strip runs from the top strip's left edge to the right strip's right edge, so
      // it covers both bottom corners.
      p3.addRule(3, bottomViewId);
      p3.addRule(5, topViewId);
      p3.addRule(7, rightViewId);
      this.shadowBottom = new View(this.context);
      this.shadowBottom.setId(centerViewId);
      this.shadowBottom.setLayoutParams(p3);
      this.shadowBottom.setBackgroundDrawable(
        this.drawableProvider.getDrawable("shadow_bottom.9.png")
      );
      ThreadUtil.addViews(
        layout,
        new View[] {
          this.shadowLeft,
          this.shadowTop,
          this.shadowRight,
          this.shadowBottom
        }
      );
    }
  }

  @Override
  public final int getContentWidth() {
    // Width counts the border on both sides. For example, adWidth 720 with borderSize 0 gives 720.
    return this.adWidth + this.borderSize * 2;
  }

  @Override
  public final int getContentHeight() {
    this.getDefaultHeight2();
    // Returns the same value buildCard uses for the content and background heights.
    return this.getContentHeight2();
  }

  protected final int getAssetHeight(AssetType type) {
    // The model must hold an asset of this type, because asset.kind is read directly. Kinds other
    // than image and video give 0.
    AdAsset asset = this.adInfo.getAsset(type);
    int w = 0;
    int h = 0;
    if (asset.kind == AdAsset.AssetKind.IMAGE) {
      w = ((ImageAsset) asset).width;
      h = ((ImageAsset) asset).height;
    } else {
      if (asset.kind != AdAsset.AssetKind.VIDEO) {
        return 0;
      }

      w = ((VideoAsset) asset).width;
      h = ((VideoAsset) asset).height;
    }

    // Height scaled to the card width, keeping the asset's aspect ratio; a width of 0 gives 0.
    if (w == 0) {
      return 0;
    }
    // For example, a 1280x720 video on a 640-wide card gives floor(720 * 0.5) = 360.
    return (int) Math.floor((float) h * ((float) this.adWidth / (float) w));
  }

  @Override
  public void applySize(CEAdSize adSize) {
    // Resizes the views made by buildCard in place rather than rebuilding them. contentLayout and
    // layout must exist, and backgroundView must exist whenever listener is set.
    super.applySize(adSize);
    this.isFullSize =
      this.adSize.isFullWidth() && this.adSize.isFullHeight();
    if (this.progressView != null) {
      this.progressView.setExpanded(this.isFullSize);
    }

    if (this.adCounter != null) {
      this.adCounter.setExpanded(this.isFullSize);
    }

    RelativeLayout.LayoutParams p;
    if (this.hasBorder) {
      p = new RelativeLayout.LayoutParams(-1, this.getContentHeight2());
    } else {
      // Mutates the content layout's current params. In the auto case the height is adHeight
      // alone, which matches getContentHeight2 when there is no border.
      p = (RelativeLayout.LayoutParams) this.contentLayout.getLayoutParams();
      if (
        !this.adSize.isAutoWidth() && !this.adSize.isAutoHeight()
      ) {
        p.width = this.adSize.getWidth();
        p.height = this.adSize.getHeight();
      } else {
        p.width = this.adWidth;
        p.height = this.adHeight;
      }
    }

    this.contentLayout.setLayoutParams(p);
    if (this.listener != null) {
      RelativeLayout.LayoutParams w = new RelativeLayout.LayoutParams(
        this.adWidth,
        this.getContentHeight2()
      );
      this.backgroundView.setLayoutParams(w);
    }

    // layout.getWidth() is 0 until the root has been laid out. After the callback, resizing is
    // cleared to mark the resize as done.
    this.onContentWidthChanged(this.layout.getWidth());
    this.resizing = false;
  }

  protected void onContentWidthChanged(int width) {}

  @Override
  public final void addProgressView() {
    super.addProgressView();
    if (this.progressView != null) {
      this.progressView.setExpanded(
        this.isFullSize
      );
    }

    if (this.narrowScreen) {
      ThreadUtil.setVisibility(8, new View[] { this.progressView });
    } else {
      ThreadUtil.setVisibility(0, new View[] { this.progressView });
    }
  }

  // Hides the overlays when the card is narrower than half the screen.
  protected void updateNarrowMode(int width) {
    // For example, a 500-wide card on a 1080-wide screen gives 0.46, which is narrow. A 540-wide
    // card gives exactly 0.5, which is not narrow.
    this.narrowScreen = (float) width
        / (float) this.settingsManager.getWidth() < 0.5F;
    if (this.narrowScreen) {
      ThreadUtil.setVisibility(8, new View[] { this.adCounter, this.progressView, this.sponsorIconView });
    } else {
      ThreadUtil.setVisibility(0, new View[] { this.adCounter, this.progressView, this.sponsorIconView });
    }
  }
}
