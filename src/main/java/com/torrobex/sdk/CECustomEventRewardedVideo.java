package com.torrobex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * A third-party rewarded video ad. A mediation adapter implements it in this package under the name
 * the ad source gives, with a public no-argument constructor.
 */
public interface CECustomEventRewardedVideo {
    void requestAd(Context context, CECustomEventRewardedVideoListener listener, Map<String, Object> serverParams, Map<String, Object> localParams);

    void show();

    void onDestroy();
}
