/*
 * Callback told when a PlayerEngine has played its media through to the end.
 */
package com.elderix.sdk.core.image;

public interface CompleteListener {
    void onComplete(PlayerEngine player);
}
