/*
 * Carries the free-text reason sent with a block report under the JSON key "reason". Set it with
 * the chaining reason method before passing it.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Why a user is blocked
 */
@ApiModel(description = "Why a user is blocked")
public class FanFeedBlockReason {
    @SerializedName("reason")
    private String reason = null;

    public FanFeedBlockReason reason(String reason) {
        this.reason = reason;
        return this;
    }
}
