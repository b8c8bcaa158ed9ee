package com.elderix.sdk.triggerresponse.handlers;

import com.elderix.sdk.model.actions.TriggerResponse;

/** An event's default response: its tracking URLs only; "return" tells if the event is handled. */
public class CommonHandler extends TriggerResponse {

    public CommonHandler() {
    }

    public CommonHandler(String name, String event, boolean returnVal) {
        try {
            init(new org.json.JSONObject().put("name", name).put("event", event).put("return", returnVal));
        } catch (org.json.JSONException ignored) {
        }
    }
}
