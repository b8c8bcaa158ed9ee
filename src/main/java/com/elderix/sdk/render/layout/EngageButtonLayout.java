/*
 * Splash video card with a tappable engage button laid over the video. The constructor marks the
 * card ready. attachTo then builds the button, wires its touch listener, adds the views and
 * refreshes the layout. The button is either a transparent rectangle placed by the ad's
 * engage-area property, scaled from a 720-pixel-high frame, or a bottom-right action-button image
 * sized from the screen layout. onResume and onPause show and hide the button together with the
 * ticker.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.layout.ScreenLayout3;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.property.EngageArea;
import com.elderix.sdk.model.property.PropertyKey;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.SplashVideoCard;
import com.elderix.sdk.util.ThreadUtil;

public class EngageButtonLayout extends SplashVideoCard {

    public EngageButtonLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
        super(context, adType, adInfo, listener);

        // Because ready starts true here, onResume resets the ticker only if other code has
        // cleared this flag first.
        this.ready = true;
    }

    @Override
    public final RelativeLayout.LayoutParams createLayoutParams() {
        // The params carry no alignment rules, so RelativeLayout places the card at the parent's
        // top-left at its default size.
        return new RelativeLayout.LayoutParams(this.getDefaultWidth(), this.getDefaultHeight());
    }

    private ImageButton engageButton = null;
    /**
     * Set only when the ad has an ENGAGE_AREA property; it stays null when the fallback button is
     * used.
     */
    private EngageArea engageArea = null;

    @Override
    public void attachTo(RelativeLayout rootView) {
        super.attachTo(rootView);

        this.engageButton = this.createEngageButton();
        if ( this.engageButton != null )
            this.engageButton.setOnTouchListener(this.createTouchListener());

        // A null engageButton is passed along as is. skipView and shadowBottom are added in a
        // separate, later call, after the shadows are added and the layout is refreshed.
        ThreadUtil.addViews(rootView, this.videoView, this.engageButton, this.wifiTagView, this.sponsorIconView, this.iconView);
        this.addShadows((ViewGroup) rootView);
        this.refreshLayout();
        ThreadUtil.addViews(rootView, skipView, shadowBottom);
    }

    protected ImageButton createEngageButton() {
        ImageButton btn;
        if ( this.adInfo.getProperties().hasProperty(PropertyKey.ENGAGE_AREA) ) {
            this.engageArea = this.adInfo.getProperties().getEngageArea();
            // Engage area coordinates are given for a 720 px high layout
            float scaleRatio = this.getDefaultHeight() / 720.0f;
            // Scaling example: with a default height of 1080 the ratio is 1.5, so an area at
            // x=100, y=40 sized 200×80 becomes a 300×120 button with left and top margins of 150
            // and 60.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) (this.engageArea.width * scaleRatio),
                    (int) (this.engageArea.height * scaleRatio));
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.leftMargin = (int) (this.engageArea.x * scaleRatio);
            lp.topMargin = (int) (this.engageArea.y * scaleRatio);
            btn = new ImageButton(this.context);
            btn.setLayoutParams(lp);
            // No image is loaded and the background is removed, so this button is an invisible
            // touch target over the video.
            btn.setBackgroundDrawable(null);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_ENGAGE_WIDTH),
                    this.screenLayout.getSize(ScreenLayout3.LayoutKey.G_ENGAGE_HEIGHT));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn = new ImageButton(this.context);
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            btn.setLayoutParams(lp);
            // The fallback button shows the ACTION_BUTTON asset stretched to fill the bounds from
            // G_ENGAGE_WIDTH and G_ENGAGE_HEIGHT.
            this.loadImage(AssetType.ACTION_BUTTON, btn);
        }
        return btn;
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.showOverlays();
        if ( this.engageButton != null )
            this.engageButton.setVisibility(View.VISIBLE);

        if ( this.ticker != null ) {
            if ( !this.ready )
                this.ticker.reset();
            this.ticker.resume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if ( this.engageButton != null )
            this.engageButton.setVisibility(View.GONE);

        if ( this.ticker != null )
            this.ticker.pause();
    }

    @Override
    public final boolean isEngageLayout() {
        return true;
    }

}
