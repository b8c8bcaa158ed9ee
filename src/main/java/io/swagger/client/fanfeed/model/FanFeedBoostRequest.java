/*
 * Builds a boost body that names the user who gets stars and how many to give, sent as
 * "targetUserId" and "superStarCount". Both chaining setters return this, so one expression can
 * build the whole body.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Stars given to a fan post
 */
@ApiModel(description = "Stars given to a fan post")
public class FanFeedBoostRequest {
    @SerializedName("targetUserId")
    private Long targetUserId = null;

    @SerializedName("superStarCount")
    private Integer superStarCount = null;

    public FanFeedBoostRequest targetUserId(Long targetUserId) {
        this.targetUserId = targetUserId;
        return this;
    }

    public FanFeedBoostRequest superStarCount(Integer superStarCount) {
        this.superStarCount = superStarCount;
        return this;
    }
}
