/*
 * Getter-only record of one reply, identified by the triple postId, commentId and replyId, with
 * its author, content, creation time and counters. The author and content are nested FanFeedUser
 * and FanFeedContent objects, and meta reuses the comment counter type FanFeedCommentMeta.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A reply to a fan-feed comment
 */
@ApiModel(description = "A reply to a fan-feed comment")
public class FanFeedReply {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("commentId")
    private Long commentId = null;

    @SerializedName("replyId")
    private Long replyId = null;

    @SerializedName("user")
    private FanFeedUser user = null;

    @SerializedName("content")
    private FanFeedContent content = null;

    /**
     * createTime is a raw Long, not a parsed date, so any formatting happens in the caller; it is
     * null when the key is absent.
     */
    @SerializedName("createTime")
    private Long createTime = null;

    @SerializedName("meta")
    private FanFeedCommentMeta meta = null;

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    @ApiModelProperty(value = "")
    public Long getCommentId() {
        return commentId;
    }

    @ApiModelProperty(value = "")
    public Long getReplyId() {
        return replyId;
    }

    @ApiModelProperty(value = "")
    public FanFeedUser getUser() {
        return user;
    }

    @ApiModelProperty(value = "")
    public FanFeedContent getContent() {
        return content;
    }

    @ApiModelProperty(value = "")
    public Long getCreateTime() {
        return createTime;
    }

    @ApiModelProperty(value = "")
    public FanFeedCommentMeta getMeta() {
        return meta;
    }
}
