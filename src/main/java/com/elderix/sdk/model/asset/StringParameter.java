/*
 * Builds a remote-file asset from JSON, deriving its local file name from the ad id and url the
 * same way image assets do.
 */
package com.elderix.sdk.model.asset;

import org.json.JSONObject;

/** A remote file (e.g. the VPAID page); value is its local file name. */
public class StringParameter extends AdAsset {
    public String value;
    public String url;
    public String fileName;
    public long fileSize;
    public String hash;

    public StringParameter() {
        super(AssetKind.REMOTE_FILE);
    }

    public static StringParameter create(long id, JSONObject json) {
        StringParameter asset = new StringParameter();
        asset.url = json.optString("url", null);
        asset.fileName = fileNameOf(id, asset.url);
        // value repeats fileName, so it is null when the url is missing.
        asset.value = asset.fileName;
        asset.fileSize = json.optLong("size", 0);
        asset.hash = json.optString("md5", null);
        return asset;
    }
}
