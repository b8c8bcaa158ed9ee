/*
 * Describes a video ad asset. create() fills each field from the asset's JSON description and uses
 * a default when a key is absent: null for strings and 0 for numbers.
 */
package com.elderix.sdk.model.asset;

import org.json.JSONObject;

public class VideoAsset extends AdAsset {
    public String url;
    public String fileName;
    public long fileSize;
    public String hash;
    public int width;
    public int height;
    public int duration;
    public long updatedTime;
    public long expireTime;

    public VideoAsset() {
        super(AssetKind.VIDEO);
    }

    public static VideoAsset create(long id, String name, JSONObject json) {
        VideoAsset asset = new VideoAsset();
        asset.url = json.optString("url", null);
        // The file name is derived from the id and the url, so the url has to be read before this
        // line.
        asset.fileName = fileNameOf(id, asset.url);
        // An absent key reads as 0 here and in the numeric fields below, so 0 for size, width,
        // height, duration or a time means the JSON did not carry it.
        asset.fileSize = json.optLong("size", 0);
        asset.hash = json.optString("md5", null);
        asset.width = json.optInt("width", 0);
        asset.height = json.optInt("height", 0);
        asset.duration = json.optInt("duration", 0);
        asset.updatedTime = json.optLong("updated_time", 0);
        asset.expireTime = json.optLong("expire_time", 0);
        return asset;
    }
}
