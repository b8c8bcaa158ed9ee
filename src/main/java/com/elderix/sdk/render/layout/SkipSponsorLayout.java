/*
 * Image card that adds a skip button and a sponsor icon on top of the base card. Its size depends
 * on the ad format: image and end-card formats take the full splash width and height, while other
 * formats take the content width and height. attachTo lets the base card attach first, then builds
 * both extras from splashDimens values. Each extra is added to the root only when its creation
 * returned a view, so a null result leaves that control out.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.format.AdFormat;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.ImageCard;

public final class SkipSponsorLayout extends ImageCard {

    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
            return new SkipSponsorLayout(context, adType, adInfo, listener);
        }
    }

    /**
     * Assigned in attachTo and stays null until then.
     */
    private android.widget.ImageButton skipButton;

    public SkipSponsorLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
        super(context, adType, adInfo, listener);
    }

    @Override
    public final int getDefaultWidth() {
        // The same format test in getDefaultWidth and getDefaultHeight keeps the width and height
        // drawn from one source.
        if ( AdFormat.isImageOrEndcard(adInfo.getFormat()) )
            return splashDimens.getWidth();
        else
            return splashDimens.getDimension(ScreenAdapter.Dimension.CONTENT_WIDTH);
    }

    @Override
    public final int getDefaultHeight() {
        if ( AdFormat.isImageOrEndcard(adInfo.getFormat()) )
            return splashDimens.getHeight();
        else
            return splashDimens.getDimension(ScreenAdapter.Dimension.CONTENT_HEIGHT);
    }

    @Override
    public final void attachTo(RelativeLayout rootView) {
        super.attachTo(rootView);

        // Sized from G_SKIP_WIDTH and G_SKIP_HEIGHT, and added after the base card's views.
        skipButton = createButton(splashDimens.getDimension(ScreenAdapter.Dimension.G_SKIP_WIDTH), splashDimens.getDimension(ScreenAdapter.Dimension.G_SKIP_HEIGHT), "btn_skip_nm.png", "btn_skip_at.png");
        if ( skipButton != null )
            rootView.addView(skipButton);

        // This overwrites the inherited sponsorIconView field, replacing any icon stored there
        // before. Width, height and margin come from the AD_SPONSOR_ICON entries in splashDimens.
        sponsorIconView = createSponsorIcon(
            splashDimens.getDimension(ScreenAdapter.Dimension.AD_SPONSOR_ICON_W),
            splashDimens.getDimension(ScreenAdapter.Dimension.AD_SPONSOR_ICON_H),
            splashDimens.getDimension(ScreenAdapter.Dimension.AD_SPONSOR_ICON_MG),
            false,
            -1,
            true);
        if ( sponsorIconView != null )
            rootView.addView(sponsorIconView);
    }
}
