/*
 * Envelope holding one FeedPost under the data key, as returned by FeedPostApi.getPost; getData is
 * null when the key is absent.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One feed post
 */
@ApiModel(description = "One feed post")
public class FeedGetPostResponse {
    @SerializedName("data")
    private FeedPost data = null;

    @ApiModelProperty(value = "")
    public FeedPost getData() {
        return data;
    }
}
