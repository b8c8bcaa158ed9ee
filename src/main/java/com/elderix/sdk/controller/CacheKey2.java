package com.elderix.sdk.controller;

/** What the ad list holds for a request (AdServer.checkRequest): ads ready to show and ads still waiting for their creatives. */
public final class CacheKey2 {
    public int cachedCount;
    public int pendingCount;
}
