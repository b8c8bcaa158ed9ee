package com.elderix.sdk.contract;

/** Extra options of an ad request, handed along with it unchanged. */
public interface RequestOptions {
}
