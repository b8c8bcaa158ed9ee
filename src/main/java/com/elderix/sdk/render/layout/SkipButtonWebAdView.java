/*
 * Shows a web ad card on a white background with a skip button in the top-right corner; pressing
 * the button calls goBack. The card keeps a list of timer overlays and ticks them every 100 ms
 * through the handler. Ticking runs only while the fallback is shown, the card is resumed, a
 * handler exists and the list is non-empty. Once the fallback is shown, URL loads are intercepted,
 * opened through TriggerResponse and reported as clicks. show starts the ticker, onFallback
 * restarts it, and hide stops it and pauses each overlay.
 */
package com.elderix.sdk.render.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.controller.AdSdk;
import com.elderix.sdk.layout.ScreenAdapter;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.model.format.TriggerType;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.triggerresponse.handlers.RedirectHandler;
import com.elderix.sdk.ad.render.BaseAdView;
import com.elderix.sdk.ad.render.CardFactory;
import com.elderix.sdk.ad.render.TimerListener;
import com.elderix.sdk.ad.render.WebAdView;
import com.elderix.sdk.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class SkipButtonWebAdView extends WebAdView {
    /**
     * Supplies the skip button size from screen-dependent dimensions.
     */
    private ScreenAdapter skipSizes = null;
    // ticks every overlay and reschedules itself every 100 ms
    protected Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
        	for (Iterator iterator = SkipButtonWebAdView.this.overlays.iterator(); iterator.hasNext();) {
                TimerListener timerListener = (TimerListener) iterator.next();
                timerListener.onTick(0);
            }
            if (SkipButtonWebAdView.this.handler != null) {
            	SkipButtonWebAdView.this.handler.postDelayed(SkipButtonWebAdView.this.progressTicker, 100L);
            }
        }
    };

    public SkipButtonWebAdView(Context context, AdType adType, AdModel adModel, CardFactory.CardListener cardListener) {
        super(context, adType, adModel, cardListener);
        skipSizes = ScreenAdapter.getInstance(this.context);
        // The list starts empty, and the ticker is never posted while it stays empty.
        overlays = new ArrayList<TimerListener>();
    }

    @Override
    public final void attachTo(RelativeLayout layout) {
        super.attachTo(layout);
        layout.setBackgroundColor(-1);
        if (triggerListener != null) {
            // The dismiss action is resolved for the WEBVIEW trigger only when a trigger listener
            // is present.
            dismissAction = triggerListener.resolve(TriggerType.WEBVIEW);
        }
        RelativeLayout.LayoutParams params;
        resolveTrigger(TriggerType.WEBVIEW);
        params = new RelativeLayout.LayoutParams(skipSizes.getDimension(ScreenAdapter.Dimension.G_SKIP_WIDTH),
                skipSizes.getDimension(ScreenAdapter.Dimension.G_SKIP_HEIGHT));
        // Rules 10 and 11 are ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT, which put the button in the
        // top-right corner.
        params.addRule(10);
        params.addRule(11);
        ImageButton skip = new ImageButton(context);
        skip.setScaleType(ImageView.ScaleType.FIT_XY);
        skip.setLayoutParams(params);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                goBack();
            }
        });
        skip.setBackgroundDrawable(drawableProvider.getDrawable("btn_skip_nm.png"));
        // The listener switches to the active drawable while pressed and back to the normal one
        // afterwards.
        skip.setOnTouchListener(ThreadUtil.createPressedStateListener(drawableProvider.getDrawable("btn_skip_at.png"), drawableProvider.getDrawable("btn_skip_nm.png")));
        layout.addView(skip);
    }

    @Override
    public final boolean onUrlOverride(WebView view, String url) {
        // Any URL override cancels the pending fallback task, whether or not the load is
        // intercepted.
        handler.removeCallbacks(fallbackTask);
        TriggerResponse triggerResponse;
        // Before the fallback is shown this returns false, so the web view loads the URL itself.
        if (fallbackShown) {
            triggerResponse = adInfo.getTriggerResponse("*", TrackingEvent.CLICK);
            AdSdk adSdk = AdSdk.getInstance(context);
            // Only a redirect handler for the wildcard click decides whether the URL opens
            // externally; in every other case it opens with external set to false.
            if (triggerResponse != null && triggerResponse instanceof RedirectHandler) {
                TriggerResponse.openUrl(triggerResponse.isOpenExternal(), context, SdkConfig.maxRetries, url, null);
            } else {
                TriggerResponse.openUrl(false, context, SdkConfig.maxRetries, url, null);
            }
            clickListener.onClick(view);
            return true;
        }
        return false;
    }

    @Override
    public final void onFallback() {
        postProgressTicker();
    }

    private void postProgressTicker() {
        if (fallbackShown && resumed && handler != null && overlays.size() > 0) {
            // Removing pending runs before posting keeps a single ticker chain alive when this is
            // called again.
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        }
    }

    @Override
    public final boolean show() {
        if (!super.show()) {
            // A failed base show returns early, so the ticker does not start.
            return false;
        }
        postProgressTicker();
        return true;
    }

    @Override
    public final boolean hide() {
        if (!super.hide()) {
            return false;
        }
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
            for (TimerListener timerListener : overlays) {
                timerListener.onPause();
            }
        }
        return true;
    }

    public static final class SkipButtonAdViewFactory implements CardFactory {
        @Override
        public final BaseAdView create(Context context, AdType adType, AdModel adModel, CardListener cardListener) {
            return new SkipButtonWebAdView(context, adType, adModel, cardListener);
        }
    }
}
