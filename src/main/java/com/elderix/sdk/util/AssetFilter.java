package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.config.UnitCache;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.tracking.NetworkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which asset kinds the prefetch may download on the current network (video only on Wi-Fi or
 * Ethernet, nothing offline), and whether a fetch may run at all.
 */
public final class AssetFilter {

    public static List<AdAsset.AssetKind> getAllowedTypes(UnitCache config, int networkType) {
        List<AdAsset.AssetKind> kinds = new ArrayList<>();
        if (config == null || !NetworkHelper.isConnected(networkType)) {
            return kinds;
        }
        boolean fast = networkType == NetworkHelper.WIFI || networkType == NetworkHelper.ETHERNET;
        for (AdAsset.AssetKind kind : AdAsset.AssetKind.values()) {
            if (fast || kind != AdAsset.AssetKind.VIDEO) {
                kinds.add(kind);
            }
        }
        return kinds;
    }

    /** The kinds that may not be downloaded on the network. */
    public static List<AdAsset.AssetKind> getFilteredAssets(UnitCache config, int networkType) {
        List<AdAsset.AssetKind> kinds = new ArrayList<>(Arrays.asList(AdAsset.AssetKind.values()));
        kinds.removeAll(getAllowedTypes(config, networkType));
        return kinds;
    }

    /** The ad needs an asset of a kind that is not in the allowed list. */
    public static boolean isForegroundFiltered(List<AdAsset.AssetKind> allowed, AdModel ad) {
        for (AdAsset asset : ad.getAssets().values()) {
            if (asset != null && asset.kind != null && (allowed == null || !allowed.contains(asset.kind))) {
                return true;
            }
        }
        return false;
    }

    /** Offline, or out of the foreground (fetch mode 1) while the prefetch config is disabled. */
    public static boolean isRestricted(int fetchMode, int networkType, Context context, UnitCache config) {
        return !NetworkHelper.isConnected(networkType) || (fetchMode != 1 && (config == null || config.disabled));
    }

    /** Whether the background fetch may run now: an app id, and no restriction in the background. */
    public static boolean runBackgroundFetch(String appId, int networkType, Context context, UnitCache config) {
        return !StringUtils.isEmpty(appId) && !isRestricted(2, networkType, context, config);
    }
}
