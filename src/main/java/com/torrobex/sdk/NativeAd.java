package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Types of the native ad's public face: its images and the view the ad's media plays in.
 */
public class NativeAd {

    /**
     * An ad image: a file path, or a ready view from a mediation adapter, with its size in pixels.
     */
    public static class Image {
        public final String path;
        public final View view;
        public final int width;
        public final int height;

        public Image(String path, int width, int height) {
            this.path = path;
            this.view = null;
            this.width = width;
            this.height = height;
        }

        public Image(View view, int width, int height) {
            this.path = null;
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The publisher's container for the ad's media. Its children belong to the ad, so click
     * registration does not walk into it.
     */
    public static class MediaView extends RelativeLayout {
        public MediaView(Context context) {
            super(context);
        }
    }
}
