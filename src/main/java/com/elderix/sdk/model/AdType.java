package com.elderix.sdk.model;

/** Where an ad is shown; BaseAdView sorts ads by this order (UNKNOWN last). */
public enum AdType {
    UNKNOWN,
    SPLASH,
    NATIVE,
    STREAM
}
