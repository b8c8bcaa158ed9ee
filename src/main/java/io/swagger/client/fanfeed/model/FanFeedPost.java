/*
 * Models a fan post that Gson reads from the post calls, with the author as FanFeedUser, the body
 * as FanFeedContent and the counters as FanFeedPostMeta. Every field has a getter and no setter.
 * Each field, createTime included, is null when its key is missing, unlike FanFeedComment, whose
 * createTime starts at 0L.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A fan post
 */
@ApiModel(description = "A fan post")
public class FanFeedPost {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("user")
    private FanFeedUser user = null;

    @SerializedName("content")
    private FanFeedContent content = null;

    @SerializedName("createTime")
    private Long createTime = null;

    /**
     * state is a plain Integer with no named values in this code, so callers compare the numbers
     * directly.
     */
    @SerializedName("state")
    private Integer state = null;

    @SerializedName("sharingLink")
    private String sharingLink = null;

    @SerializedName("meta")
    private FanFeedPostMeta meta = null;

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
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
    public Integer getState() {
        return state;
    }

    @ApiModelProperty(value = "")
    public String getSharingLink() {
        return sharingLink;
    }

    @ApiModelProperty(value = "")
    public FanFeedPostMeta getMeta() {
        return meta;
    }
}
