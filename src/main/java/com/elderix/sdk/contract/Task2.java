package com.elderix.sdk.contract;

/** Work the SDK runs later on the main thread (AdSdk.postTask queues it until init is done). */
public interface Task2 {
    void execute();
}
