/*
 * Holds an ad's text as an asset of the TEXT kind.
 */
package com.elderix.sdk.model.asset;

public class TextAsset extends AdAsset {
    public String text;

    public TextAsset(String text) {
        super(AssetKind.TEXT);
        this.text = text;
    }
}
