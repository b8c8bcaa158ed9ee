package com.torrobex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * A third-party interstitial ad. A mediation adapter implements it in this package under the name
 * the ad source gives, with a public no-argument constructor.
 */
public interface CECustomEventInterstitial {
    void requestAd(Context context, CECustomEventInterstitialListener listener, Map<String, Object> serverParams, Map<String, Object> localParams);

    void show();

    void onDestroy();
}
