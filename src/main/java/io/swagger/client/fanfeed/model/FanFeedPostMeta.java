/*
 * Read-only holder for a fan post's counters and its leading comments, filled from JSON through
 * the SerializedName keys and exposed by getters only, so values change only by parsing. Every
 * field starts null and stays null when its key is missing.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Counters of a fan post
 */
@ApiModel(description = "Counters of a fan post")
public class FanFeedPostMeta {
    /**
     * commentCount and superstarCount are Long while engagementCount and selfSuperstarCount are
     * Integer, so code that combines them must convert types and check for null before unboxing.
     */
    @SerializedName("commentCount")
    private Long commentCount = null;

    @SerializedName("engagementCount")
    private Integer engagementCount = null;

    @SerializedName("superstarCount")
    private Long superstarCount = null;

    @SerializedName("selfSuperstarCount")
    private Integer selfSuperstarCount = null;

    @SerializedName("topComments")
    private List<FanFeedComment> topComments = null;

    @ApiModelProperty(value = "")
    public Long getCommentCount() {
        return commentCount;
    }

    @ApiModelProperty(value = "")
    public Integer getEngagementCount() {
        return engagementCount;
    }

    @ApiModelProperty(value = "")
    public Long getSuperstarCount() {
        return superstarCount;
    }

    @ApiModelProperty(value = "")
    public Integer getSelfSuperstarCount() {
        return selfSuperstarCount;
    }

    @ApiModelProperty(value = "")
    public List<FanFeedComment> getTopComments() {
        return topComments;
    }
}
