/*
 * A Gson model naming a payment method by id. It is set with the chained methodId call, and a null
 * id is omitted by Gson's defaults.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The payment method of a bill
 */
@ApiModel(description = "The payment method of a bill")
public class BillingCreateBillPaymentMethod {
    @SerializedName("methodId")
    private Long methodId = null;

    public BillingCreateBillPaymentMethod methodId(Long methodId) {
        this.methodId = methodId;
        return this;
    }

    @ApiModelProperty(value = "")
    public Long getMethodId() {
        return methodId;
    }
}
