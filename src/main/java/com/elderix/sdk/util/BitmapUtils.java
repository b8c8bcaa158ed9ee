package com.elderix.sdk.util;

import android.graphics.Bitmap;

public class BitmapUtils {
    /** A mutable copy in the same config (ARGB_8888 when the source has none). */
    public static Bitmap copy(Bitmap source) {
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        return source.copy(config, true);
    }
}
