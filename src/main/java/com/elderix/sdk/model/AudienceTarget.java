package com.elderix.sdk.model;

import org.json.JSONObject;

/** A campaign targeted at a placement group ("audience_targets"). */
public class AudienceTarget {
    public String campaignId;

    static AudienceTarget fromJson(JSONObject json) {
        AudienceTarget t = new AudienceTarget();
        t.campaignId = json.optString("campaign_id", null);
        return t;
    }
}
