/*
 * Wraps the user's boosts as a map keyed by post id in string form, because JSON object keys are
 * strings: post 42 is looked up with "42", not 42L.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * The current user's boosts, keyed by post id
 */
@ApiModel(description = "The current user's boosts, keyed by post id")
public class FeedGetBoostsResponse {
    @SerializedName("data")
    private Map<String, FeedBoost> data = null;

    @ApiModelProperty(value = "")
    public Map<String, FeedBoost> getData() {
        return data;
    }
}
