package com.elderix.sdk.triggerresponse.handlers;

import com.elderix.sdk.model.actions.TriggerResponse;

import org.json.JSONObject;

/** A custom action: its "data" goes to the publisher's listener (AdSdk.notifyListener). */
public class CustomHandler extends TriggerResponse {

    @Override
    public boolean init(JSONObject jo) {
        return super.init(jo) && data != null;
    }
}
