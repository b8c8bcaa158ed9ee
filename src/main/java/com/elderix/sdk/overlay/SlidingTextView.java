/*
 * A TextView driven by timer ticks that holds its place for three seconds and then slides out over
 * 1.2 seconds. An optional set of linked views is hidden at the start and faded in during the
 * exit. onTick runs the sequence against its own wall-clock start time, and the animator listener
 * marks the view hidden when an exit ends without being cancelled. onPause cancels the animation
 * and resets the sequence, and setVisibility also calls it when the view stops being visible, so
 * the next tick starts over. Once hidden, the view stays gone.
 */
package com.elderix.sdk.overlay;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elderix.sdk.ad.render.TimerListener;

public final class SlidingTextView extends TextView implements TimerListener {
	
	private float angle;
	
	/**
	 * Offset applied to both X and Y for angles of ±90 degrees. onPause and setVisibility reuse it
	 * to return the view to its resting place.
	 */
	private float translationX = 0.0F;
	
	public boolean hidden = false;
	
	public boolean visible = true;
	
	public boolean animating = false;
	
	public boolean fadePending = true;
	
	public boolean exitFinished = false;
	
	private long startTime = 0L;
	
	public View[] linkedViews = null;

	public SlidingTextView(Context context) {
		super(context);
	}
	
	public final void setAngle(float angle) {
		this.angle = angle;
		this.applyTranslation();
	}
	
	private void applyTranslation() {
		if (this.hidden) {
			this.setVisibility(8);
			return;
		} else if (this.getWidth() == 0 || this.getHeight() == 0) {
			return;
		} else {
			if (this.angle == 90.0F || this.angle == -90.0F) {
				// Example: width 200, height 50 and angle 90 give (200 - 50) × 0.5 × 1 = 75. At
				// -90 the offset is -75.
				this.translationX = ((float)this.getWidth() - (float)this.getHeight()) * 0.5F * (this.angle / 90.0F);
			} else {
				this.translationX = 0.0F;
			}
			
			ViewHelper.setTranslationX(this, this.translationX);
			ViewHelper.setTranslationY(this, this.translationX);
		}
	}
	
	@Override
	public final void onTick(int position) {
		if (!this.visible) {
			return;
		}
		
		if (!this.hidden) {	
			long currentMillis = System.currentTimeMillis();
			long elapsed = currentMillis - this.startTime;
			
			// The first tick after creation or a pause only records the start, makes the linked
			// views transparent and positions the text.
			if (this.startTime == 0L) {
				this.exitFinished = false;
				this.startTime = currentMillis;
				
				if (this.linkedViews != null) {
					View views[] = this.linkedViews;
					int count = views.length;
					View linkedView;
					for (int index = 0; index < count; ++index) {
						linkedView = views[index];
						if (linkedView != null) {
							ViewHelper.setAlpha(linkedView, 0.0F);
						}
					}
				}
				
				this.applyTranslation();
			} else if (!this.animating && elapsed >= 3000L) {
				this.animating = true;
				ViewPropertyAnimator animator = ViewPropertyAnimator
						.animate(this)
						.setDuration(1200L)
						.setInterpolator(new AccelerateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							@Override
							public final void onAnimationStart(Animator animation) {
							}

							@Override
							public final void onAnimationEnd(Animator animation) {
								// A cancel, such as the one from onPause, sets exitFinished first,
								// so an end that follows a cancel leaves the view shown.
								if (!SlidingTextView.this.exitFinished) {
									SlidingTextView.this.hidden = true;
									SlidingTextView.this.setVisibility(8);
								}

							}

							@Override
							public final void onAnimationCancel(Animator animation) {
								SlidingTextView.this.exitFinished = true;
							}

							@Override
							public final void onAnimationRepeat(Animator animation) {
							}
						});
				if (this.angle == 90.0F || this.angle == -90.0F) {
					animator.translationY(-((float)this.getWidth()) * (this.angle / 90.0F));
				} else {
					animator.translationX(-this.getWidth());
				}
			} else if (this.animating && this.fadePending && elapsed >= 3400L) {
				this.fadePending = false;
				if (this.linkedViews != null) {
					View views[] = this.linkedViews;
					int count = views.length;
					for (int index = 0; index < count; ++index) {
                        View linkedView = views[index];
						if (linkedView != null) {
							ViewPropertyAnimator
								.animate(linkedView)
								.alpha(1.0F)
								.setDuration(1000L);
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void onPause() {
		this.clearAnimation();
		ViewPropertyAnimator.animate(this).cancel();
		this.animating = false;
		this.startTime = 0L;
		// Resetting the start time and flags makes the next visible tick restart the whole
		// sequence. The linked views are hidden again so they can fade in anew.
		this.fadePending = true;
		if (!this.hidden) {
			this.exitFinished = true;
			ViewHelper.setTranslationX(this, this.translationX);
			ViewHelper.setTranslationY(this, this.translationX);
			if (this.linkedViews != null) {
				View views[] = this.linkedViews;
				int count = views.length;
				
				for (int index = 0; index < count; ++index) {
					View linkedView = views[index];
					if (linkedView != null) {
						ViewHelper.setAlpha(linkedView, 0.0F);
					}
				}
			}
		}
	}

    @Override
    public final void setVisibility(int visibility) {
        super.setVisibility(visibility);
		this.visible = visibility == View.VISIBLE;
		// Losing visibility while not hidden pauses the sequence. Becoming visible again restores
		// the resting offset.
		if (!this.hidden) {
			if (!this.visible) {
				this.onPause();
			} else {
				ViewHelper.setTranslationX(this, this.translationX);
				ViewHelper.setTranslationY(this, this.translationX);
			}
		} else if (this.fadePending && this.linkedViews != null) {
			View views[] = this.linkedViews;
			int count = views.length;
			for (int index = 0; index < count; ++index) {
				View linkedView = views[index];
				if (linkedView != null) {
					ViewHelper.setAlpha(linkedView, 1.0F);
				}
			}
		}
    }

}
