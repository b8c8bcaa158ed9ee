package com.elderix.sdk.model.asset;

import java.util.EnumSet;
import java.util.LinkedHashMap;

/** The assets of one ad by their AssetType name, with the set of kinds they hold. */
public class AdParameters extends LinkedHashMap<String, AdAsset> {
    public final EnumSet<AdAsset.AssetKind> kinds = EnumSet.noneOf(AdAsset.AssetKind.class);

    @Override
    public AdAsset put(String key, AdAsset asset) {
        if (asset != null) kinds.add(asset.kind);
        return super.put(key, asset);
    }

    public AdAsset getAsset(AssetType type) {
        return get(type.name());
    }

    public boolean hasAsset(AssetType type) {
        return containsKey(type.name());
    }
}
