/*
 * Envelope holding one FeedComment under the data key, as returned by FeedCommentApi.getComment;
 * getData is null when data is absent.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One feed comment
 */
@ApiModel(description = "One feed comment")
public class FeedGetCommentResponse {
    @SerializedName("data")
    private FeedComment data = null;

    @ApiModelProperty(value = "")
    public FeedComment getData() {
        return data;
    }
}
