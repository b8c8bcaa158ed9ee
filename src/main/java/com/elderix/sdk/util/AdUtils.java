package com.elderix.sdk.util;

import android.content.Context;

import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AdParameters;
import com.elderix.sdk.model.asset.ImageAsset;
import com.elderix.sdk.model.asset.StringParameter;
import com.elderix.sdk.model.asset.VideoAsset;

import java.io.File;

public class AdUtils {
    /** Download states of an asset's file in SDK storage. */
    public static final int STATE_NONE = 0, STATE_PARTIAL = 2, STATE_DOWNLOADED = 4;

    private static String fileName(AdAsset asset) {
        if (asset instanceof ImageAsset) return ((ImageAsset) asset).fileName;
        if (asset instanceof VideoAsset) return ((VideoAsset) asset).fileName;
        if (asset instanceof StringParameter) return ((StringParameter) asset).fileName;
        return null;
    }

    /** The asset's size in bytes as the ad source gives it (0 for text). */
    public static long getAssetSize(AdAsset asset) {
        if (asset instanceof ImageAsset) return ((ImageAsset) asset).fileSize;
        if (asset instanceof VideoAsset) return ((VideoAsset) asset).fileSize;
        if (asset instanceof StringParameter) return ((StringParameter) asset).fileSize;
        return 0L;
    }

    /** STATE_DOWNLOADED when the file is there in full (or its size is unknown), STATE_PARTIAL when cut short. */
    public static int getDownloadState(Context context, AdAsset asset) {
        String name = fileName(asset);
        if (name == null) return STATE_NONE;
        File file = new File(FileStorage.getInstance(context).rootDir + name);
        if (!file.isFile()) return STATE_NONE;
        long size = getAssetSize(asset);
        return size <= 0 || file.length() >= size ? STATE_DOWNLOADED : STATE_PARTIAL;
    }

    /** True when every downloadable asset is downloaded. */
    public static boolean hasAllAssets(Context context, AdParameters assets) {
        if (assets == null) return false;
        for (AdAsset asset : assets.values()) {
            if (asset.isDownloadable() && getDownloadState(context, asset) != STATE_DOWNLOADED) return false;
        }
        return true;
    }
}
