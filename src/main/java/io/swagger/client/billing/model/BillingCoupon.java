/*
 * A Gson model of a coupon reply, holding only the product detail it grants; null when absent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A coupon and the product it gives
 */
@ApiModel(description = "A coupon and the product it gives")
public class BillingCoupon {
    @SerializedName("product")
    private BillingProductDetail product = null;

    @ApiModelProperty(value = "")
    public BillingProductDetail getProduct() {
        return product;
    }
}
