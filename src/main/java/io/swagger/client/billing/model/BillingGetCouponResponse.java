/*
 * Wraps a single coupon read from the JSON "data" key. With no setter, the field is filled only
 * through Gson and stays null if the key is absent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A coupon
 */
@ApiModel(description = "A coupon")
public class BillingGetCouponResponse {
    @SerializedName("data")
    private BillingCoupon data = null;

    @ApiModelProperty(value = "")
    public BillingCoupon getData() {
        return data;
    }
}
