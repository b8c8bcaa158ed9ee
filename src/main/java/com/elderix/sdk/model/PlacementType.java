package com.elderix.sdk.model;

/** The kind of a placement in the placement hierarchy ("type"). */
public enum PlacementType {
    STREAM,
    INSTREAM_VIDEO,
    SPLASH
}
