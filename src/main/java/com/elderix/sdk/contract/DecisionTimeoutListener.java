package com.elderix.sdk.contract;

import com.torrobex.sdk.InternalRequestInfo;

import java.io.IOException;

/** Told when a prefetch decision for a request took too long: PrefetchTimer's loader. */
public interface DecisionTimeoutListener extends PrefetchLoader {
    void onTimeout(InternalRequestInfo requestInfo) throws IOException;

    @Override
    default void load(InternalRequestInfo info) throws IOException {
        onTimeout(info);
    }
}
