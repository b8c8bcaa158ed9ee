/*
 * Wraps a timed-out holder's own callback for the single retry made by AdServer's cancel task. A
 * served ad first goes through an AssetLoader and reaches the wrapped callback only after its
 * images load. A missing asset marks the campaign as needing creative and reports 2, with the ad
 * as the trace.
 */
package com.elderix.sdk.controller;

import com.elderix.sdk.contract.ServeResultCallback;
import com.elderix.sdk.model.AdEntry;
import com.elderix.sdk.model.AdModel;

final class GroupServeCallback implements ServeResultCallback {
    final ServeResultCallback   callback;
    final AdEntry               entry;
    final AdServer              adServer;

    GroupServeCallback(AdServer adServer, ServeResultCallback callback, AdEntry entry) {
        this.adServer   = adServer;
        this.callback   = callback;
        this.entry      = entry;
    }

    @Override
    public void onServed(String key, AdModel ad) {
        adServer.new AssetLoader(key, ad, new AdServer.ServeCallback() {
            @Override
            public void onServed(String key, AdModel ad) {
                if (callback != null) {
                    callback.onServed(key, ad);
                }
            }

            @Override
            public void onAssetInvalid(AdModel ad) {
                adServer.removeAd(ad.campaignId);

                if (callback != null) {
                    // This 2 goes straight to the wrapped callback and is not remapped like the
                    // codes passing through onError.
                    callback.onError(ad, 2);
                }
            }
        }, entry.request);
    }

    @Override
    public void onError(Object key, int errorCode) {
        if (callback != null) {
            // a no-fill after the holder timed out is reported as a serving timeout
            if (errorCode == 2) {
                errorCode = 9;
            }

            callback.onError(key, errorCode);
        }
    }
}
