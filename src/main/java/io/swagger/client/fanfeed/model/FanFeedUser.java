/*
 * Author record shared by fan posts, comments and replies: every field is filled from its JSON
 * key, and the fluent methods memberAppProfileId, displayName and userIcon set a field and return
 * this, so a caller can build or patch a user in one chained expression. setSuperstarCount is the
 * one plain setter, changing the count on an instance that may already be held elsewhere.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The author of a fan post, comment or reply
 */
@ApiModel(description = "The author of a fan post, comment or reply")
public class FanFeedUser {
    @SerializedName("memberAppProfileId")
    private Long memberAppProfileId = null;

    @SerializedName("displayName")
    private String displayName = null;

    @SerializedName("userName")
    private String userName = null;

    @SerializedName("userIcon")
    private String userIcon = null;

    /**
     * isSuperfan and isArtist start at false, so a response lacking these keys reads as false
     * rather than null, because Gson builds the object through the implicit no-arg constructor
     * that runs these initializers; an explicit JSON null still overrides them.
     */
    @SerializedName("isSuperfan")
    private Boolean isSuperfan = false;

    @SerializedName("isArtist")
    private Boolean isArtist = false;

    @SerializedName("superstarCount")
    private Integer superstarCount = null;

    public FanFeedUser memberAppProfileId(Long memberAppProfileId) {
        this.memberAppProfileId = memberAppProfileId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getMemberAppProfileId() {
        return memberAppProfileId;
    }

    public FanFeedUser displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getDisplayName() {
        return displayName;
    }

    @ApiModelProperty(value = "")
    public String getUserName() {
        return userName;
    }

    public FanFeedUser userIcon(String userIcon) {
        this.userIcon = userIcon;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getUserIcon() {
        return userIcon;
    }

    @ApiModelProperty(value = "")
    public Boolean getIsSuperfan() {
        return isSuperfan;
    }

    @ApiModelProperty(value = "")
    public Boolean getIsArtist() {
        return isArtist;
    }

    @ApiModelProperty(value = "")
    public Integer getSuperstarCount() {
        return superstarCount;
    }

    public void setSuperstarCount(Integer superstarCount) {
        this.superstarCount = superstarCount;
    }
}
