package com.torrobex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * A third-party card ad. A mediation adapter implements it in this package under the name
 * the ad source gives, with a public no-argument constructor.
 */
public interface CECustomEventCard {
    void requestAd(Context context, CECustomEventCardListener listener, CEAdSize adSize, Map<String, Object> serverParams, Map<String, Object> localParams);

    void onDestroy();
}
