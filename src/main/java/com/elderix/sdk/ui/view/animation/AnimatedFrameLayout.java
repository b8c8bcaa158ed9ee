/*
 * Builds a row of four slot views that share one SlotData and, on timer ticks, slides each slot's
 * three-part bitmap stack to a new random height. create is the only way to build one: it makes
 * the slots, loads their bitmaps, chains them left to right and adds them as children.
 * setLayoutParams and setSize rescale the slots. onTick starts slides and reapplies visibility,
 * and onPause returns every slot to its rest height. The two swap methods change which image fills
 * the stretching middle part.
 */
package com.elderix.sdk.ui.view.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.elderix.sdk.ad.render.ScreenController;
import com.elderix.sdk.ad.render.TimerListener;

import java.util.Random;

public final class AnimatedFrameLayout extends RelativeLayout implements TimerListener, ScreenController {
    /**
     * Creating a slot can throw and leave trailing entries null, so every loop checks for null.
     */
    private final AnimatedSlot[] slots = new AnimatedSlot[4];
    private long lastVisibilityUpdate = 0;
    /**
     * Both timestamps start at 0, so the first tick always slides and reapplies visibility.
     */
    private long lastFrameTime = 0;
    private boolean visible = true;
    private ScreenMode mode = ScreenMode.NORMAL;
    /**
     * Size recorded by the previous setLayoutParams call; 0 until the first call, which only
     * records it.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;
    /**
     * Product of every scale step, applied to the SlotData's unscaled numbers so slot drawing
     * sizes do not pick up rounding from one step to the next.
     */
    private double totalScale = 1.0d;

    /**
     * Draws three bitmaps stacked up from its bottom edge: a part slotHeight tall, a middle
     * stretched to offset, and another part slotHeight tall on top. The stack is offset plus twice
     * slotHeight high.
     */
    static final class AnimatedSlot extends View {
        private int topOffset = 0;
        private int restOffset = 0;
        private int jitterRange = 0;
        private int slotWidth = 0;
        private int slotHeight = 0;
        private int slotTotalHeight = 0;
        private SlideAnimation slideAnimation = null;
        SlotData slotData = null;
        Bitmap topBitmap = null;
        Bitmap bottomBitmap = null;
        Bitmap middleBitmap = null;
        private float offset = 0.0f;
        private float contentHeight = 0.0f;
        private float drawY = 0.0f;
        RectF topRect = null;
        RectF middleRect = null;
        RectF bottomRect = null;

        /**
         * Moves offset from toY toward fromY over 150 ms; startRandomSlide passes the new target
         * as fromY and the current height as toY.
         */
        final class SlideAnimation extends Animation {
            private int fromY = 0;
            private int toY = 0;
            private int deltaY = 0;

            public SlideAnimation(int fromY, int toY) {
                setDuration(150);
                this.fromY = fromY;
                this.toY = toY;
                this.deltaY = this.fromY - this.toY;
            }

            @Override
            protected final void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (interpolatedTime < 1.0f) {
                    // Example: toY 10 and fromY 30 give deltaY 20, so at time 0.5 offset is 20.
                    // Time 1.0 is skipped, so offset keeps the last value computed before it.
                    AnimatedSlot.this.offset = (float) (this.toY + ((int) (((float) this.deltaY) * interpolatedTime)));
                    AnimatedSlot.this.invalidate();
                }
            }
        }

        public AnimatedSlot(Context context) {
            super(context);
        }

        /**
         * Recomputes every size from the unscaled SlotData, so the argument must be the total
         * scale, not one step. Example at scale 1 with width 20, height 100, top offset 10 and
         * bottom inset 8: slotWidth 20, slotHeight 8, slotTotalHeight 100, restOffset 10,
         * jitterRange 82, offset 10.
         */
        public final void applyScale(double scale) {
            if (this.slotData != null) {
                this.slotWidth = (int) Math.floor(((double) this.slotData.getWidth()) * scale);
                this.slotHeight = (int) Math.floor(((double) this.slotData.getBottomInset()) * scale);
                this.slotTotalHeight = (int) Math.floor(((double) this.slotData.getHeight()) * scale);
                this.topOffset = (int) Math.floor(((double) this.slotData.getTopOffset()) * scale);
                this.restOffset = (int) Math.floor(((double) this.slotData.getTopOffset()) * scale);
                this.jitterRange = this.slotTotalHeight - this.restOffset;
                this.jitterRange -= (int) Math.floor(((double) this.slotData.getBottomInset()) * scale);
                this.offset = (float) this.restOffset;
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With the numbers above and offset 10, contentHeight is 26 and drawY 74: top part 74
            // to 82, middle 82 to 92, bottom part 92 to 100.
            this.contentHeight = this.offset + ((float) (this.slotHeight * 2));
            this.drawY = (float) (this.slotTotalHeight - this.contentHeight);
            // create sets the bitmaps and rects together and only when SlotData is present, so a
            // set bitmap always has its rect.
            if (!(this.topBitmap == null || this.topBitmap.isRecycled())) {
                this.topRect.set(0.0f, this.drawY, (float) this.slotWidth, this.drawY + ((float) this.slotHeight));
                canvas.drawBitmap(this.topBitmap, null, this.topRect, null);
            }
            if (!(this.middleBitmap == null || this.middleBitmap.isRecycled())) {
                this.middleRect.set(0.0f, this.drawY + ((float) this.slotHeight), (float) this.slotWidth, (this.drawY + ((float) this.slotHeight)) + this.offset);
                canvas.drawBitmap(this.middleBitmap, null, this.middleRect, null);
            }
            if (!(this.bottomBitmap == null || this.bottomBitmap.isRecycled())) {
                this.bottomRect.set(0.0f, (this.drawY + ((float) this.slotHeight)) + this.offset, (float) this.slotWidth, (float) this.slotTotalHeight);
                canvas.drawBitmap(this.bottomBitmap, null, this.bottomRect, null);
            }
        }

        /**
         * topOffset is left unchanged, so the next slide starts from the last target.
         */
        public final synchronized void reset() {
            clearAnimation();
            this.offset = (float) this.restOffset;
        }

        public final synchronized boolean startRandomSlide() {
            // Picks a height in [restOffset, restOffset + jitterRange); nextInt throws if
            // jitterRange is 0 or less.
            final int newOffset = new Random().nextInt(this.jitterRange) + this.restOffset;
            this.slideAnimation = new SlideAnimation(newOffset, this.topOffset);
            this.slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation animation) {
                    // The new target becomes the start height for later slides only once this
                    // animation reports its end.
                    AnimatedSlot.this.topOffset = newOffset;
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                }
            });
            startAnimation(this.slideAnimation);
            return true;
        }

        /**
         * Accepts only a BitmapDrawable; any other Drawable throws ClassCastException. A null
         * drawable, or a missing or recycled bitmap, gives null, and onDraw skips that part.
         */
        static Bitmap toBitmap(Drawable drawable) {
            if (drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
            }
            return null;
        }
    }

    /**
     * Sizes are unscaled pixels. As applyScale reads them, getHeight is the full slot height,
     * getTopOffset the rest height of the middle part and getBottomInset the height of each end
     * part.
     */
    public interface SlotData {
        int getFrameCount();

        int getFrameDelay();

        int getFrameIndex();

        int getFrameOffset();

        int getTopOffset();

        int getHeight();

        int getWidth();

        int getBottomInset();

        int getSpacing();

        Drawable getTopImage();

        Drawable getMiddleImage();

        Drawable getLowerImage();

        Drawable getBottomImage();
    }

    private AnimatedFrameLayout(Context context) {
        super(context);
    }

    private AnimatedFrameLayout(Context context, ScreenMode mode) {
        this(context);
        this.mode = mode;
    }

    /**
     * Restores the image that create loads into the middle part. No invalidate is called, so each
     * slot shows it at its next draw.
     */
    public final synchronized void useMainDrawables() {
        for (int i = 0; i < 4; i++) {
            if (this.slots[i] != null) {
                AnimatedSlot animatedSlot = this.slots[i];
                if (animatedSlot.slotData != null) {
                    animatedSlot.middleBitmap = AnimatedSlot.toBitmap(animatedSlot.slotData.getBottomImage());
                }
            }
        }
    }

    /**
     * Synchronized on this layout, while the slot methods lock each slot separately.
     */
    public final synchronized void useAltDrawables() {
        for (int i = 0; i < 4; i++) {
            if (this.slots[i] != null) {
                AnimatedSlot animatedSlot = this.slots[i];
                if (animatedSlot.slotData != null) {
                    animatedSlot.middleBitmap = AnimatedSlot.toBitmap(animatedSlot.slotData.getLowerImage());
                }
            }
        }
    }

    public static AnimatedFrameLayout create(Context context, SlotData data, LayoutParams lp, ScreenMode mode) {
        AnimatedFrameLayout middleView = new AnimatedFrameLayout(context, mode);
        middleView.setLayoutParams(lp);
        // An exception from null data or a non-bitmap Drawable ends the loop, so this slot and
        // later ones are left out.
        for (int i = 0; i < 4; i++) {
            try {
                AnimatedSlot slot = new AnimatedSlot(context);
                slot.slotData = data;
                if (slot.slotData != null) {
                    slot.topBitmap = AnimatedSlot.toBitmap(slot.slotData.getTopImage());
                    // The middle image fills the bottom part and the bottom image the middle part,
                    // matching what useMainDrawables reloads.
                    slot.bottomBitmap = AnimatedSlot.toBitmap(slot.slotData.getMiddleImage());
                    slot.middleBitmap = AnimatedSlot.toBitmap(slot.slotData.getBottomImage());
                    slot.topRect = new RectF();
                    slot.middleRect = new RectF();
                    slot.bottomRect = new RectF();
                    slot.applyScale(1.0d);
                }
                LayoutParams slotLp = new LayoutParams(data.getWidth(), data.getHeight());
                slotLp.addRule(12);
                slot.setLayoutParams(slotLp);
                // Ids start at 1, so slot i refers to the previous slot by id i.
                slot.setId(i + 1);
                // Each slot after the first sits right of the previous one, overlapping by the spacing
                if (i > 0) {
                    slotLp.addRule(1, i);
                    slotLp.leftMargin = -data.getSpacing();
                } else {
                    slotLp.addRule(9);
                }
                middleView.slots[i] = slot;
                middleView.addView(slot);
            } catch (Exception e) {
                break;
            }
        }
        return middleView;
    }

    /**
     * Rescales the slots by the change since the previous call, preferring the height change.
     * Example: base height 100 set to 150 gives scale 1.5, slot width 20 becomes 30 and totalScale
     * 1.5; a later 75 gives 0.5 and totalScale 0.75.
     */
    @Override
    public final void setLayoutParams(ViewGroup.LayoutParams lp) {
        super.setLayoutParams(lp);
        if (this.baseWidth != 0) {
            double scale = 1.0d;
            if (lp.height > 0 && this.baseHeight > 0 && lp.height != this.baseHeight) {
                scale = ((double) lp.height) / ((double) this.baseHeight);
            } else if (lp.width > 0 && this.baseWidth > 0 && lp.width != this.baseWidth) {
                scale = ((double) lp.width) / ((double) this.baseWidth);
            }
            this.totalScale *= scale;
            for (int i = 0; i < this.slots.length; i++) {
                AnimatedSlot animatedSlot = this.slots[i];
                if (animatedSlot != null) {
                    LayoutParams slotLp = (LayoutParams) animatedSlot.getLayoutParams();
                    slotLp.width = (int) Math.floor(((double) slotLp.width) * scale);
                    slotLp.height = (int) Math.floor(((double) slotLp.height) * scale);
                    if (i > 0) {
                        slotLp.leftMargin = (int) Math.floor(((double) slotLp.leftMargin) * scale);
                    }
                    animatedSlot.applyScale(this.totalScale);
                }
            }
        }
        this.baseWidth = lp.width;
        this.baseHeight = lp.height;
    }

    @Override
    public final void setVisibility(int visibility) {
        super.setVisibility(visibility);
        this.visible = visibility == 0;
    }

    @Override
    public final void onTick(int level) {
        long time = System.currentTimeMillis();
        if (time - this.lastFrameTime > 190) {
            for (int i = 0; i < 4; i++) {
                if (this.slots[i] != null) {
                    this.slots[i].startRandomSlide();
                }
            }
            this.lastFrameTime = time;
        }
        // At most every 40 ms, reapplies the last requested visibility, calling setVisibility only
        // when the view's own value differs.
        if (System.currentTimeMillis() - this.lastVisibilityUpdate >= 40) {
            if (this.visible) {
                if (getVisibility() != 0) {
                    setVisibility(0);
                }
            } else if (getVisibility() != 8) {
                setVisibility(8);
            }
            this.lastVisibilityUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public final void setSize(double scaleWidth, double scaleHeight) {
        // Width is left unchanged, so setLayoutParams takes its factor from the height. Example:
        // height 100 with scaleHeight 0.8 becomes 80, and every slot scales by 0.8.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.height = (int) Math.floor(((double) lp.height) * scaleHeight);
        lp.topMargin = (int) Math.floor(((double) lp.topMargin) * scaleHeight);
        lp.leftMargin = (int) Math.floor(((double) lp.leftMargin) * scaleWidth);
        setLayoutParams(lp);
    }

    /**
     * Turns the wave by angle degrees, so it stands upright on a card turned the other way.
     */
    public final void rotation(float angle) {
        setRotation(angle);
    }

    @Override
    public final ScreenMode getScreenMode() {
        return this.mode;
    }

    /**
     * Each slot is returned to its rest height and redrawn, so a paused view shows no frame caught
     * mid-slide.
     */
    @Override
    public final void onPause() {
        for (int i = 0; i < 4; i++) {
            if (this.slots[i] != null) {
                this.slots[i].reset();
                this.slots[i].invalidate();
            }
        }
    }
}
