/*
 * Wraps one page of FanFeedReply items under the replyList key; getReplyList returns the parsed
 * list itself, and null, not an empty list, when the key is missing.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of fan-feed replies
 */
@ApiModel(description = "A page of fan-feed replies")
public class FanFeedReplyListResponse {
    @SerializedName("replyList")
    private List<FanFeedReply> replyList = null;

    @ApiModelProperty(value = "")
    public List<FanFeedReply> getReplyList() {
        return replyList;
    }
}
