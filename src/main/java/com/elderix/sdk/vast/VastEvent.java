package com.elderix.sdk.vast;

import org.json.JSONException;
import org.json.JSONObject;

/** A tracking url of a VAST ad; progress events carry an offset in ms or percent. */
public class VastEvent {
    public final String type;
    public final String url;
    public long offset;
    public boolean offsetIsPercent;

    public VastEvent(String type, String url) {
        this.type = type;
        this.url = url;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", type);
        json.put("url", url);
        if ("progress".equals(type)) {
            json.put("offset", offset);
            json.put("offset_is_percent", offsetIsPercent);
        }
        return json;
    }
}
