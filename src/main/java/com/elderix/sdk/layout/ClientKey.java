package com.elderix.sdk.layout;

/** The code that identifies this SDK client (app install) to the SDK's servers. */
public final class ClientKey {
    public final String clientCode;

    public ClientKey(String clientCode) {
        this.clientCode = clientCode;
    }
}
