package com.elderix.sdk.util;

/** The session clock (CoreSession.clock): wall-clock time in ms. */
public class FileCache {
    public long now() {
        return System.currentTimeMillis();
    }
}
