package com.elderix.sdk.model.asset;

import com.elderix.sdk.util.StringUtils;

import org.json.JSONObject;

/** One asset of an ad profile, built from its JSON ("type", "url", "size", "md5", ...). */
public abstract class AdAsset {
    public enum AssetKind {IMAGE, VIDEO, TEXT, TEXT_FILE, REMOTE_FILE}

    public AssetKind kind;

    AdAsset(AssetKind kind) {
        this.kind = kind;
    }

    /** Images, videos and remote files are downloaded into SDK storage. */
    public boolean isDownloadable() {
        return kind == AssetKind.IMAGE || kind == AssetKind.VIDEO || kind == AssetKind.REMOTE_FILE;
    }

    /** The local file name of a downloaded asset: "<ad id>_<url hash><extension>". */
    static String fileNameOf(long id, String url) {
        if (url == null) return null;
        if (url.startsWith("file://")) return url.substring(url.lastIndexOf('/') + 1);
        return id + "_" + StringUtils.md5(url).substring(0, 8) + StringUtils.getExtension(url);
    }

    /** Builds the asset for its JSON "type"; null for an unknown type. */
    public static AdAsset create(long id, String name, JSONObject json) {
        String type = json.optString("type", "");
        if ("IMAGE".equals(type)) return ImageAsset.create(id, name, json);
        if ("VIDEO".equals(type)) return VideoAsset.create(id, name, json);
        if ("TEXT".equals(type)) return new TextAsset(json.optString("text", json.optString("value", null)));
        if ("TEXT_FILE".equals(type)) return new AdParamAsset(json.optString("content", json.optString("value", null)), id + "_" + name + ".txt");
        if ("REMOTE_FILE".equals(type)) return StringParameter.create(id, json);
        return null;
    }
}
