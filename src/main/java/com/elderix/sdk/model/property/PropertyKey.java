/*
 * Lists the ad property names and maps strings to them case-insensitively. INVALID sits at ordinal
 * 0 and is what parse returns, after logging, for any unknown name.
 */
package com.elderix.sdk.model.property;

import com.elderix.sdk.util.Logger;

import java.util.Locale;

public enum PropertyKey {

    INVALID,
    DISPLAY_TIME,
    TRANSITION_TIME,
    SPEED,
    SHUFFLE,
    PRESENTATION_TIME1,
    PRESENTATION_TIME2,
    PRESENTATION_TIME3,
    ENGAGE_AREA,
    DISMISS_TIME,
    NON_SKIPPABLE_TIME;

    public static PropertyKey parse(String value) {
        try {
            return PropertyKey.valueOf(value.toUpperCase(Locale.ROOT));
        }
        catch (Exception e) {
            Logger.logException(e);
            return PropertyKey.INVALID;
        }
    }
}
