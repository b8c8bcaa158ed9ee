/*
 * Envelope for the FeedStarUser list returned by FeedBoostApi.getStarUsersByPostId; getData
 * returns the parsed list, or null when the data key is missing.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The star users of a post
 */
@ApiModel(description = "The star users of a post")
public class FeedGetStarUsersByPostIdResponse {
    @SerializedName("data")
    private List<FeedStarUser> data = null;

    @ApiModelProperty(value = "")
    public List<FeedStarUser> getData() {
        return data;
    }
}
