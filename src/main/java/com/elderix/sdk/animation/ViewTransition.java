/*
 * Holds geometry and state for animating a TextureView ad and runs property animations through the
 * nineoldandroids ViewPropertyAnimator. The constructor records the view size and its halves and
 * finds the first child group of the activity's content view as the root for layouts. animate
 * starts one animation on a given view and keeps the animating flag in step with it. The static
 * fields are defaults shared by all instances, while the instance fields hold the start and end
 * positions and rotations of one transition.
 */
package com.elderix.sdk.animation;

import android.app.Activity;
import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

public final class ViewTransition {
   /**
    * Static, so changing any of these values affects every instance.
    */
   public static int durationMs = 800;
   public static float perspectiveDepth = 0.0F;
   public static float centerOffsetX = 0.0F;
   public static float centerOffsetY = 0.0F;
   public static float startScale = 1.0F;
   public static float endScale = 1.0F;
   public static float minRotation = -90.0F;
   public static float maxRotation = 90.0F;
   public ViewTransition.LayoutFactory timer;
   public TextureView textureView;
   public RelativeLayout container;
   public int viewWidth;
   public int viewHeight;
   public int halfWidth;
   public int halfHeight;
   public int startX;
   public int startY;
   public int endX;
   public int endY;
   public float startRotationX;
   public float startRotationY;
   public float endRotationX;
   public float endRotationY;
   public ViewGroup rootView;
   public boolean animating;

   public ViewTransition(Context context, TextureView view, int width, int height) {
      this.timer = null;
      this.textureView = null;
      this.container = null;
      this.viewWidth = 0;
      this.viewHeight = 0;
      this.halfWidth = 0;
      this.halfHeight = 0;
      this.startX = 0;
      this.startY = 0;
      this.endX = 0;
      this.endY = 0;
      this.startRotationX = 0.0F;
      this.startRotationY = 0.0F;
      this.endRotationX = 0.0F;
      this.endRotationY = 0.0F;
      this.rootView = null;
      this.animating = false;
      this.textureView = view;
      this.viewWidth = width;
      this.viewHeight = height;
      // Integer halves: a width of 301 gives a halfWidth of 150.
      this.halfWidth = this.viewWidth / 2;
      this.halfHeight = this.viewHeight / 2;
      // With a null or non-Activity context, rootView stays null; it is set only when the content
      // view's first child is itself a ViewGroup.
      if(context != null && context instanceof Activity) {
         View rootView = ((Activity)context).findViewById(android.R.id.content);
         if(rootView != null && rootView instanceof ViewGroup) {
            ViewGroup child = (ViewGroup)rootView;
            if(child.getChildCount() > 0 && child.getChildAt(0) instanceof ViewGroup) {
               this.rootView = (ViewGroup)((ViewGroup)((Activity)context).findViewById(android.R.id.content)).getChildAt(0);
            }
         }

      }
   }

   public final void animate(View view, int duration, float x, float y, float rotatey, float rotatex, float scale, Interpolator interpolator, ViewTransition.TransitionListener listener) {
      // The five floats are applied in order as rotation, translationX, translationY, scaleX and
      // scaleY.
      com.nineoldandroids.view.ViewPropertyAnimator.animate(view).setDuration(duration).setInterpolator(interpolator).rotation(x).translationX(y).translationY(rotatey).scaleX(rotatex).scaleY(scale).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
         @Override
         public final void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
            // The listener is told only of the start; animating is true from the start until
            // onAnimationEnd clears it.
            ViewTransition.this.animating = true;
            if(listener != null) {
               listener.onTransitionStart();
            }

         }

         @Override
         public final void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
            ViewTransition.this.animating = false;
         }

         @Override
         public final void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
         }

         @Override
         public final void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
         }
      });
   }

   /**
    * Reports whether a layout can be built yet, then builds a RelativeLayout holding the texture
    * view inside the root view, given an offset.
    */
   public interface LayoutFactory {
      boolean isReady();

      RelativeLayout createLayout(ViewGroup rootView, TextureView view, ViewTransition.Offset offset);
   }

   public interface TransitionListener {
      void onTransitionStart();
   }

   /**
    * Pixel offsets for createLayout; both default to 0.
    */
   public static final class Offset {
      public int offsetX = 0;
      public int offsetY = 0;

      public Offset() {
      }
   }
}
