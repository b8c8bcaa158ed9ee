package com.elderix.sdk.contract;

/** A task that TaskScheduler runs once its deadline has passed; a later task with the same key replaces it. */
public interface ScheduledTask {
    String getKey();

    long getDeadline();

    boolean isExpired(long now);

    void run();
}
