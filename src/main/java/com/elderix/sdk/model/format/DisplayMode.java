package com.elderix.sdk.model.format;

/** How a timed ad is laid out ("display_mode"): the plain card or the panoramic layer with its cover. */
public enum DisplayMode {
    DEFAULT,
    PANORAMIC
}
