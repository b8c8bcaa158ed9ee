/*
 * Holds keyed display state with a priority, a depth that counts down to zero, and an expiry time
 * that marks it active.
 */
package com.elderix.sdk.model;

import java.util.List;

public final class DisplayState {
    public String key = null;
    public String label = null;
    public String token = null;
    /**
     * Long.MAX_VALUE means no expiry, which isActive reports as inactive.
     */
    public long expiryTime = Long.MAX_VALUE;
    public  int depth = 0;
    public int priority = 0;
    public int count = 0;
    public List<String> tags = null;

    public final boolean isActive() {
        return this.expiryTime != Long.MAX_VALUE;
    }

    /**
     * Depth stops at zero, so hasDepth turns false once it is used up.
     */
    public final void decrementDepth() {
        if(this.depth > 0) {
            --this.depth;
        }

    }

    public final boolean hasDepth() {
        return this.depth > 0;
    }

    @Override
    public final String toString() {
        return "    [" + this.key + "] depth[" + this.depth + "] priority[" + this.priority + "] isActive[" + this.isActive() + "]";
    }
}
