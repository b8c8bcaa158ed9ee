/*
 * Builds a Provider from one JSON entry in which provider_id, url, updated_time, type, name and
 * props are all required. A missing or mistyped key is logged and yields null, which
 * AdSourceConfig then skips. The private constructor leaves fromJson as the only way to create
 * one.
 */
package com.elderix.sdk.config2;

import com.elderix.sdk.util.Logger;

import org.json.JSONObject;

public final class Provider {
    public int providerId;
    public String type;
    public String name;
    public String url;
    public JSONObject props;
    public long updatedTime;

    /**
     * True only for an exact, case-sensitive match of "ADTAG" or "ADSDK"; a null type gives false.
     */
    public final boolean isInternal() {
        return (this.type != null) && (this.type.equals("ADTAG") || this.type.equals("ADSDK"));
    }

    public static Provider fromJson(JSONObject json) {
        try {
            Provider provider = new Provider();
            provider.providerId = json.getInt("provider_id");
            provider.url = json.getString("url");
            provider.updatedTime = json.getLong("updated_time");
            provider.type = json.getString("type");
            provider.name = json.getString("name");
            provider.props = json.getJSONObject("props");
            // props is the nested object taken from the input json, so writing the id and name
            // here also changes the caller's config object.
            provider.props.put("provider_id", provider.providerId);
            provider.props.put("name", provider.name);

            return provider;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    private Provider() {}
}
