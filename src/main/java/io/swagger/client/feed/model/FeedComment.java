/*
 * Model of one comment on an artist post, filled from JSON and also buildable in code: every field
 * has a fluent method that sets it and returns this, so calls can be chained. replyCount and
 * topReplies also have plain setters, which change an already parsed instance in place. The author
 * is a FeedStarUser and the text lives in a FeedMessageContext.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A comment on an artist feed post
 */
@ApiModel(description = "A comment on an artist feed post")
public class FeedComment {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("commentId")
    private Long commentId = null;

    @SerializedName("author")
    private FeedStarUser author = null;

    @SerializedName("context")
    private FeedMessageContext context = null;

    @SerializedName("createdAt")
    private DateTime createdAt = null;

    /**
     * replyCount starts at 0, so a missing key reads as 0 rather than null; an explicit JSON null
     * still sets it to null, so unboxing needs a check.
     */
    @SerializedName("replyCount")
    private Integer replyCount = 0;

    /**
     * topReplies holds the list instance it is given, not a copy, so edits through either
     * reference show in both.
     */
    @SerializedName("topReplies")
    private List<FeedReply> topReplies = null;

    public FeedComment postId(Long postId) {
        this.postId = postId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    public FeedComment commentId(Long commentId) {
        this.commentId = commentId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getCommentId() {
        return commentId;
    }

    public FeedComment author(FeedStarUser author) {
        this.author = author;
        return this;
    }

    @ApiModelProperty(value = "")
    public FeedStarUser getAuthor() {
        return author;
    }

    public FeedComment context(FeedMessageContext context) {
        this.context = context;
        return this;
    }

    @ApiModelProperty(value = "")
    public FeedMessageContext getContext() {
        return context;
    }

    public FeedComment createdAt(DateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    @ApiModelProperty(value = "")
    public DateTime getCreatedAt() {
        return createdAt;
    }

    public FeedComment replyCount(Integer replyCount) {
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

    public FeedComment topReplies(List<FeedReply> topReplies) {
        this.topReplies = topReplies;
        return this;
    }

    @ApiModelProperty(value = "")
    public List<FeedReply> getTopReplies() {
        return topReplies;
    }

    public void setTopReplies(List<FeedReply> topReplies) {
        this.topReplies = topReplies;
    }
}
