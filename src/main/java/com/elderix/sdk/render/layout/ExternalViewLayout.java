/*
 * Hosts a view supplied by a custom event adapter stored on the ad model. The constructor fetches
 * the adapter and its view and tags the view with fillParentViewId. attachTo paints the container
 * black, computes the ad size and sets layout params, and only then adds the view. destroy tears
 * down the adapter before the base view.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.elderix.sdk.customevent.CustomEventAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.torrobex.sdk.CEAdSize;

public final class ExternalViewLayout extends BaseAdView {
    private CustomEventAdapter customEventAdapter = null;
    private View contentView = null;

    public static final class Factory implements CardFactory {
        @Override
        public BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new ExternalViewLayout(context, adType, adModel, cardListener);
        }
    }

    ExternalViewLayout(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);

        this.customEventAdapter = adInfo.customEvent;

        if (customEventAdapter != null) {
            this.contentView = customEventAdapter.getView();

            if (contentView != null) {
                // The shared fill id marks this view as the main content, the same id other cards
                // give their image or video.
                contentView.setId(fillParentViewId);
            }
        }
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        this.layout.setBackgroundColor(Color.BLACK);

        computeAdSize(getLayoutSize());

        updateLayoutParams();

        if (contentView != null) {
            this.layout.addView(contentView);
        }
    }

    @Override
    public int getContentWidth() {
        // With auto width the computed adWidth is used, otherwise the fixed width requested in
        // adSize; height below follows the same rule.
        if (adSize.isAutoWidth()) {
            return adWidth;
        } else {
            return adSize.getWidth();
        }
    }

    @Override
    public int getContentHeight() {
        if (adSize.isAutoHeight()) {
            return adHeight;
        } else {
            return adSize.getHeight();
        }
    }

    @Override
    public void applySize(CEAdSize size) {
        super.applySize(size);

        updateLayoutParams();
    }

    @Override
    public void destroy() {
        if (customEventAdapter != null) {
            customEventAdapter.destroy();
            // Clearing the model's reference keeps it from pointing at an adapter that has been
            // destroyed.
            adInfo.customEvent = null;
        }

        super.destroy();
    }

    private void updateLayoutParams() {
        // The container's height is forced to the requested one only when width is auto, height is
        // fixed and adHeight is negative. For example, auto width, height 250 and adHeight -1 give
        // a container 250 high.
        if (adSize.isAutoWidth() && !adSize.isAutoHeight() && adHeight < 0) {
            layout.getLayoutParams().height = adSize.getHeight();
        }

        if (contentView != null) {
            contentView.setLayoutParams(createCenterParams());
        }
    }
}
