/*
 * Shows the IMAGE1 asset centered on a black background, with an optional ad icon and sponsor icon
 * laid over it. attachTo computes the ad size and keeps the centered layout params it gives the
 * image, which are later reported as the content size. applySize re-checks the sponsor icon
 * against half the settings width and refreshes icon placement.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.torrobex.sdk.CEAdSize;

public final class ImageAdLayout extends BaseAdView {

    /**
     * Null until attachTo runs, so content width and height read as 0 before then.
     */
    private RelativeLayout.LayoutParams imageLayoutParams = null;
    private ScalableImageView sponsorIcon = null;

    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new ImageAdLayout(context, adType, adModel, cardListener);
        }
    }

    ImageAdLayout(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        this.layout = layout;

        this.layout.setBackgroundColor(Color.BLACK);

        computeAdSize(getLayoutSize());

        imageLayoutParams = createCenterParams();

        ImageView imageView = new ImageView(context);
        imageView.setId(fillParentViewId);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setLayoutParams(imageLayoutParams);
        loadImage(AssetType.IMAGE1, imageView);
        this.layout.addView(imageView);

        // Icons anchor to the image only when a dimension is auto; with a fixed size the anchor id
        // is 0.
        int anchorId = (adSize.isAutoWidth() || adSize.isAutoHeight()) ? fillParentViewId : 0;

        if (!hideAdIcon) {
            iconView = createAdIcon(false, anchorId);

            if (iconView != null) {
                layout.addView(iconView);
            }
        }

        if (!hideSponsorIcon) {
            // Sponsor icon width, height and margin come from the layout settings rather than from
            // the ad.
            sponsorIcon = createSponsorIcon(
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_W),
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_H),
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_MG),
                    false,
                    anchorId,
                    false);

            if (sponsorIcon != null) {
                layout.addView(sponsorIcon);
            }
        }
    }

    @Override
    public int getContentWidth() {
        if (imageLayoutParams != null) {
            return imageLayoutParams.width;
        } else {
            return 0;
        }
    }

    @Override
    public int getContentHeight() {
        if (imageLayoutParams != null) {
            return imageLayoutParams.height;
        } else {
            return 0;
        }
    }

    @Override
    public void applySize(CEAdSize size) {
        super.applySize(size);

        // With auto width the computed adWidth is the real width, so it is used in place of the
        // requested one.
        if (size.isAutoWidth()) {
            updateIconVisibility(adWidth);
        } else {
            updateIconVisibility(size.getWidth());
        }

        updateIconRules();
    }

    private void updateIconVisibility(int width) {
        // The sponsor icon hides below half the settings width: 300 against 720 gives 0.42 and
        // hides it, while 360 gives exactly 0.5 and shows it.
        if (((float)width / this.settingsManager.getWidth()) < 0.5f) {
            if (sponsorIcon != null) {
                sponsorIcon.setVisibility(View.GONE);
            }
        } else {
            if (sponsorIcon != null) {
                sponsorIcon.setVisibility(View.VISIBLE);
            }
        }
    }
}
