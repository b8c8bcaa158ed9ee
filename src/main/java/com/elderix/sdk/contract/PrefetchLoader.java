package com.elderix.sdk.contract;

import com.torrobex.sdk.InternalRequestInfo;

/** Runs a prefetch for a request when PrefetchTimer fires. */
public interface PrefetchLoader {
    void load(InternalRequestInfo info);
}
