/*
 * Builds TriggerResponse handlers. create picks a handler class from a JSON object's "action"
 * field and keeps it only if its init accepts the object, while createCommonHandler makes a
 * CommonHandler for a tracking event directly.
 */
package com.elderix.sdk.triggerresponse;

import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.actions.TriggerResponse;
import com.elderix.sdk.triggerresponse.handlers.CommonHandler;
import com.elderix.sdk.triggerresponse.handlers.CustomHandler;
import com.elderix.sdk.triggerresponse.handlers.InstallHandler;
import com.elderix.sdk.triggerresponse.handlers.RedirectHandler;
import com.elderix.sdk.triggerresponse.handlers.ThirdPartyTrackingHanlder;

import org.json.JSONObject;

import java.util.Locale;

public final class TriggerResponseFactory {

    public static TriggerResponse createCommonHandler(final TrackingEvent trackingEvent, final boolean returnVal) {
        String event = TrackingEvent.getName(trackingEvent);
        return new CommonHandler(event, event, returnVal);
    }

    public static TriggerResponse create(JSONObject jo) {
        TriggerResponse handler = null;
        try {
            // The action is compared in upper case, so "redirect" and "REDIRECT" both pick
            // RedirectHandler. A missing or unrecognized action falls back to CommonHandler.
            String action = jo.optString("action", "").toUpperCase(Locale.ROOT);
            TriggerResponse instance = null;
            if (action.equals("REDIRECT")) {
                instance = new RedirectHandler();
            }
            else if (action.equals("INSTALL")) {
                instance = new InstallHandler();
            }
            else if (action.equals("TRACKING")) {
                instance = new ThirdPartyTrackingHanlder();
            }
            else if (action.equals("CUSTOM")) {
                instance = new CustomHandler();
            }
            else {
                instance = new CommonHandler();
            }

            // Returns null when init rejects the object or when anything throws, a null jo
            // included, so callers must handle null.
            if (instance.init(jo)) {
                handler = instance;
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }

        return handler;
    }
}
