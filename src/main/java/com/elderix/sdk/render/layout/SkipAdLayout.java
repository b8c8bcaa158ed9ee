/*
 * An image card that adds a skip button and a sponsor icon over the base card's content. Sizes
 * come from the card dimensions. attachTo lets the image card attach first, so both extra views
 * are added after its content.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenLayout3;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.ImageCard;

public final class SkipAdLayout extends ImageCard {
    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new SkipAdLayout(context, adType, adModel, cardListener);
        }
    }

    /**
     * Null until attachTo runs, and stays null if createButton returns none.
     */
    private android.widget.ImageButton skipButton;

    public SkipAdLayout(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
    }

    @Override
    public int getDefaultWidth() {
        if (AdFormat.isImageOrEndcard(adInfo.getFormat()))
            return cardDimens.getWidth();

        return cardDimens.getWidth();
    }

    @Override
    public int getDefaultHeight() {
        // Image and endcard formats take the full card height; any other format takes
        // CONTENT_HEIGHT.
        if (AdFormat.isImageOrEndcard(adInfo.getFormat()))
            return cardDimens.getHeight();

        return cardDimens.getSize(ScreenLayout3.LayoutKey.CONTENT_HEIGHT);
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        // The button's size comes from G_SKIP_WIDTH and G_SKIP_HEIGHT; it is added only if
        // createButton returns one.
        skipButton = createButton(
                cardDimens.getSize(ScreenLayout3.LayoutKey.G_SKIP_WIDTH),
                cardDimens.getSize(ScreenLayout3.LayoutKey.G_SKIP_HEIGHT),
                "btn_skip_nm.png",
                "btn_skip_at.png");

        if (skipButton != null) {
            layout.addView(skipButton);
        }

        // The sponsor icon is created with no hideSponsorIcon check, with anchor -1 and the last
        // flag true.
        sponsorIconView = createSponsorIcon(
                cardDimens.getSize(ScreenLayout3.LayoutKey.AD_SPONSOR_ICON_W),
                cardDimens.getSize(ScreenLayout3.LayoutKey.AD_SPONSOR_ICON_H),
                cardDimens.getSize(ScreenLayout3.LayoutKey.AD_SPONSOR_ICON_MG),
                false,
                -1,
                true);

        if (sponsorIconView != null) {
            layout.addView(sponsorIconView);
        }
    }
}
