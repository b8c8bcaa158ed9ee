/*
 * Inputs for one custom event load. The CustomEventAdapter constructor copies these fields and
 * turns both JSON param objects into maps.
 */
package com.elderix.sdk.customevent;

import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.CEAdSize;

import org.json.JSONObject;

public final class AdRequest {
    public JSONObject serverParams;
    public JSONObject localParams;
    public Context context;
    public CEAdSize adSize;
    public boolean muted;
    public Handler handler;
    public String unitName;
}
