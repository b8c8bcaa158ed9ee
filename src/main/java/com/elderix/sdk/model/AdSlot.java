/*
 * Represents a slot holding either an ad item or an ad source format with a weight. Getters read
 * the item when there is one, otherwise a format field where one applies, and return zero when
 * neither is set.
 */
package com.elderix.sdk.model;

import com.elderix.sdk.config2.AdSourceSettings;

public final class AdSlot {
    public AdSourceSettings format = null;
    public AdModel item = null;
    private double weight = 1.0;
    public String tag = null;
    public DisplayState state = null;
    public boolean selected = false;
    public double score = 0.0;
    /** Queued ahead of its start time or outside its time slot. */
    public boolean isForecast = false;

    public AdSlot(AdSourceSettings format, double weight) {
        this.format = format;
        this.weight = weight;
    }

    public AdSlot(AdModel item) {
        this.item = item;
    }

    public final int getLayer() {
        if(this.item != null) {
            return this.item.getLayer();
        } else {
            return this.format != null?this.format.timeout:0;
        }
    }

    public final float getWeight() {
        if(this.item != null) {
            return (float) this.item.getWeight();
        } else {
            return this.format != null?(float)this.format.ratio:0.0F;
        }
    }

    public final int getRank() {
        if(this.item != null) {
            return this.item.getPriority();
        } else {
            return this.format != null?this.format.width:0;
        }
    }

    /**
     * The timestamp is the item's duration, or zero when the slot has no item.
     */
    public final long getTimestamp() {
        return this.item != null?this.item.getDuration():0L;
    }

    @Override
    public final String toString() {
        // Shows the item's display order, or its priority when the display order is -1, or the
        // format width when there is no item. For example, state key "a", display order -1 and
        // priority 7 give "[a][7]".
        int priority = this.item != null?(this.item.getDisplayOrder() != -1?this.item.getDisplayOrder():this.item.getPriority()):(this.format != null?this.format.width:0);
        return new StringBuilder("[").append(this.state != null?this.state.key:"").append("][").append(priority).append("]").toString();
    }
}
