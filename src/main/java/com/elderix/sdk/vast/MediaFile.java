/*
 * Keeps one media file's attributes as the strings read and writes them as the object VastAd lists
 * under "media_files".
 */
package com.elderix.sdk.vast;

import org.json.JSONException;
import org.json.JSONObject;

/** One supported MediaFile of a VAST Linear creative (attributes kept as read). */
public class MediaFile {
    /**
     * No attribute is parsed into a number; the strings go into the JSON as they are.
     */
    final String uri;
    final String type;
    final String bitrate;
    final String width;
    final String height;
    final String apiFramework;

    public MediaFile(String uri, String type, String bitrate, String width, String height, String apiFramework) {
        this.uri = uri;
        this.type = type;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.apiFramework = apiFramework;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", uri);
        json.put("type", type);
        // putOpt leaves null attributes out, so a file with no bitrate, size or api framework has
        // no such keys.
        json.putOpt("bitrate", bitrate);
        json.putOpt("width", width);
        json.putOpt("height", height);
        json.putOpt("api_framework", apiFramework);
        return json;
    }
}
