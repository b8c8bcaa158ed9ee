package com.torrobex.sdk;

import android.view.View;

import org.json.JSONObject;

/**
 * How a mediation adapter reports back on its ad.
 */
public interface CECustomEventCardListener extends CECustomEventListener {
    void onAdLoaded(View view, JSONObject extra);
}
