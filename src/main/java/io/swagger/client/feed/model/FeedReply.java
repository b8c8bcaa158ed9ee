/*
 * Model of one reply under a comment, keyed by postId, commentId and replyId, with its
 * FeedStarUser author, FeedMessageContext text and creation time. Every field has a fluent setter
 * returning this and a getter, so a reply can be built in one chain, for example new
 * FeedReply().postId(1L).commentId(2L).replyId(3L). It has the same author, context and createdAt
 * shape as FeedComment but no reply count or nested replies.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.joda.time.DateTime;

/**
 * A reply to a feed comment
 */
@ApiModel(description = "A reply to a feed comment")
public class FeedReply {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("commentId")
    private Long commentId = null;

    @SerializedName("replyId")
    private Long replyId = null;

    /**
     * author and context are stored as the given instances, so the same FeedStarUser or
     * FeedMessageContext may be shared with other objects, and edits show in both.
     */
    @SerializedName("author")
    private FeedStarUser author = null;

    @SerializedName("context")
    private FeedMessageContext context = null;

    @SerializedName("createdAt")
    private DateTime createdAt = null;

    public FeedReply postId(Long postId) {
        this.postId = postId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    public FeedReply commentId(Long commentId) {
        this.commentId = commentId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getCommentId() {
        return commentId;
    }

    public FeedReply replyId(Long replyId) {
        this.replyId = replyId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getReplyId() {
        return replyId;
    }

    public FeedReply author(FeedStarUser author) {
        this.author = author;
        return this;
    }

    @ApiModelProperty(value = "")
    public FeedStarUser getAuthor() {
        return author;
    }

    public FeedReply context(FeedMessageContext context) {
        this.context = context;
        return this;
    }

    @ApiModelProperty(value = "")
    public FeedMessageContext getContext() {
        return context;
    }

    public FeedReply createdAt(DateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    @ApiModelProperty(value = "")
    public DateTime getCreatedAt() {
        return createdAt;
    }
}
