/*
 * User record used both for people who starred a post and for comment and reply authors; beside
 * the identity fields it carries postId, superstarCount and latestCommentId, each null when its
 * key is missing. Fields are filled from JSON, and fluent methods set most of them and return this
 * for chaining; setSuperstarCount is the only plain setter, changing the count on an instance
 * already in use, and latestCommentId has a getter only.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A user who boosted (starred) a post, or the author of a comment or reply
 */
@ApiModel(description = "A user who boosted (starred) a post, or the author of a comment or reply")
public class FeedStarUser {
    @SerializedName("userId")
    private Long userId = null;

    @SerializedName("displayName")
    private String displayName = null;

    @SerializedName("portraitUrl")
    private String portraitUrl = null;

    /**
     * artist defaults to false while superFan defaults to null, so getArtist gives false for a
     * missing key but getSuperFan gives null; compare with Boolean.TRUE.equals before branching.
     */
    @SerializedName("artist")
    private Boolean artist = false;

    @SerializedName("superFan")
    private Boolean superFan = null;

    @SerializedName("postId")
    private Long postId = null;

    /**
     * superstarCount is an Integer here but a Long in FanFeedPostMeta, so moving values between
     * the two models needs a conversion.
     */
    @SerializedName("superstarCount")
    private Integer superstarCount = null;

    @SerializedName("latestCommentId")
    private Long latestCommentId = null;

    public FeedStarUser userId(Long userId) {
        this.userId = userId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getUserId() {
        return userId;
    }

    public FeedStarUser displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getDisplayName() {
        return displayName;
    }

    public FeedStarUser portraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getPortraitUrl() {
        return portraitUrl;
    }

    public FeedStarUser artist(Boolean artist) {
        this.artist = artist;
        return this;
    }

    @ApiModelProperty(value = "")
    public Boolean getArtist() {
        return artist;
    }

    public FeedStarUser superFan(Boolean superFan) {
        this.superFan = superFan;
        return this;
    }

    @ApiModelProperty(value = "")
    public Boolean getSuperFan() {
        return superFan;
    }

    public FeedStarUser postId(Long postId) {
        this.postId = postId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getPostId() {
        return postId;
    }

    public FeedStarUser superstarCount(Integer superstarCount) {
        this.superstarCount = superstarCount;
        return this;
    }

    @ApiModelProperty(value = "")
    public Integer getSuperstarCount() {
        return superstarCount;
    }

    public void setSuperstarCount(Integer superstarCount) {
        this.superstarCount = superstarCount;
    }

    @ApiModelProperty(value = "")
    public Long getLatestCommentId() {
        return latestCommentId;
    }
}
