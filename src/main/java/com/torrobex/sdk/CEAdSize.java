package com.torrobex.sdk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * Size of an ad view in pixels. MATCH_PARENT (-1) stands for the full screen side and WRAP_CONTENT
 * (-2) for a side that follows the ad's own size ("auto"). A side as long as the screen's counts
 * as full.
 */
public class CEAdSize {
    private final int width;
    private final int height;
    private final int screenWidth;
    private final int screenHeight;

    public CEAdSize(Context context, int width, int height) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Full screen width, height following the ad.
     */
    public static CEAdSize getSmartAuto(Context context) {
        return new CEAdSize(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public int getWidth() {
        return width == ViewGroup.LayoutParams.MATCH_PARENT ? screenWidth : width;
    }

    public int getHeight() {
        return height == ViewGroup.LayoutParams.MATCH_PARENT ? screenHeight : height;
    }

    public boolean isAutoWidth() {
        return width == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean isAutoHeight() {
        return height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean isFullWidth() {
        return width == ViewGroup.LayoutParams.MATCH_PARENT || width >= screenWidth;
    }

    public boolean isFullHeight() {
        return height == ViewGroup.LayoutParams.MATCH_PARENT || height >= screenHeight;
    }
}
