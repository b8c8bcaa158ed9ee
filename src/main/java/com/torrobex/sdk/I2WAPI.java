package com.torrobex.sdk;

import android.content.Context;

import com.elderix.sdk.config.AdBreakResolver;
import com.elderix.sdk.config.AppConfig;
import com.elderix.sdk.controller.AdSdk;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.List;

/**
 * The SDK's static face for the public ad classes; each call goes to the AdSdk of the context.
 */
public final class I2WAPI {
    private I2WAPI() {
    }

    public static boolean isTestMode(Context context) {
        return AdSdk.getInstance(context).isTestMode();
    }

    /** A new app request token: the time the request starts. */
    public static long getKey(Context context) {
        return AdSdk.currentTimeMillis();
    }

    /** The listener hears the activity resume and pause events that AdSdk counts. */
    public static void registerActivityStatusListener(Context context, ActivityStatusListener listener) {
        AdSdk sdk = AdSdk.getInstance(context);
        if (sdk.activityListeners == null) {
            sdk.activityListeners = new HashSet<SoftReference<ActivityStatusListener>>();
        }
        sdk.activityListeners.add(new SoftReference<ActivityStatusListener>(listener));
    }

    /** The listener hears each ad's impression and click (with the click's custom data); held weakly. */
    public static void setEventListener(Context context, ADEventListener listener) {
        AdSdk.getInstance(context).setEventListener(listener);
    }

    public static boolean isConfigReady(Context context) {
        return AdSdk.getInstance(context).isSdkReady();
    }

    public static boolean isAdServing(Context context) {
        AppConfig config = AdSdk.getInstance(context).getConfig();
        return config != null && config.isAdServingEnabled();
    }

    /** True when an ad for the request's placement is already cached. */
    public static boolean hasReadyAd(Context context, RequestInfo requestInfo) {
        AdSdk sdk = AdSdk.getInstance(context);
        if (sdk.adManager == null) {
            return false;
        }
        InternalRequestInfo info = new InternalRequestInfo(requestInfo.getPlacement(), sdk.getAudience(), requestInfo);
        return sdk.adManager.checkRequest(info).cachedCount > 0;
    }

    public static List<CEAdBreak> getAdBreaks(Context context, String placement) {
        return AdSdk.getInstance(context).getAdBreaks(placement);
    }

    /**
     * Sends the app request of an in-stream placement: its token (key), its ad breaks, the
     * content duration and the result code.
     */
    public static void trackAdRequest(Context context, String placement, long duration, long key, int errorCode, RequestInfo requestInfo) {
        AdSdk sdk = AdSdk.getInstance(context);
        AdBreakResolver.ActionListener config = sdk.getPlacementConfig(placement);
        String adBreaks = config != null && config.actions != null ? config.actions.toJsonString() : "[]";
        sdk.sendAppRequest(key, placement, adBreaks, duration, errorCode, new InternalRequestInfo(placement, sdk.getAudience(), requestInfo));
    }
}
