/*
 * Cross-fades through whichever of the IMAGE1 to IMAGE3 assets the ad has. attachTo builds one
 * hidden, fully transparent image per present asset and reveals the first. show resets the clock
 * and starts a tick every 100 ms on the handler, and hide stops it. Each tick adds the real time
 * passed. Once more than displayTime has gathered, it fades the current image out and the next one
 * in, wrapping to the start. Timings come from the ad's properties when present.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.property.PropertyKey;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.torrobex.sdk.CEAdSize;

import java.util.ArrayList;

public final class ImageSlideshowLayout extends BaseAdView {
    /**
     * This order is the order of the slideshow; assets the ad lacks are skipped.
     */
    private static final AssetType[] imageTypes = {
            AssetType.IMAGE1,
            AssetType.IMAGE2,
            AssetType.IMAGE3,
    };

    /**
     * -1 means no image is current, which stays so when the ad has none of these assets.
     */
    private int currentIndex = -1;
    /**
     * -1 marks that the next tick only records the time and adds nothing to elapsedTime.
     */
    private long lastTickTime = -1;
    private long elapsedTime = 0;
    /**
     * Defaults in milliseconds, replaced in the constructor by DISPLAY_TIME and TRANSITION_TIME
     * when the ad sets them.
     */
    private long displayTime = 3000;
    private long transitionTime = 500;

    private ArrayList<View> imageViews = null;

    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new ImageSlideshowLayout(context, adType, adModel, cardListener);
        }
    }

    ImageSlideshowLayout(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);

        if (adInfo.hasProperty(PropertyKey.TRANSITION_TIME))
            transitionTime = (long) adInfo.getProperty(PropertyKey.TRANSITION_TIME);

        if (adInfo.hasProperty(PropertyKey.DISPLAY_TIME))
            displayTime = (long) adInfo.getProperty(PropertyKey.DISPLAY_TIME);
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        this.layout = layout;

        this.layout.setBackgroundColor(Color.BLACK);

        computeAdSize(getLayoutSize());

        // One params object is shared by every image, so getContentWidth and getContentHeight can
        // read it from the first image.
        RelativeLayout.LayoutParams layoutParams = createCenterParams();

        this.imageViews = new ArrayList<>();

        for (AssetType type : ImageSlideshowLayout.imageTypes) {
            if (!adInfo.hasAsset(type))
                continue;

            View imageView;

            ImageView imageView2 = new ImageView(context);
            imageView2.setScaleType(ImageView.ScaleType.FIT_START);
            imageView2.setLayoutParams(layoutParams);
            // Every image gets fillParentViewId, the id the icons use as their anchor when a
            // dimension is auto.
            imageView2.setId(0 + fillParentViewId);
            // Starting transparent and invisible keeps every image except the one revealed below
            // from showing.
            ViewHelper.setAlpha(imageView2, 0);
            imageView2.setVisibility(View.INVISIBLE);
            imageView = imageView2;

            loadImage(type, imageView2);

            this.imageViews.add(imageView);
            this.layout.addView(imageView);
        }

        int anchorId = (adSize.isAutoWidth() || adSize.isAutoHeight()) ? fillParentViewId : 0;

        if (!hideAdIcon) {
            iconView = createAdIcon(false, anchorId);

            if (iconView != null) {
                layout.addView(iconView);
            }
        }

        if (!hideSponsorIcon) {
            sponsorIconView = createSponsorIcon(
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_W),
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_H),
                    this.settingsManager.getValue(ScreenLayout2.LayoutKey.AD_SPONSOR_ICON_MG),
                    false,
                    anchorId,
                    false);

            if (sponsorIconView != null) {
                this.layout.addView(sponsorIconView);
            }
        }

        // Reset so the first tick after showing starts a fresh interval.
        this.lastTickTime = -1;

        if (imageViews.size() > 0) {
            this.currentIndex = 0;

            View currentImage = imageViews.get(this.currentIndex);
            currentImage.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(currentImage, 1f);
        }

        // Compares the container's current width with the settings width. Before layout getWidth
        // returns 0, so the ratio is 0 and the sponsor icon is hidden.
        if (((float)layout.getWidth() / this.settingsManager.getWidth()) < 0.5f) {
            if (sponsorIconView != null) {
                sponsorIconView.setVisibility(View.GONE);
            }
        } else {
            if (sponsorIconView != null) {
                sponsorIconView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getContentWidth() {
        if (imageViews != null && imageViews.size() > 0 && imageViews.get(0).getLayoutParams() != null) {
            return imageViews.get(0).getLayoutParams().width;
        }

        return 0;
    }

    @Override
    public int getContentHeight() {
        if (imageViews != null && imageViews.size() > 0 && imageViews.get(0).getLayoutParams() != null) {
            return imageViews.get(0).getLayoutParams().height;
        }

        return 0;
    }

    @Override
    public boolean show() {
        if (!super.show())
            return false;

        // Resetting both values and calling createProgressView once records the start time, so
        // time spent hidden never counts toward the next switch.
        this.lastTickTime = -1;
        this.elapsedTime = 0;

        createProgressView(System.currentTimeMillis());

        if (handler != null) {
            // Removing any pending tick first stops repeated show calls from running two loops at
            // once.
            handler.removeCallbacks(tickRunnable);
            handler.postDelayed(tickRunnable, 100);
        }

        return true;
    }

    @Override
    public boolean hide() {
        if (!super.hide())
            return false;

        if (handler != null)
            handler.removeCallbacks(tickRunnable);

        return true;
    }

    @Override
    public void applySize(CEAdSize size) {
        super.applySize(size);

        updateIconRules();
    }

    /**
     * Re-posts itself every 100 ms until hide removes it, so ticks continue while the card is
     * shown.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            ImageSlideshowLayout.this.createProgressView(System.currentTimeMillis());

            if (handler != null) {
                handler.postDelayed(tickRunnable, 100);
            }
        }
    };

    /**
     * Returns true on every path. Example with a 3000 ms display and a 500 ms transition: ticks
     * add about 100 ms each, and the switch fires once elapsed passes 3000. elapsed is then set to
     * -500, so the next switch comes about 3500 ms later, 500 for the fade and 3000 shown.
     */
    protected boolean createProgressView(long nowTime) {
        if (this.lastTickTime == -1) {
            this.lastTickTime = nowTime;

            return true;
        }

        // Using the real clock difference means a late tick still adds the full time that passed.
        long deltaTime = nowTime - this.lastTickTime;
        this.elapsedTime += deltaTime;
        this.lastTickTime = nowTime;

        if (this.elapsedTime > this.displayTime && this.imageViews.size() > 0) {
            int fromIndex = this.currentIndex;
            // Wraps to the first image: with three images, index 2 moves to 0.
            int toIndex = (this.currentIndex + 1) % this.imageViews.size();

            this.currentIndex = toIndex;

            final View fromView = imageViews.get(fromIndex);
            final View toView = imageViews.get(toIndex);

            ViewPropertyAnimator.animate(fromView)
                    .alpha(0)
                    .setDuration(this.transitionTime)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The old image is hidden only once its fade has finished.
                            fromView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();

            ViewPropertyAnimator.animate(toView)
                    .alpha(1)
                    .setDuration(this.transitionTime)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The new image is made visible as the fade starts so the fade-in can
                            // be seen.
                            toView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();

            this.elapsedTime = -this.transitionTime;
        }

        return true;
    }
}
