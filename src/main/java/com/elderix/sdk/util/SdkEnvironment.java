package com.elderix.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;

import com.elderix.sdk.config.Environment2;
import com.elderix.sdk.tracking.NetworkHelper;

/** Facts about the device the SDK runs on; init() must run first (AdSdk.initialize). */
public class SdkEnvironment {
    private static Context context;
    private static int deviceLevel = -1;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** "manufacturer model, Android release, width x height @ dpi". */
    public static String getInfo() {
        DisplayMetrics m = metrics();
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE
                + ", " + m.widthPixels + "x" + m.heightPixels + "@" + m.densityDpi;
    }

    public static boolean isDevelopment() {
        return Environment2.isDevelop;
    }

    public static int getNetworkType() {
        return context == null ? -1 : NetworkHelper.getNetworkType(context);
    }

    private static DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The device level that the serving config gives this device; -1 before a config. */
    public static int getDeviceLevel() {
        return deviceLevel;
    }

    /** Set from the serving config's level table (AppConfig.tabletLevel / getDeviceLevel(dpi)). */
    public static void setDeviceLevel(int level) {
        deviceLevel = level;
    }

    public static int getDensityDpi() {
        return metrics().densityDpi;
    }

    /** "Y" when the device has an H.264 (video/avc) decoder, else "N". */
    public static String getVideoCompatibility() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) return "Y";
                }
            }
        } catch (Exception e) {
        }
        return "N";
    }
}
