/*
 * Wraps a view supplied by the ad model's custom-event adapter in a card. The constructor takes
 * the adapter and its view. setReady and setLayoutSize both attach that view to the card layout
 * and then rerun applyPadding, which re-anchors the content layout and re-centers the view.
 * applySize reruns only the padding step. onStart also shows an in-stream ad when the adapter is
 * an InStreamAdapter. destroy releases the adapter and clears the model's reference to it before
 * the base teardown.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.customevent.InStreamAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.CardLayout;
import com.elderix.sdk.util.Logger;
import com.torrobex.sdk.CEAdSize;

public final class CustomAdView extends CardLayout {
   /**
    * View returned by the adapter; it may be null, and each use checks for that.
    */
   private View contentView = null;
   private CustomEventAdapter renderer = null;

   CustomAdView(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
      super(context, adType, adModel, cardListener);
      // The constructor calls getView on this at once, so the model's customEvent must be set
      // before the card is built.
      this.renderer = adModel.customEvent;
      this.contentView = this.renderer.getView();
      if(this.contentView != null) {
         // The fill-parent id is the anchor that applyPadding later aligns the content layout to.
         this.contentView.setId(super.fillParentViewId);
      }

   }

   @Override
   public final void setReady(int state) {
      super.setReady(state);
      // The view is attached before padding because applyPadding anchors the content layout to it
      // and sets its params.
      this.attachView(super.layout, this.contentView);
      this.applyPadding();
   }

   @Override
   public final void setLayoutSize(CEAdSize size) {
      super.setLayoutSize(size);
      this.attachView(super.layout, this.contentView);
      this.applyPadding();
   }

   @Override
   public final RelativeLayout.LayoutParams copyLayoutParams() {
      return this.createCenterParams();
   }

   @Override
   public final void destroy() {
      if(this.renderer != null) {
         this.renderer.destroy();
         // Clearing the model's customEvent keeps the released adapter from being reached through
         // the model again.
         super.adInfo.customEvent = null;
      }

      super.destroy();
   }

   @Override
   public final void applySize(CEAdSize size) {
      super.applySize(size);
      this.applyPadding();
   }

   @Override
   public final boolean onStart() {
      if(super.onStart()) {
         // Only in-stream adapters get extra work; for other adapters the base result is passed
         // through unchanged.
         if(this.renderer != null && this.renderer instanceof InStreamAdapter) {
            InStreamAdapter adapter = (InStreamAdapter)this.renderer;
            if(adapter.inStreamAd != null) {
               try {
                  adapter.inStreamAd.show();
               } catch (Throwable throwable) {
                  Logger.log(throwable);
               }
            } else {
               // With no in-stream ad, the adapter reports the missing instance.
               adapter.reportReflectionError();
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private void attachView(RelativeLayout parent, View view) {
      // A view that already has a parent is skipped, so repeated setReady or setLayoutSize calls
      // add it only once; Android throws if a child is added to a second parent.
      if(parent != null && view != null && view.getParent() == null) {
         super.layout.addView(view);
      }

   }

   private void applyPadding() {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)super.contentLayout.getLayoutParams();
      if(params != null) {
         // Passing 0 as the anchor clears ALIGN_LEFT (5) and ALIGN_RIGHT (7), which resets
         // alignment left by an earlier call.
         params.addRule(5, 0);
         params.addRule(7, 0);
      }

      // auto width with fixed height: align the content layout to the custom view's edges
      if(super.adSize.isAutoWidth() && !super.adSize.isAutoHeight()) {
         if(params != null && this.contentView != null) {
            params.addRule(5, this.contentView.getId());
            params.addRule(7, this.contentView.getId());
         }

         // A negative adHeight means no height was set, so both layouts take the fixed height from
         // adSize.
         if(super.adHeight < 0) {
            super.layout.getLayoutParams().height = super.adSize.getHeight();
            super.contentLayout.getLayoutParams().height = super.adSize.getHeight();
         }
      }

      if(params != null) {
         super.contentLayout.setLayoutParams(params);
      }

      if(this.contentView != null) {
         // The custom view is re-centered on every pass, whatever the size mode.
         this.contentView.setLayoutParams(this.createCenterParams());
      }

   }

   public static final class CustomViewAdViewFactory implements CardFactory {
      @Override
      public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
         return new CustomAdView(context, adType, adModel, cardListener);
      }
   }
}
