/*
 * Builds an image asset from JSON: url, byte size, md5 and pixel size, plus a local file name
 * derived from the ad id and url.
 */
package com.elderix.sdk.model.asset;

import org.json.JSONObject;

public class ImageAsset extends AdAsset {
    public String url;
    public String fileName;
    public long fileSize;
    public String hash;
    public int width;
    public int height;

    public ImageAsset() {
        super(AssetKind.IMAGE);
    }

    /**
     * An asset without a url counts as empty; create leaves url null when the JSON has none.
     */
    public boolean isEmpty() {
        return url == null || url.length() == 0;
    }

    public static ImageAsset create(long id, String name, JSONObject json) {
        ImageAsset asset = new ImageAsset();
        asset.url = json.optString("url", null);
        asset.fileName = fileNameOf(id, asset.url);
        asset.fileSize = json.optLong("size", 0);
        asset.hash = json.optString("md5", null);
        asset.width = json.optInt("width", 0);
        asset.height = json.optInt("height", 0);
        return asset;
    }
}
