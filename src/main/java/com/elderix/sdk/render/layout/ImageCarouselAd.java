/*
 * Shows up to three image assets stacked at the same spot over a white cover and crossfades
 * between them in a loop while the card is showing. show starts tickTask, which runs every 100 ms
 * and calls createProgressView. That method accumulates elapsed time and, once displayTime is
 * exceeded, advances currentIndex and crossfades the old image out and the new one in over
 * transitionTime. hide stops the loop. buildContent builds the views on setReady and
 * setLayoutSize, and onContentWidthChanged resizes them in place.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.property.PropertyKey;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardLayout;

import com.torrobex.sdk.CEAdSize;

import java.util.ArrayList;

public class ImageCarouselAd extends CardLayout {

    /**
     * Stays -1 until buildContent finds at least one image.
     */
    protected int currentIndex = -1;
    /**
     * -1 is a sentinel meaning the next tick only records the time and adds nothing to
     * elapsedTime.
     */
    protected long lastTickTime = -1L;
    /**
     * Can go negative: after a switch it is set to -transitionTime, so the hold period is counted
     * from the end of the fade.
     */
    protected long elapsedTime = 0;
    protected long displayTime = 3000;
    protected long transitionTime = 500;
    protected View coverView = null;
    private boolean ticking = false;

    /**
     * Checked in this order and missing assets are skipped, so childViews indexes are compact
     * (IMAGE1 and IMAGE3 give indexes 0 and 1).
     */
    private static final AssetType imageTypes[] = {AssetType.IMAGE1, AssetType.IMAGE2, AssetType.IMAGE3};

    public ImageCarouselAd(Context context, AdType adType, AdModel model, CardFactory.CardListener adListener) {
        super(context, adType, model, adListener);
        if(this.adInfo.hasProperty(PropertyKey.TRANSITION_TIME)) {
            this.transitionTime = (long)this.adInfo.getProperty(PropertyKey.TRANSITION_TIME);
        }
        if(this.adInfo.hasProperty(PropertyKey.DISPLAY_TIME)) {
            this.displayTime = (long)this.adInfo.getProperty(PropertyKey.DISPLAY_TIME);
        }
        // Negative property values are clamped to zero; a zero displayTime makes the images change
        // on almost every tick.
        if(this.transitionTime < 0L) {
            this.transitionTime = 0L;
        }
        if(this.displayTime < 0L) {
            this.displayTime = 0L;
        }
    }

    protected RelativeLayout.LayoutParams applyPadding() {
        // Height comes from IMAGE1, so every image and the cover share that size; the params are
        // centred in the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.adWidth, getAssetHeight(AssetType.IMAGE1));
        params.addRule(13);
        // The border padding is added only when the card has a border.
        params.topMargin = this.borderSize + (this.hasBorder ? this.settingsManager.getValue(ScreenLayout2.LayoutKey.CARD_T_BTM_PD) : 0);
        return params;
    }

    @Override
    public final void setReady(int type) {
        super.setReady(type);
        // Both setReady and setLayoutSize rebuild the content into contentLayout.
        this.buildContent(this.contentLayout);
    }

    @Override
    public final void setLayoutSize(CEAdSize adSize) {
        super.setLayoutSize(adSize);
        this.buildContent(this.contentLayout);
    }

    @Override
    public RelativeLayout.LayoutParams copyLayoutParams() {
        return this.applyPadding();
    }

    private void buildContent(RelativeLayout parent) {
        parent.setEnabled(true);
        // The layout and each image get a touch listener, so a touch anywhere on the card reaches
        // createTouchListener's handler.
        parent.setOnTouchListener(this.createTouchListener());
        RelativeLayout.LayoutParams params = this.applyPadding();
        View coverView = new View(this.context);
        coverView.setLayoutParams(params);
        coverView.setBackgroundColor(-1);
        // The cover carries fillParentViewId, so icons built for another parent can be positioned
        // relative to it.
        coverView.setId(this.fillParentViewId);
        parent.addView(coverView);
        this.coverView = coverView;
        this.childViews = new ArrayList();
        for(AssetType type : imageTypes) {
            if(this.adInfo.hasAsset(type)) {
                ImageView imageView = new ImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setLayoutParams(params);
                imageView.setOnTouchListener(this.createTouchListener());
                // Every image starts transparent and invisible; only the first one is then made
                // visible, and crossfade reveals the rest.
                ViewHelper.setAlpha(imageView, 0.0F);
                imageView.setVisibility(View.INVISIBLE);
                this.loadImage(type, imageView);
                this.childViews.add(imageView);
                parent.addView(imageView);
            }
        }
        // Resets the timer so the first tick after a rebuild only records the time.
        this.lastTickTime = -1L;
        if(this.childViews.size() > 0) {
            this.currentIndex = 0;
            View view = (View)this.childViews.get(this.currentIndex);
            view.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(view, 1.0F);
        }
        if(!this.hideAdIcon) {
            if(parent.equals(this.contentLayout)) {
                // In contentLayout the icon gets anchor 0; in any other parent it is placed
                // relative to the cover.
                this.iconView = this.createAdIcon(false, 0);
            }
            else {
                this.iconView = this.createAdIcon(false, this.fillParentViewId);
            }
            if(this.iconView != null) {
                parent.addView(this.iconView);
            }
        }
        if(!this.hideSponsorIcon) {
            int w = this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_W);
            int h = this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_H);
            int margin = this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_MG);
            if(parent.equals(this.contentLayout)) {
                this.sponsorIconView = this.createSponsorIcon(w, h, margin, false, 0, false);
            }
            else {
                this.sponsorIconView = this.createSponsorIcon(w, h, margin, false, this.fillParentViewId, false);
            }
            if(this.sponsorIconView != null) {
                parent.addView(this.sponsorIconView);
            }
        }
        // The progress view and counter are added after the images so they are drawn above them.
        if(this.progressView != null) {
            parent.addView(this.progressView);
        }
        if(this.adCounter != null) {
            parent.addView(this.adCounter);
        }
        this.updateNarrowMode(this.adWidth);
    }

    @Override
    public final void onContentWidthChanged(int width) {
        // The tick loop stops while layouts change. It restarts after one immediate tick if the
        // card is showing.
        if(this.handler != null) {
            this.handler.removeCallbacks(this.tickTask);
        }
        this.coverView.setLayoutParams(this.applyPadding());
        for(View view : this.childViews) {
            // Stops a running crossfade so the views do not keep animating with their old layout.
            view.clearAnimation();
            ((ImageView)view).setLayoutParams(this.applyPadding());
        }
        if(this.ticking) {
            // An immediate tick is run before the loop is posted again, so time spent during the
            // relayout is counted.
            this.createProgressView(System.currentTimeMillis());
            if(this.handler != null) {
                this.handler.postDelayed(this.tickTask, 100L);
            }
        }
        this.updateNarrowMode(width);
        this.layoutAdView();
    }

    @Override
    public final int getDefaultHeight2() {
        // The height follows IMAGE1's aspect ratio scaled to adWidth; for example adWidth 320 and
        // a 640x480 image give 320 / 640 * 480 = 240.
        ImageAsset icon = (ImageAsset)this.adInfo.getAsset(AssetType.IMAGE1);
        int iW = icon.width;
        int iH = icon.height;
        // A zero width would make the ratio divide by zero, so the height is reported as 0
        // instead.
        if(iW == 0) {
            return 0;
        }
        // Also stores the result in adHeight as a side effect.
        this.adHeight = (int)((float)this.adWidth / (float)iW * (float)iH);
        return this.adHeight;
    }

    private void crossfade(int index, int nextIndex) {
        final View outView = (View)this.childViews.get(index);
        final View inView = (View)this.childViews.get(nextIndex);
        // Both fades use the same duration and start together; the outgoing view becomes INVISIBLE
        // when its fade ends, and the incoming one becomes VISIBLE when its fade starts.
        ViewPropertyAnimator.animate(outView).alpha(0.0F).setDuration(this.transitionTime).setListener(new AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                outView.setVisibility(View.INVISIBLE);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        }).start();
        ViewPropertyAnimator.animate(inView).alpha(1.0F).setDuration(this.transitionTime).setListener(new AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {
                inView.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Always returns true. With displayTime 3000 and transitionTime 500, elapsedTime is -500 after
     * a switch, so the next switch comes about 3500 ms later: 500 ms of fade, then 3000 ms of
     * hold, in 100 ms ticks.
     */
    protected final boolean createProgressView(long ts) {
        if(this.lastTickTime == -1L) {
            this.lastTickTime = ts;
            return true;
        }
        else {
            this.elapsedTime += ts - this.lastTickTime;
            this.lastTickTime = ts;
            if(this.elapsedTime > this.displayTime && this.childViews.size() > 0) {
                int i = this.currentIndex;
                // Wraps around: with three images, index 2 advances to 0.
                this.currentIndex = (1 + this.currentIndex) % this.childViews.size();
                this.crossfade(i, this.currentIndex);
                this.elapsedTime = -this.transitionTime;
            }
            return true;
        }
    }

    private Runnable tickTask = new Runnable() {
        @Override
        public final void run() {
            try {
                // If this tick throws, the repost below is skipped and the loop stops until show
                // or a width change posts it again.
                ImageCarouselAd.this.createProgressView(System.currentTimeMillis());
                if(ImageCarouselAd.this.handler != null) {
                    ImageCarouselAd.this.handler.postDelayed(ImageCarouselAd.this.tickTask, 100L);
                }
            } catch(Exception ex) {}
        }
    };

    @Override
    public final boolean show() {
        if(!super.show()) {
            return false;
        }
        else {
            // Each show gives the current image its full display time again; currentIndex is not
            // reset, so the carousel resumes where it stopped.
            this.lastTickTime = -1L;
            this.elapsedTime = 0;
            this.ticking = true;
            this.createProgressView(System.currentTimeMillis());
            if(this.handler != null) {
                // Pending ticks are removed first so that repeated shows never run two loops at
                // double speed.
                this.handler.removeCallbacks(this.tickTask);
                this.handler.postDelayed(this.tickTask, 100L);
            }
            return true;
        }
    }

    @Override
    public final boolean hide() {
        if(!super.hide()) {
            return false;
        }
        else {
            // Clearing ticking also stops onContentWidthChanged from restarting the loop while the
            // card is hidden.
            this.ticking = false;
            if(this.handler != null) {
                this.handler.removeCallbacks(this.tickTask);
            }
            return true;
        }
    }

    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener adListener) {
            return new ImageCarouselAd(context, adType, adModel, adListener);
        }
    }
}
