package com.elderix.sdk.customevent;

/**
 * Tells the adapter's listener the ad closed. listener is read at run time and skipped when null.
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
                adapter.listener.onAdClosed();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
