package com.elderix.sdk.customevent;

/**
 * Tells the adapter's listener the rewarded ad completed (the reward is earned). listener is read at
 * run time and skipped when null.
 */
final class DismissTask implements Runnable {

    final CustomEventAdapter adapter;

    DismissTask(CustomEventAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        try{
            if (adapter.listener != null) {
                adapter.listener.onAdCompleted();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
