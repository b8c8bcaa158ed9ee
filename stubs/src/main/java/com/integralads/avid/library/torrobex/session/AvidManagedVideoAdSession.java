// Stand-in for the IAS AVID ad-verification SDK, partner build torrobex (not available here): a
// video ad session that takes events and sends nothing.
package com.integralads.avid.library.torrobex.session;

import android.app.Activity;
import android.view.View;

import com.integralads.avid.library.torrobex.deferred.AvidDeferredAdSessionListener;
import com.integralads.avid.library.torrobex.video.AvidVideoPlaybackListener;

public class AvidManagedVideoAdSession {
    private final AvidVideoPlaybackListener playbackListener = new AvidVideoPlaybackListener();
    private final AvidDeferredAdSessionListener deferredListener = new AvidDeferredAdSessionListener();

    AvidManagedVideoAdSession() {
    }

    public void registerAdView(View adView, Activity activity) {
    }

    public void unregisterAdView(View adView) {
    }

    public void registerFriendlyObstruction(View view) {
    }

    public void injectJavaScriptResource(String url) {
    }

    public void endSession() {
    }

    public AvidVideoPlaybackListener getAvidVideoPlaybackListener() {
        return playbackListener;
    }

    public AvidDeferredAdSessionListener getAvidDeferredAdSessionListener() {
        return deferredListener;
    }
}
