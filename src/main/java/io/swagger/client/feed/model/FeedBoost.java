/*
 * Single counter of the stars the current user gave a post, used as the value type in
 * FeedGetBoostsResponse; getSuperstarCount is null when the key is absent.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The stars the current user gave a post
 */
@ApiModel(description = "The stars the current user gave a post")
public class FeedBoost {
    @SerializedName("superstarCount")
    private Integer superstarCount = null;

    @ApiModelProperty(value = "")
    public Integer getSuperstarCount() {
        return superstarCount;
    }
}
