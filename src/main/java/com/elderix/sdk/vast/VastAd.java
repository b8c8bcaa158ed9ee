/*
 * Gathers the fields of a parsed VAST ad in public fields and lists; toJson flattens them into one
 * object with the media files, tracking events and extensions as arrays.
 */
package com.elderix.sdk.vast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What VastParser reads from a VAST response (and the wrappers it follows); toJson is the result
 * handed back to the provider script.
 */
public class VastAd {
    /**
     * -1 until an error code is set; it is always written as "error_code".
     */
    public int errorCode = -1;
    public boolean hasWrapper;
    public boolean isWrapper;
    /** The wrappers followed so far. */
    public int wrapperCount;
    public boolean hasError;
    public String tagUri;
    public String adId;
    public String adSystem;
    public String adTitle;
    public String creativeId;
    public boolean hasSkipOffset;
    public boolean skipOffsetIsPercent;
    /**
     * Milliseconds or a percent, as skipOffsetIsPercent says; both are written only when
     * hasSkipOffset is set.
     */
    public long skipOffset;
    public long durationMillis;
    public String adParameters;
    public String clickThroughUrl;
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    private final List<VastEvent> events = new ArrayList<>();
    private final List<JSONObject> extensions = new ArrayList<>();

    public void addEvent(VastEvent event) {
        // Events with a null or empty url are dropped and never reach "events".
        if (event.url != null && event.url.length() > 0) events.add(event);
    }

    public void addExtension(JSONObject extension) {
        if (extension != null) extensions.add(extension);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("error_code", errorCode);
            json.putOpt("ad_id", adId);
            json.putOpt("ad_system", adSystem);
            json.putOpt("ad_title", adTitle);
            json.putOpt("creative_id", creativeId);
            json.put("duration", durationMillis);
            if (hasSkipOffset) {
                json.put("skip_offset", skipOffset);
                json.put("skip_offset_is_percent", skipOffsetIsPercent);
            }
            json.putOpt("ad_parameters", adParameters);
            json.putOpt("click_through", clickThroughUrl);
            JSONArray media = new JSONArray();
            for (MediaFile m : mediaFiles) media.put(m.toJson());
            json.put("media_files", media);
            JSONArray tracking = new JSONArray();
            for (VastEvent e : events) tracking.put(e.toJson());
            json.put("events", tracking);
            // Extensions go in as the JSON objects added, and an empty list gives [].
            json.put("extensions", new JSONArray(extensions));
        } catch (Exception e) {
        }
        return json;
    }
}
