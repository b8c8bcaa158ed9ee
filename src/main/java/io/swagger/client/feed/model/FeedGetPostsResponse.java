/*
 * Envelope for a page of posts from FeedPostApi.getPosts: a numeric code next to the list under
 * data, both read-only and null when their keys are missing from the response.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of feed posts
 */
@ApiModel(description = "A page of feed posts")
public class FeedGetPostsResponse {
    @SerializedName("code")
    private Integer code = null;

    @SerializedName("data")
    private List<FeedPost> data = null;

    @ApiModelProperty(value = "")
    public Integer getCode() {
        return code;
    }

    @ApiModelProperty(value = "")
    public List<FeedPost> getData() {
        return data;
    }
}
