/*
 * Names the SDK's tracking events in one enum: ad playback milestones, user actions, errors,
 * request reports and app lifecycle events. getName gives an event's constant name as text.
 */
package com.elderix.sdk.tracking;

/** The SDK's tracking events (ad events, app events and request reports). */
public enum TrackingEvent {
    IMPRESSION,
    VIEWABLE_IMPRESSION,
    CUSTOM_EVENT_IMPRESSION,
    CLICK,
    CLICK_TRACKING,
    MUTE,
    UNMUTE,
    REPLAY,
    PROGRESS,
    VIEW_ATTACHED,
    AD_ERROR,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    SKIP,
    REWIND,
    PAUSE,
    RESUME,
    AD_MARKER_CLICK,
    LOADED,
    STOPPED,
    VIDEO_VIEW,
    ERROR,
    AD_REQUEST,
    APP_REQUEST,
    BACKGROUND_FETCH,
    FETCH,
    PRELOAD,
    OPEN,
    CLOSE,
    REGISTER,
    UPGRADE,
    TRAFFIC,
    VAST_ERROR;

    /**
     * Same as event.name(), so a null event throws NullPointerException.
     */
    public static String getName(TrackingEvent event) {
        return event.name();
    }
}
