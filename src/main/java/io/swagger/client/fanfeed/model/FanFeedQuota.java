/*
 * Carries one number, the count of fan posts a trial user has left; getRemainQuota returns null
 * when the response omits remainQuota, so treat null apart from zero.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Fan posts a trial user may still make
 */
@ApiModel(description = "Fan posts a trial user may still make")
public class FanFeedQuota {
    @SerializedName("remainQuota")
    private Integer remainQuota = null;

    @ApiModelProperty(value = "")
    public Integer getRemainQuota() {
        return remainQuota;
    }
}
