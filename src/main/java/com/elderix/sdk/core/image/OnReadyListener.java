/*
 * Callback told when a PlayerEngine has finished preparing and can start.
 */
package com.elderix.sdk.core.image;

public interface OnReadyListener {
    void onReady(PlayerEngine player);
}
