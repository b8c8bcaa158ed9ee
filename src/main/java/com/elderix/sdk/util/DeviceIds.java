package com.elderix.sdk.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the advertising id and its limit-ad-tracking flag from Google Play services'
 * AdvertisingIdClient when the app ships it; without it there is no id.
 */
public class DeviceIds {
    public interface IdfaListener {
        void onIdfaResult(String idfa, boolean dnt);
    }

    String advertisingId;
    boolean limitAdTracking;

    /** Blocking; call off the main thread. */
    void read(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            if (info == null) return;
            Method getId = info.getClass().getMethod("getId");
            Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            advertisingId = (String) getId.invoke(info);
            limitAdTracking = (Boolean) isLimited.invoke(info);
        } catch (Throwable t) {
            advertisingId = null;
            limitAdTracking = false;
        }
    }
}
