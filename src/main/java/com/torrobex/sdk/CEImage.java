package com.torrobex.sdk;

import android.view.View;

/**
 * An image a mediation adapter hands over: either a ready view or a URL, with its size in pixels.
 */
public class CEImage {
    private final View view;
    private final String url;
    private final int width;
    private final int height;

    public CEImage(View view, int width, int height) {
        this(view, null, width, height);
    }

    public CEImage(String url, int width, int height) {
        this(null, url, width, height);
    }

    private CEImage(View view, String url, int width, int height) {
        this.view = view;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public View getView() {
        return view;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
