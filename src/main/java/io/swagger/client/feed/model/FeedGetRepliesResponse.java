/*
 * Envelope for a page of FeedReply items from FeedReplyApi.getReplies; getData returns null, not
 * an empty list, when data is absent.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of replies
 */
@ApiModel(description = "A page of replies")
public class FeedGetRepliesResponse {
    @SerializedName("data")
    private List<FeedReply> data = null;

    @ApiModelProperty(value = "")
    public List<FeedReply> getData() {
        return data;
    }
}
