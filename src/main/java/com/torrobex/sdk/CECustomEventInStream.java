package com.torrobex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * A third-party in-stream video ad. A mediation adapter implements it in this package under the name
 * the ad source gives, with a public no-argument constructor.
 */
public interface CECustomEventInStream {
    void requestAd(Context context, CECustomEventInStreamListener listener, CEAdSize adSize, Map<String, Object> serverParams, Map<String, Object> localParams);

    void show();

    void onDestroy();
}
