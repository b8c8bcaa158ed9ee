/*
 * Reads a third-party tracking action and makes sure its JSON carries tracking_urls, taken from
 * its urls array or else from its single url.
 */
package com.elderix.sdk.triggerresponse.handlers;

import com.elderix.sdk.model.actions.TriggerResponse;

import org.json.JSONObject;

/** Third-party tracking: "urls" (or url) are sent as tracking URLs. */
public class ThirdPartyTrackingHanlder extends TriggerResponse {

    @Override
    public boolean init(JSONObject jo) {
        super.init(jo);
        try {
            if (!jo.has("tracking_urls")) {
                // An existing tracking_urls is kept. Otherwise urls, or a one-element array
                // holding url, is put into jo itself after super.init has run.
                jo.put("tracking_urls", jo.has("urls") ? jo.get("urls") : new org.json.JSONArray().put(url));
            }
        } catch (org.json.JSONException e) {
            return false;
        }
        // The action is valid when either url or a urls key is present.
        return url != null || jo.has("urls");
    }
}
