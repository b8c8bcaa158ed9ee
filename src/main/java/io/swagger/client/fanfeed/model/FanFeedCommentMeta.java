/*
 * Holds a comment's counters: a reply count, a list of replies, and a star count. They are boxed
 * fields that read null when the JSON leaves them out. Setters let a caller change these values
 * after reading, so a local copy can be updated without a new request.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Counters of a fan-feed comment
 */
@ApiModel(description = "Counters of a fan-feed comment")
public class FanFeedCommentMeta {
    /**
     * replyCount is stored apart from topReplies, and nothing here keeps it equal to the size of
     * that list.
     */
    @SerializedName("replyCount")
    private Integer replyCount = null;

    @SerializedName("topReplies")
    private List<FanFeedReply> topReplies = null;

    @SerializedName("selfSuperstarCount")
    private Integer selfSuperstarCount = null;

    public FanFeedCommentMeta replyCount(Integer replyCount) {
        this.replyCount = replyCount;
        return this;
    }

    @ApiModelProperty(value = "")
    public Integer getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(Integer replyCount) {
        this.replyCount = replyCount;
    }

    @ApiModelProperty(value = "")
    public List<FanFeedReply> getTopReplies() {
        return topReplies;
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show through
     * getTopReplies.
     */
    public void setTopReplies(List<FanFeedReply> topReplies) {
        this.topReplies = topReplies;
    }

    @ApiModelProperty(value = "")
    public Integer getSelfSuperstarCount() {
        return selfSuperstarCount;
    }

    public void setSelfSuperstarCount(Integer selfSuperstarCount) {
        this.selfSuperstarCount = selfSuperstarCount;
    }
}
