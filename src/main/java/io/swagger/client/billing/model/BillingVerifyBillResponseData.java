/*
 * Holds the "testing" flag of a verified bill as a boxed Boolean, so getTesting can return true,
 * false, or null when the key is absent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A verified bill
 */
@ApiModel(description = "A verified bill")
public class BillingVerifyBillResponseData {
    @SerializedName("testing")
    private Boolean testing = null;

    @ApiModelProperty(value = "")
    public Boolean getTesting() {
        return testing;
    }
}
