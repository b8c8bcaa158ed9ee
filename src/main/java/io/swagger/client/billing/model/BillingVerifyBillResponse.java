/*
 * Wraps the bill-verification result read from the JSON "data" key. getData returns null if the
 * reply lacks that key, so callers should check it before use.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The verified bill
 */
@ApiModel(description = "The verified bill")
public class BillingVerifyBillResponse {
    @SerializedName("data")
    private BillingVerifyBillResponseData data = null;

    @ApiModelProperty(value = "")
    public BillingVerifyBillResponseData getData() {
        return data;
    }
}
