package com.torrobex.sdk;

/**
 * An error a custom-event (mediation) adapter reports: the SDK's error code, the adapter's own
 * detail code (-1 when none) and a description.
 */
public class CustomEventError {
    private final int errorCode;
    private final int detailCode;
    private final String description;

    public CustomEventError(int errorCode) {
        this(errorCode, -1, null);
    }

    public CustomEventError(int errorCode, String description) {
        this(errorCode, -1, description);
    }

    public CustomEventError(int errorCode, int detailCode, String description) {
        this.errorCode = errorCode;
        this.detailCode = detailCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getDescription() {
        return description;
    }
}
