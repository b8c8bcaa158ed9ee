/*
 * Names each ad layout the SDK can receive and answers questions about a format through static
 * checks. parse turns a server string into a constant, falling back to UNKNOWN. The other helpers
 * test a constant either with an explicit switch or by a substring of its constant name, so
 * renaming a constant can change their answers.
 */
package com.elderix.sdk.model.format;

import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.VideoAsset;

import java.util.Locale;

public enum AdFormat {

    UNKNOWN,
    SPLASH2_VIDEO_GENERAL,
    SPLASH2_VIDEO_VAST,
    SPLASH2_VIDEO_VPAID,
    SPLASH2_WEBVIEW,
    SPLASH2_VIDEO_ENDCARD,
    SPLASH2_VIDEO_VPAID_ENDCARD,
    SPLASH2_IMAGE_GENERAL_L,
    SPLASH2_IMAGE_GENERAL_P,
    SPLASH2_CUSTOM,
    CARD_VIDEO_GENERAL,
    CARD_VIDEO_POSTER,
    CARD_VIDEO_VAST,
    CARD_VIDEO_VPAID,
    CARD_ANIMATION_GENERAL,
    CARD_ANIMATION_POSTER,
    CARD_IMAGE_GENERAL,
    CARD_IMAGE_POSTER,
    CARD_CUSTOM,
    NATIVE_VIDEO,
    NATIVE_VIDEO_VPAID,
    NATIVE_IMAGE,
    NATIVE_ANIMATION,
    NATIVE_CUSTOM;

    /**
     * The input is upper-cased with Locale.ROOT before matching, so "card_image_general" gives
     * CARD_IMAGE_GENERAL. A string that names no constant is logged and yields UNKNOWN instead of
     * an exception.
     */
    public static AdFormat parse(String formatString) {
        try {
            return AdFormat.valueOf(formatString.toUpperCase(Locale.ROOT));
        }
        catch (Exception e) {
            Logger.debug("Un-support ad format: %s", formatString.toUpperCase());

            return AdFormat.UNKNOWN;
        }
    }

    public static boolean isSplash2(AdFormat adFormat) {
        // Any constant whose name starts with "SPLASH2" counts, so a new SPLASH2_ constant is
        // included without a change here.
        return adFormat.toString().startsWith("SPLASH2");
    }

    /**
     * An ad with a video asset is displayable only when the video is portrait or square (width <=
     * height), so 720x1280 passes and 1280x720 fails. An ad without video is displayable unless
     * its format is SPLASH2_IMAGE_GENERAL_L.
     */
    public static boolean isDisplayable(AdModel ad) {
        AdFormat format = ad.getFormat();
        if (ad.hasAsset(AssetType.VIDEO)){
            VideoAsset va = (VideoAsset) ad.getAsset(AssetType.VIDEO);
            if (va.width <= va.height)
                return true;
        }
        else
            if (format != AdFormat.SPLASH2_IMAGE_GENERAL_L)
                return true;

        return false;
    }

    public static boolean isImageOrEndcard(AdFormat adFormat) {
        boolean result = false;
        
        switch (adFormat) {
            case SPLASH2_IMAGE_GENERAL_P:
            case SPLASH2_IMAGE_GENERAL_L:
                result = true;
                break;
            case SPLASH2_VIDEO_ENDCARD:
            case SPLASH2_VIDEO_VPAID_ENDCARD:
                result = true;
                break;
        }

        return result;
    }

    public static boolean isVideo(AdFormat adFormat) {
        // This is a substring test on the constant name, so every SPLASH2_VIDEO_*, CARD_VIDEO_*
        // and NATIVE_VIDEO* constant returns true, the endcard ones included.
        return adFormat.toString().contains("VIDEO");
    }

    public static boolean isPanoramic(AdFormat adFormat) {
        return adFormat.toString().contains("PANORAMIC");
    }

    public static boolean isVpaid(AdFormat adFormat) {
        boolean result = false;

        switch (adFormat) {
            case CARD_VIDEO_VPAID:
                result = true;
                break;
            case NATIVE_VIDEO_VPAID:
                result = true;
                break;
        }

        return result;
    }

    public static boolean isSplashEndcard(AdFormat adFormat) {
        boolean result = false;

        switch (adFormat) {
            case SPLASH2_VIDEO_ENDCARD:
            case SPLASH2_VIDEO_VPAID_ENDCARD:
                result = true;
                break;
        }

        return result;
    }
}
