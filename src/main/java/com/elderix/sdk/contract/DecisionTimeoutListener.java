package com.elderix.sdk.contract;

import com.torrobex.sdk.InternalRequestInfo;

import java.io.IOException;

/** Told when a prefetch decision for a request took too long. */
public interface DecisionTimeoutListener {
    void onTimeout(InternalRequestInfo requestInfo) throws IOException;
}
