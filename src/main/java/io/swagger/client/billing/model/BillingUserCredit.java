/*
 * Holds the credit amount read from the JSON "userCredit" key as a boxed Long, so a missing key
 * shows up as null rather than zero.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Credit held by the user
 */
@ApiModel(description = "Credit held by the user")
public class BillingUserCredit {
    @SerializedName("userCredit")
    private Long userCredit = null;

    @ApiModelProperty(value = "")
    public Long getUserCredit() {
        return userCredit;
    }
}
