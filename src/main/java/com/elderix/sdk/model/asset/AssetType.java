package com.elderix.sdk.model.asset;

/** The named assets of an ad profile ("assets" in its JSON, by lower-case name). */
public enum AssetType {
    VIDEO, COVER, IMAGE1, IMAGE2, IMAGE3, ENDCARD1, ICON1, TITLE1, DESC1, CALL_TO_ACTION, ACTION_BUTTON, TAG, VPAID, AD_PARAM
}
