// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here): one video
// event at a playback position.
package com.moat.analytics.mobile.iwow;

public class MoatAdEvent {
    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;

    private final MoatAdEventType type;
    private final Integer position;

    public MoatAdEvent(MoatAdEventType type, Integer position) {
        this.type = type;
        this.position = position;
    }

    @Override
    public String toString() {
        return "MoatAdEvent{" + type + " at " + position + "}";
    }
}
