/*
 * One entry of a post's superstar list: a member's profile id, nickname, icon, their superstar
 * number, a superfan flag and the id of their last comment, all read from JSON with getters only.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A fan who boosted a fan post
 */
@ApiModel(description = "A fan who boosted a fan post")
public class FanFeedSuperstar {
    @SerializedName("memberAppProfileId")
    private Long memberAppProfileId = null;

    @SerializedName("nickName")
    private String nickName = null;

    @SerializedName("userIcon")
    private String userIcon = null;

    /**
     * superstar is an Integer here while FanFeedPostMeta keeps its superstarCount as a Long.
     */
    @SerializedName("superstar")
    private Integer superstar = null;

    /**
     * superfan has no default, so getSuperfan may return null; test it with Boolean.TRUE.equals
     * rather than unboxing.
     */
    @SerializedName("superfan")
    private Boolean superfan = null;

    @SerializedName("lastCommentId")
    private Long lastCommentId = null;

    @ApiModelProperty(value = "")
    public Long getMemberAppProfileId() {
        return memberAppProfileId;
    }

    @ApiModelProperty(value = "")
    public String getNickName() {
        return nickName;
    }

    @ApiModelProperty(value = "")
    public String getUserIcon() {
        return userIcon;
    }

    @ApiModelProperty(value = "")
    public Integer getSuperstar() {
        return superstar;
    }

    @ApiModelProperty(value = "")
    public Boolean getSuperfan() {
        return superfan;
    }

    @ApiModelProperty(value = "")
    public Long getLastCommentId() {
        return lastCommentId;
    }
}
