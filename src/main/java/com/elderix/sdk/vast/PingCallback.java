/*
 * Receives the reply to a posted report of a fetched response and discards it, since both handlers
 * have empty bodies.
 */
package com.elderix.sdk.vast;

import com.elderix.sdk.download.HttpExecutor;

import org.json.JSONObject;

final class PingCallback implements HttpExecutor.JsonCallback {
    @Override
    public final void onSuccess(final JSONObject payload) {
    }

    @Override
    public final void onFailure(final int errorCode) {
    }

    PingCallback() {}
}
