/*
 * Renders a card that shows the IMAGE1 asset as a single image. onCardAttached builds the image
 * view, the touch handling, the shadows and the optional overlays. Its height is derived from the
 * image's aspect ratio at the current width. When the content width changes, the image params are
 * rebuilt, narrow mode is updated and the ad view is repositioned. layoutAdView places the ad
 * view, and the debug text when debug logging is on, centered three border widths below the top.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardLayout;

public class ImageAdView extends CardLayout {

    public ImageAdView(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
    }

    /**
     * Sizes the image to the current adWidth and the IMAGE1 asset height, centered (rule 13), with
     * a top margin of one border; a new object is returned on each call.
     */
    private RelativeLayout.LayoutParams applyPadding() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, getAssetHeight(AssetType.IMAGE1));
        layoutParams.addRule(13);
        layoutParams.topMargin = borderSize;
        return layoutParams;
    }

    @Override
    public void layoutAdView() {
        if (layout != null && adView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, getAssetHeight(AssetType.IMAGE1));
            layoutParams.addRule(13);
            layoutParams.topMargin = borderSize * 3;
            if (SdkConfig.debugLogging) {
                // The debug text is removed before it is added again, so it is never added while
                // it already has a parent and it ends up above earlier children.
                layout.removeView(debugText);
                debugText.setLayoutParams(layoutParams);
                layout.addView(debugText);
            }
            layout.removeView(adView);
            // A separate params object is built for adView so it does not share one instance with
            // the debug text.
            layoutParams = new RelativeLayout.LayoutParams(adWidth, getAssetHeight(AssetType.IMAGE1));
            layoutParams.addRule(13);
            layoutParams.topMargin = borderSize * 3;
            adView.setLayoutParams(layoutParams);
            layout.addView(adView);
        }
    }

    @Override
    public final void onCardAttached(RelativeLayout relativeLayout) {
        logoImage = new ImageView(context);
        // -1 is the ARGB value 0xFFFFFFFF, so an opaque white background shows until the image
        // loads or where it has no content.
        logoImage.setBackgroundColor(-1);
        logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
        logoImage.setLayoutParams(applyPadding());
        logoImage.setOnTouchListener(createTouchListener());
        relativeLayout.setEnabled(true);
        // Both the image and the card layout get touch listeners, so a touch on either one reaches
        // the card's handling.
        relativeLayout.setOnTouchListener(createTouchListener());
        // The fill-parent id marks the image as the view that fills the card.
        logoImage.setId(fillParentViewId);
        loadImage(AssetType.IMAGE1, logoImage);
        relativeLayout.addView(logoImage);
        addShadows((ViewGroup) relativeLayout);
        // The ad icon and the sponsor icon are each added only when not hidden and when their
        // factory method returns a view.
        if (!hideAdIcon) {
            iconView = createAdIcon(false, 0);
            if (iconView != null) {
                relativeLayout.addView(iconView);
            }
        }
        if (!hideSponsorIcon) {
            // The sponsor icon's width, height and margin come from the layout settings.
            sponsorIconView = createSponsorIcon(settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_W), settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_H), settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_MG), false, 0, false);
            if (sponsorIconView != null) {
                relativeLayout.addView(sponsorIconView);
            }
        }
        if (progressView != null) {
            relativeLayout.addView(progressView);
        }
        if (adCounter != null) {
            relativeLayout.addView(adCounter);
        }
        // Narrow mode is set from the width in use at attach time; onContentWidthChanged updates
        // it later.
        updateNarrowMode(adWidth);
    }

    @Override
    public final void onContentWidthChanged(int width) {
        super.onContentWidthChanged(width);
        // logoImage exists only after onCardAttached, so this method expects the card to be
        // attached first.
        logoImage.setLayoutParams(applyPadding());
        updateNarrowMode(width);
        layoutAdView();
    }

    @Override
    public final int getDefaultHeight2() {
        // The stored image's width and height set the aspect ratio used below.
        ImageAsset imageAsset = (ImageAsset) adInfo.getAsset(AssetType.IMAGE1);
        int imageWidth = imageAsset.width;
        int imageHeight = imageAsset.height;
        // An image with no width gives height 0.
        if (imageWidth == 0) {
            return 0;
        }
        // keep the image's aspect ratio at the current width
        adHeight = (int) ((((float) adWidth) / ((float) imageWidth)) * ((float) imageHeight));
        return adHeight;
    }

    public static final class ImageAdViewFactory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new ImageAdView(context, adType, adModel, cardListener);
        }
    }
}
