/*
 * Splash video card that turns into an end card: the end-card image, a dimmed call-to-action
 * overlay and a centred call-to-action button with text are all built hidden in attachTo. They are
 * revealed in onPause when canReplay is set, and after that the card is no longer skippable. The
 * constructor fits the video to the screen while keeping its aspect ratio, and picks a rotation
 * angle from the display rotation and the video's orientation. applyRotation runs on attach and on
 * every configuration change. It rotates the video, shadows, ticker, skip and tag views with
 * zero-duration animations and re-anchors them through RelativeLayout rules and margins.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elderix.sdk.layout.ScreenLayout2;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.model.asset.VideoAsset;
import com.elderix.sdk.ui.view.ScalableImageView;
import com.elderix.sdk.ui.view.animation.AnimatedFrameLayout;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.BaseSplashCard;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.ScreenController;
import com.elderix.sdk.ui.view.skip.SkipView;
import com.elderix.sdk.util.ThreadUtil;

public class VideoEndCardLayout extends BaseSplashCard {
    public static final class Factory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
            return new VideoEndCardLayout(context, adType, adInfo, listener);
        }
    }

    public VideoEndCardLayout(Context context, AdType adType, AdModel adInfo, CardFactory.CardListener listener) {
        super(context, adType, adInfo, listener);

        VideoAsset videoAsset = (VideoAsset) adInfo.getAsset(AssetType.VIDEO);
        // A square video counts as portrait, because the test uses >=.
        this.portrait = videoAsset.height >= videoAsset.width;
        this.rotationAngle = getRotationAngle(context, this.portrait);

        // Portrait videos are bounded by screenAdapter's size and landscape videos by
        // screenLayout's size.
        int maxWidth = this.portrait ? this.screenAdapter.getWidth() : this.screenLayout.getWidth();
        int maxHeight = this.portrait ? this.screenAdapter.getHeight() : this.screenLayout.getHeight();

        VideoAsset videoAssets = (VideoAsset) adInfo.getAsset(AssetType.VIDEO);
        int videoHeight = videoAssets.height;
        int videoWidth = videoAssets.width;

        // Fit the video into the screen area while keeping its aspect ratio
        if ( videoWidth > maxWidth || videoHeight > maxHeight ) {
            // Downscale: the side that overflows by the larger ratio is clamped. A 2000×1000 video
            // in 1280×720 gives ratios 1.5625 and 1.389, so the result is 1280×640.
            if ( (videoWidth / (float) maxWidth) > (videoHeight / (float) maxHeight) ) {
                this.videoWidth = maxWidth;
                this.videoHeight = (int) (videoHeight / (videoWidth / (float) maxWidth));
            } else {
                this.videoWidth = (int) (videoWidth / (videoHeight / (float) maxHeight));
                this.videoHeight = maxHeight;
            }
        } else {
            // Upscale: the video grows until one side reaches the bound. A 400×800 video in
            // 1080×1920 gives ratios 2.7 and 2.4, so the height fills the bound and the result is
            // 960×1920.
            if ( (maxWidth / (float) videoWidth) > (maxHeight / (float) videoHeight) ) {
                this.videoWidth = (int) (videoWidth * (maxHeight / (float) videoHeight));
                this.videoHeight = maxHeight;
            } else {
                this.videoWidth = maxWidth;
                this.videoHeight = (int) (videoHeight * (maxWidth / (float) videoWidth));
            }
        }
        this.ready = true;
    }

    @Override
    public final RelativeLayout.LayoutParams createLayoutParams() {
        // attachTo reuses these centred params for endCardView and ctaOverlay, so both cover the
        // same rectangle as the fitted video.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.videoWidth, this.videoHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }

    /**
     * horizontalMargin and verticalMargin hold the left and top margins passed to createWifiTag,
     * and stay 0 until that call. applyViewRotation reuses them.
     */
    private int horizontalMargin;
    private int verticalMargin;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float rotationAngle = 0.0f;
    /**
     * buttonWidth and buttonHeight are set in createSkipButton from the slot's frame count and
     * frame index. They are 0 until then, which makes the rotation offset in applyRotation 0.
     */
    private float buttonWidth = 0.0f;
    private float buttonHeight = 0.0f;
    protected boolean portrait = true;
    /**
     * Set to true only in onPause; nothing in this class clears it again.
     */
    protected boolean endCardShown = false;
    protected ScalableImageView endCardView = null;
    protected ScalableImageView ctaOverlay = null;
    protected RelativeLayout ctaLayout = null;

    @Override
    public void attachTo(RelativeLayout rootView) {
        super.attachTo(rootView);

        // The end-card image has the same size and centre as the video, and it takes touches
        // through the card's touch listener.
        this.endCardView = this.createImageView(this.videoWidth, this.videoHeight, this.createLayoutParams());
        this.loadImage(AssetType.ENDCARD1, this.endCardView);
        this.endCardView.setOnTouchListener(this.createTouchListener());

        // The overlay exists only when the ad has a CALL_TO_ACTION asset. It uses a black
        // background at alpha 128 of 255 to dim the end card beneath it.
        this.ctaOverlay = this.adInfo.getAsset(AssetType.CALL_TO_ACTION) != null ? this.createImageView(this.videoWidth, this.videoHeight, this.createLayoutParams()) : null;
        if ( this.ctaOverlay != null ) {
            this.ctaOverlay.setBackgroundColor(Color.BLACK);
            this.ctaOverlay.getBackground().setAlpha(128);
            this.ctaOverlay.setOnTouchListener(this.createTouchListener());
        }

        // The button image and the text view share these params, so the text is centred over the
        // button at the same size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.settingsManager.getValue(ScreenLayout2.LayoutKey.VIEW_MORE_W), this.settingsManager.getValue(ScreenLayout2.LayoutKey.VIEW_MORE_H));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Reset first, so that attaching again with no CTA asset leaves no older layout behind.
        this.ctaLayout = null;
        if ( this.adInfo.getAsset(AssetType.CALL_TO_ACTION) != null ) {
            this.ctaLayout = new RelativeLayout(this.context);

            ScalableImageView v = new ScalableImageView(this.context, this.settingsManager.getValue(ScreenLayout2.LayoutKey.VIEW_MORE_W), this.settingsManager.getValue(ScreenLayout2.LayoutKey.VIEW_MORE_H));
            v.setLayoutParams(lp);
            v.setBackgroundDrawable(this.drawableProvider.getDrawable("rewarded_video_cta_btn.png"));
            v.setOnClickListener( this.clickListener );
            this.ctaLayout.addView(v);

            TextView tv = new TextView(this.context);
            AdModel adModel = this.adInfo;
            AdAsset ctaAsset;
            String ctaText;
            // When the model or the asset is missing, the text falls back to empty. The cast
            // expects the CTA asset to be a TextAsset.
            if ( adModel != null && (ctaAsset = adModel.getAsset(AssetType.CALL_TO_ACTION)) != null )
                ctaText = ((TextAsset) ctaAsset).text;
            else
                ctaText = "";
            tv.setText(ctaText);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setOnClickListener( this.clickListener );
            // The size is in raw pixels, taken directly from the layout values and not scaled from
            // sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.settingsManager.getValue(ScreenLayout2.LayoutKey.VIEW_MORE_TEXT_SIZE));
            RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.ctaLayout.setLayoutParams(layoutLp);
            this.ctaLayout.addView(tv);
        }
        // The end-card views start GONE; ctaOverlay and ctaLayout may be null here when there is
        // no CTA asset. skipView is INVISIBLE, so it keeps its space in the layout.
        ThreadUtil.setVisibility(View.GONE, endCardView);
        ThreadUtil.setVisibility(View.GONE, ctaOverlay);
        ThreadUtil.setVisibility(View.GONE, ctaLayout);
        ThreadUtil.showViews(shadowRight);
        ThreadUtil.setVisibility(View.INVISIBLE, skipView);

        // The rotation is applied before the views are added to rootView.
        this.applyRotation(this.rotationAngle);

        // ticker and backgroundView come last in the list, after the end-card views.
        ThreadUtil.addViews(rootView, this.videoView, shadowRight, wifiTagView, skipView, shadowBottom,
                endCardView, ctaOverlay, ctaLayout, ticker, backgroundView);
        this.refreshLayout();
    }

    @Override
    public final View.OnClickListener createClickListener() {
        return null;
    }

    @Override
    protected final RelativeLayout.LayoutParams createReplayParams() {
        // The end card follows the video instead of the replay button, which stays hidden.
        return new RelativeLayout.LayoutParams(0, 0);
    }

    @Override
    protected final RelativeLayout.LayoutParams createTagParams() {
        return null;
    }

    @Override
    public final int getDefaultWidth() {
        // The default size is the fitted video size computed in the constructor.
        return this.videoWidth;
    }

    @Override
    public final int getDefaultHeight() {
        return this.videoHeight;
    }

    @Override
    public final boolean isEngageLayout() {
        return false;
    }

    @Override
    public final boolean isCloseHidden() {
        return false;
    }

    @Override
    public final boolean isSkippable() {
        // Once the end card is showing, skipping is turned off whatever the base class allows.
        if ( this.endCardShown )
            return false;
        return super.isSkippable();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if ( this.ticker != null )
            this.ticker.resume();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Pausing when replay is allowed swaps in the end card and hides the skip and tag views.
        // In that branch the ticker is not paused.
        if ( this.canReplay ) {
            ThreadUtil.setVisibility(View.VISIBLE, endCardView);
            ThreadUtil.setVisibility(View.VISIBLE, ctaOverlay);
            ThreadUtil.setVisibility(View.VISIBLE, ctaLayout);
            ThreadUtil.setVisibility(View.GONE, shadowRight, skipView, wifiTagView);
            this.endCardShown = true;
        } else {
            if ( this.ticker != null )
                this.ticker.pause();
        }
    }

    @Override
    public final ScalableImageView createWifiTag(int w, int h, int tm, int lm, int bm) {
        // The margins are captured before delegating, so applyViewRotation can reuse them for the
        // tag and the ticker.
        this.horizontalMargin = lm;
        this.verticalMargin = tm;
        return super.createWifiTag(w, h, tm, lm, bm);
    }

    @Override
    public final AnimatedFrameLayout createSkipButton() {

        AnimatedFrameLayout.SlotData slotData = null;
        RelativeLayout.LayoutParams lp = null;
        if ( this.portrait ) {
            slotData = this.getPortraitSlot();
            // Portrait layout uses the slot's frame index as the height, its frame delay as the
            // top margin and its frame offset as the left margin; landscape layout swaps delay and
            // offset between the top and right margins.
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, slotData.getFrameIndex());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = slotData.getFrameDelay();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.leftMargin = slotData.getFrameOffset();
        } else {
            slotData = this.getLandscapeSlot();
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, slotData.getFrameIndex());
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = slotData.getFrameOffset();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = slotData.getFrameDelay();
        }

        // These values feed the offset that applyRotation uses to shift the rotated views.
        this.buttonWidth = slotData.getFrameCount();
        this.buttonHeight = slotData.getFrameIndex();
        AnimatedFrameLayout skipButtonView = AnimatedFrameLayout.create(this.context, slotData, lp, ScreenController.ScreenMode.NORMAL);
        skipButtonView.setOnTouchListener(this.touchHandler);
        return skipButtonView;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The angle is recomputed from the current display rotation. portrait stays fixed because
        // it comes from the video's size.
        this.rotationAngle = getRotationAngle(this.context, this.portrait);
        if ( this.skipView != null )
            this.skipView.rotation(this.rotationAngle);
        this.applyRotation(this.rotationAngle);
    }

    @Override
    public final void hideOverlays() {
        super.hideOverlays();

        // INVISIBLE keeps these views' layout space, so hiding them does not move the views that
        // are anchored to them.
        ThreadUtil.setVisibility(View.INVISIBLE, shadowRight, skipView, wifiTagView);
    }

    @Override
    public final void showOverlays() {
        super.showOverlays();

        ThreadUtil.setVisibility(View.VISIBLE, shadowRight, skipView, wifiTagView);
        // The rotation is reapplied to skipView when it becomes visible again.
        if ( this.skipView != null )
            this.skipView.rotation(this.rotationAngle);
    }

    /**
     * Places a square button of SKIPPABLE_SIZE in a corner chosen by the angle: top-right at 0°,
     * bottom-right at 90°, top-left at -90°. Each branch passes 0 to addRule to clear the opposite
     * anchors. Any other angle gets no rules, but getRotationAngle returns only 0, 90 or -90.
     */
    private static void layoutSkipButton(SkipView skipView, float rotationAngle, ScreenLayout2 s) {
        int buttonSize = s.getValue(ScreenLayout2.LayoutKey.SKIPPABLE_SIZE);
        int buttonMargin = s.getValue(ScreenLayout2.LayoutKey.SKIPPABLE_MARGIN);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        if ( rotationAngle == 0.0f ) {
            lp.topMargin = buttonMargin;
            lp.rightMargin = buttonMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ( rotationAngle == 90.0f ) {
            lp.bottomMargin = buttonMargin;
            lp.rightMargin = buttonMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ( rotationAngle == -90.0f ) {
            lp.topMargin = buttonMargin;
            lp.leftMargin = buttonMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        skipView.setLayoutParams(lp);
    }

    /**
     * Uses the same corner mapping as layoutSkipButton, with no margins, for a mask of
     * SKIPPABLE_MASK_SIZE.
     */
    private static void layoutSkipMask(ScalableImageView v, float rotationAngle, ScreenLayout2 s) {
        int maskSize = s.getValue(ScreenLayout2.LayoutKey.SKIPPABLE_MASK_SIZE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maskSize, maskSize);
        if ( rotationAngle == 0.0f ) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ( rotationAngle == 90.0f ) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if ( rotationAngle == -90.0f ) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        v.setLayoutParams(lp);
    }

    private void applyRotation(float rotationAngle) {
        animateRotation(shadowRight, rotationAngle);
        VideoEndCardLayout.layoutSkipMask(this.backgroundView, rotationAngle, this.settingsManager);
        // The ticker is laid out as the skip button first. applyViewRotation then edits the same
        // params, so its anchors win: at 0° the ticker ends top-aligned and to the right of
        // shadowRight.
        VideoEndCardLayout.layoutSkipButton(this.ticker, rotationAngle, this.settingsManager);
        animateRotation(adView, rotationAngle);
        animateRotation(shadowBottom, rotationAngle);
        applyViewRotation(this.ticker, rotationAngle);

        // Shift the rotated views so they stay aligned with the skip button
        float contentShadowOffset = 0.0f;
        if ( rotationAngle == 90.0f ) {
            // Example: with a button of 200×80 the offset is 60 at 90°, -60 at -90° and 0 at 0°.
            contentShadowOffset = this.buttonWidth * 0.5f - this.buttonHeight * 0.5f;
        } else if ( rotationAngle == -90.0f ) {
            contentShadowOffset = -(this.buttonWidth * 0.5f - this.buttonHeight * 0.5f);
        }

        animateTranslation(shadowRight, rotationAngle, contentShadowOffset, contentShadowOffset);
        if ( wifiTagView != null ) {
            applyViewRotation(wifiTagView, rotationAngle);

            float maskShadowX = 0.0f;
            if ( rotationAngle == 90.0f || rotationAngle == -90.0f ) {
                // Example: a 120×40 tag gives (120-40)*0.5 = 40 at 90° and -40 at -90°. With a
                // content offset of 60, maskShadowY is 40 + 120 = 160.
                maskShadowX = ( wifiTagView.getLayoutParams().width - wifiTagView.getLayoutParams().height ) * 0.5f * (rotationAngle / 90.0f);
            }

            float maskShadowY = maskShadowX + contentShadowOffset * 2;
            animateTranslation(wifiTagView, rotationAngle, maskShadowX, maskShadowY);
        }

        if ( this.skipView != null ) {
            // Rules are set first, then applyAdRotation takes skipView's margins from the portrait
            // or landscape slot.
            setRotationRules(skipView, (int) rotationAngle);
            applyAdRotation(skipView, rotationAngle);
        }

        animateRotation(this.endCardView, rotationAngle);
        animateRotation(this.ctaOverlay, rotationAngle);
        animateRotation(this.ctaLayout, rotationAngle);

        // Rotating the video view is a protected hook, so subclasses can change how the root
        // content turns.
        this.rotateRoot(rotationAngle);
    }

    private static void animateRotation(View v, float rotationAngle) {
        // A zero duration makes the view jump to the angle instead of animating. Null views are
        // skipped.
        if ( v != null )
            ViewPropertyAnimator.animate(v).setDuration(0L).rotation(rotationAngle);
    }

    private static void animateTranslation(View v, float rotationAngle, float x, float y) {
        if ( v != null )
            ViewPropertyAnimator.animate(v).setDuration(0L).rotation(rotationAngle).translationX(x).translationY(y);
    }

    protected void rotateRoot(float rotationAngle) {
        ViewPropertyAnimator.animate(this.videoView).setDuration(0L).rotation(rotationAngle);
    }

    // Angle that keeps the card upright for the current display rotation
    private static float getRotationAngle(Context context, boolean portrait) {
        // Examples: a landscape video at ROTATION_0 or ROTATION_180 turns 90°, and at ROTATION_90
        // or ROTATION_270 it stays at 0°. A portrait video turns -90° at ROTATION_90 and 90° at
        // ROTATION_270. Any other value leaves 0.
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        float angle = 0.0f;

        switch (rotation) {
            case Surface.ROTATION_0:
                angle = portrait ? 0.0f : 90.0f;
                break;
            case Surface.ROTATION_90:
                angle = portrait ? -90.0f : 0.0f;
                break;
            case Surface.ROTATION_180:
                angle = portrait ? 0.0f : 90.0f;
                break;
            case Surface.ROTATION_270:
                angle = portrait ? 90.0f : 0.0f;
                break;
        }
        return angle;
    }

    private static void setRotationRules(View view, int angle) {
        // The cast requires the view to hold RelativeLayout params. Angles other than 0, 90 and
        // -90 keep the existing rules but still set the params back on the view.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        switch (angle) {
            case 90:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                break;
            case 0:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                break;
            case -90:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                break;
        }
        view.setLayoutParams(lp);
    }

    private void applyViewRotation(View v, float rotationAngle) {
        // Truncating to int is exact for the 0, 90 and -90 values that getRotationAngle produces.
        int angle = (int) rotationAngle;
        setRotationRules(v, angle);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        if ( angle == 0 ) {
            lp.topMargin = this.horizontalMargin;
            lp.leftMargin = this.verticalMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.BELOW, 0);
            lp.addRule(RelativeLayout.ABOVE, 0);
            // At 0° the view sits to the right of shadowRight, at 90° below it and at -90° above
            // it, so it follows shadowRight as that view rotates.
            lp.addRule(RelativeLayout.RIGHT_OF, this.shadowRight.getId());
        } else if ( angle == 90 ) {
            lp.topMargin = this.verticalMargin;
            lp.rightMargin = this.horizontalMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lp.addRule(RelativeLayout.BELOW, this.shadowRight.getId());
            lp.addRule(RelativeLayout.ABOVE, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        } else if ( angle == -90 ) {
            lp.bottomMargin = this.verticalMargin;
            lp.leftMargin = this.horizontalMargin;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.BELOW, 0);
            lp.addRule(RelativeLayout.ABOVE, this.shadowRight.getId());
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        }
        v.setLayoutParams(lp);
    }

    private void applyAdRotation(AnimatedFrameLayout v, float rotationAngle) {
        setRotationRules(v, (int) rotationAngle);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // 0° takes margins from the portrait slot. At ±90° the landscape slot's delay sets the top
        // or bottom margin and its offset sets the right or left margin.
        if ( rotationAngle == 0.0f ) {
            AnimatedFrameLayout.SlotData slotData = this.getPortraitSlot();
            lp.topMargin = slotData.getFrameDelay();
            lp.leftMargin = slotData.getFrameOffset();
        } else if ( rotationAngle == 90.0f ) {
            AnimatedFrameLayout.SlotData slotData = this.getLandscapeSlot();
            lp.topMargin = slotData.getFrameDelay();
            lp.rightMargin = slotData.getFrameOffset();
        } else if ( rotationAngle == -90.0f ) {
            AnimatedFrameLayout.SlotData slotData = this.getLandscapeSlot();
            lp.bottomMargin = slotData.getFrameDelay();
            lp.leftMargin = slotData.getFrameOffset();
        }
        v.setLayoutParams(lp);
    }

    @Override
    public boolean isVideoAd() {
        // This card reports false here, even though it plays the video asset.
        return false;
    }
}
