package com.elderix.sdk.contract;

import com.torrobex.sdk.InternalRequestInfo;

import java.io.IOException;

/** Runs a prefetch for a request when PrefetchTimer fires. */
public interface PrefetchLoader {
    void load(InternalRequestInfo info) throws IOException;
}
