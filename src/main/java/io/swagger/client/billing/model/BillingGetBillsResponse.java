/*
 * Wraps the bills read from the JSON "data" array. Gson builds the list, and getData returns null
 * rather than an empty list when the key is missing.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * A page of bills
 */
@ApiModel(description = "A page of bills")
public class BillingGetBillsResponse {
    @SerializedName("data")
    private List<BillingBill> data = null;

    @ApiModelProperty(value = "")
    public List<BillingBill> getData() {
        return data;
    }
}
