/*
 * Holds a comment listing reply with two lists of FanFeedComment read by Gson, "commentList" and
 * "topFanComments". Each is null when its key is absent, so check them separately before
 * iterating.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of fan-feed comments and the top fans' comments
 */
@ApiModel(description = "A page of fan-feed comments and the top fans' comments")
public class FanFeedCommentListResponse {
    @SerializedName("commentList")
    private List<FanFeedComment> commentList = null;

    @SerializedName("topFanComments")
    private List<FanFeedComment> topFanComments = null;

    @ApiModelProperty(value = "")
    public List<FanFeedComment> getCommentList() {
        return commentList;
    }

    @ApiModelProperty(value = "")
    public List<FanFeedComment> getTopFanComments() {
        return topFanComments;
    }
}
