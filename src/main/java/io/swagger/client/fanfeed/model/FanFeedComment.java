/*
 * Models a comment that Gson reads from the listing and single-comment calls, with the author,
 * content and reply counters nested as FanFeedUser, FanFeedContent and FanFeedCommentMeta. Some
 * fields have both chaining methods and setters, so a caller can also build or change a comment in
 * code.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A comment on a fan post
 */
@ApiModel(description = "A comment on a fan post")
public class FanFeedComment {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("commentId")
    private Long commentId = null;

    @SerializedName("user")
    private FanFeedUser user = null;

    @SerializedName("content")
    private FanFeedContent content = null;

    /**
     * Starts at 0L instead of null, so getCreateTime does not return null for an object built in
     * code, or for one read from JSON without the key. An explicit JSON null still sets it to
     * null. There is no setter, so otherwise it only comes from JSON.
     */
    @SerializedName("createTime")
    private Long createTime = 0L;

    @SerializedName("meta")
    private FanFeedCommentMeta meta = null;

    public FanFeedComment postId(Long postId) {
        this.postId = postId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    public FanFeedComment commentId(Long commentId) {
        this.commentId = commentId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public FanFeedComment user(FanFeedUser user) {
        this.user = user;
        return this;
    }

    @ApiModelProperty(value = "")
    public FanFeedUser getUser() {
        return user;
    }

    public FanFeedComment content(FanFeedContent content) {
        this.content = content;
        return this;
    }

    @ApiModelProperty(value = "")
    public FanFeedContent getContent() {
        return content;
    }

    /**
     * Stores the given FanFeedContent reference without copying it, so later edits to that object
     * show through getContent.
     */
    public void setContent(FanFeedContent content) {
        this.content = content;
    }

    @ApiModelProperty(value = "")
    public Long getCreateTime() {
        return createTime;
    }

    public FanFeedComment meta(FanFeedCommentMeta meta) {
        this.meta = meta;
        return this;
    }

    @ApiModelProperty(value = "")
    public FanFeedCommentMeta getMeta() {
        return meta;
    }
}
