/*
 * Holds the boost outcome as read by Gson. Every field is boxed, so a missing key reads as null
 * rather than zero.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Result of a boost: 1 in resp on success, the stars spent, left and lacking
 */
@ApiModel(description = "Result of a boost: 1 in resp on success, the stars spent, left and lacking")
public class FanFeedBoostResult {
    @SerializedName("resp")
    private Integer resp = null;

    @SerializedName("decutStar")
    private Integer decutStar = null;

    /**
     * remainingStar is a Long while the other counts are Integer, so arithmetic that mixes them is
     * done in long.
     */
    @SerializedName("remainingStar")
    private Long remainingStar = null;

    @SerializedName("lackStar")
    private Integer lackStar = null;

    @SerializedName("superStarCount")
    private Integer superStarCount = null;

    @ApiModelProperty(value = "")
    public Integer getResp() {
        return resp;
    }

    @ApiModelProperty(value = "")
    public Integer getDecutStar() {
        return decutStar;
    }

    @ApiModelProperty(value = "")
    public Long getRemainingStar() {
        return remainingStar;
    }

    @ApiModelProperty(value = "")
    public Integer getLackStar() {
        return lackStar;
    }

    @ApiModelProperty(value = "")
    public Integer getSuperStarCount() {
        return superStarCount;
    }
}
