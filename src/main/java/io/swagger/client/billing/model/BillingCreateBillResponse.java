/*
 * Wraps a bill-creation reply: Gson fills the single data field from the JSON "data" key, and
 * getData returns it as read, or null when the key is absent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The created bill
 */
@ApiModel(description = "The created bill")
public class BillingCreateBillResponse {
    @SerializedName("data")
    private BillingCreateBillResponseData data = null;

    @ApiModelProperty(value = "")
    public BillingCreateBillResponseData getData() {
        return data;
    }
}
