/*
 * Wraps the user's credit object read from the JSON "data" key. getData returns it unchanged, or
 * null when the reply has no such key.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The user's credit
 */
@ApiModel(description = "The user's credit")
public class BillingGetUserCreditResponse {
    @SerializedName("data")
    private BillingUserCredit data = null;

    @ApiModelProperty(value = "")
    public BillingUserCredit getData() {
        return data;
    }
}
