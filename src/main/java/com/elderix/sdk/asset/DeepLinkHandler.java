package com.elderix.sdk.asset;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.elderix.sdk.controller.EventDispatcher;
import com.elderix.sdk.layout.CoreSession;

/**
 * Ad preview by deep link or QR code (…://adpreview?adid=N): asks the SDK to fetch the preview ad
 * (TASK_ADPREVIEW) and marks the session as getting the ad list, which SplashScreen polls.
 */
public final class DeepLinkHandler {

    public DeepLinkHandler(Context context) {
    }

    public void init(Context context, CoreSession session, EventDispatcher dispatcher) {
        session.setState("NONE");
    }

    /** A link without a numeric adid is ignored. */
    public void handle(Uri uri, Activity activity, CoreSession session, EventDispatcher dispatcher) {
        String adid = uri.getQueryParameter("adid");
        if (adid == null || !adid.matches("\\d+")) return;
        int id;
        try {
            id = Integer.parseInt(adid);
        } catch (NumberFormatException e) {
            return;
        }
        session.previewEnabled = true;
        session.setState("GETTING_ADLIST");
        Bundle bundle = new Bundle();
        bundle.putInt("type", EventDispatcher.EventType.TASK_ADPREVIEW.ordinal());
        bundle.putInt("adid", id);
        dispatcher.dispatch(bundle);
    }
}
