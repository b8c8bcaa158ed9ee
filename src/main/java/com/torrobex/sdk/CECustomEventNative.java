package com.torrobex.sdk;

import android.content.Context;

import java.util.Map;

/**
 * A third-party native ad. A mediation adapter implements it in this package under the name
 * the ad source gives, with a public no-argument constructor.
 */
public interface CECustomEventNative {
    void requestAd(Context context, CECustomEventNativeListener listener, CEAdSize adSize, Map<String, Object> serverParams, Map<String, Object> localParams);

    void onDestroy();
}
