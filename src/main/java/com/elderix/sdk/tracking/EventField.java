package com.elderix.sdk.tracking;

/** The fields of a tracking event. */
public enum EventField {
    FILE_NAME, URL_PATH, TOTAL_FILE_SIZE, DOWNLOADED_SIZE, DATA_USAGE, TRY_COUNT, ERROR_CODE, ERROR_REASON,
    ERROR_MESSAGE, ERROR_STACK, CAMPAIGN_ID, AD_LIST_REF, REUSE, AD_BREAKS, APP_REQ_TOKEN, APP_VERSION,
    AUDIENCE_TAGS, BATTERY_LEVEL, BATTERY_STATUS, CARRIER, CODE, CONTENT_TOTAL_DURATION, COUNT, DEVICE_LEVEL,
    DEVICE_MODEL, DURATION, IMPRESSIONS, MANUFACTURER, NO_RETARGETING, OS_VERSION, PLACEMENT, PROVIDER_ID,
    REMAINING_SPACE, SDK_VERSION, TOKEN, PERCENTAGE;

    /** The field's JSON key: its name in lower case. */
    public static String getKey(EventField field) {
        return field.name().toLowerCase(java.util.Locale.US);
    }
}
