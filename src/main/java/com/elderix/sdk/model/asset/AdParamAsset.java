package com.elderix.sdk.model.asset;

/** Text (VPAID ad parameters) that is written to a file in SDK storage. */
public class AdParamAsset extends AdAsset {
    public String content;
    public String fileName;

    public AdParamAsset(String content, String fileName) {
        super(AssetKind.TEXT_FILE);
        this.content = content;
        this.fileName = fileName;
    }
}
