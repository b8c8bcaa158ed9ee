// Stand-in for the Moat ad-verification SDK, partner build iwow (not available here).
package com.moat.analytics.mobile.iwow;

public enum MoatAdEventType {
    AD_EVT_START,
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_COMPLETE,
    AD_EVT_PAUSED,
    AD_EVT_PLAYING,
    AD_EVT_STOPPED
}
