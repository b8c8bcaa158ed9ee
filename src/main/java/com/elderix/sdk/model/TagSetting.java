package com.elderix.sdk.model;

import org.json.JSONObject;

/** The tag settings document (.tag_setting), kept as the server sent it. */
public class TagSetting {
    public JSONObject json;

    public static TagSetting fromJson(JSONObject json) {
        TagSetting t = new TagSetting();
        t.json = json;
        return t;
    }
}
