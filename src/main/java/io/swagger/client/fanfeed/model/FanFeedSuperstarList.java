/*
 * Pairs a post id with the FanFeedSuperstar entries for that post, as parsed from JSON; both
 * values come back null when their keys are missing, and the list is returned as held, not copied.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The superstars of one fan post
 */
@ApiModel(description = "The superstars of one fan post")
public class FanFeedSuperstarList {
    @SerializedName("postId")
    private Long postId = null;

    @SerializedName("superstarList")
    private List<FanFeedSuperstar> superstarList = null;

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    @ApiModelProperty(value = "")
    public List<FanFeedSuperstar> getSuperstarList() {
        return superstarList;
    }
}
