/*
 * Carries one payment receipt under the JSON key "paymentMethodReceipt". It has a setter but no
 * getter, so it is filled by the caller and written out as JSON, for example as an element of the
 * list type BillingRestoreBillsRequest.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A bill to restore
 */
@ApiModel(description = "A bill to restore")
public class BillingRestoreBill {
    @SerializedName("paymentMethodReceipt")
    private String paymentMethodReceipt = null;

    public void setPaymentMethodReceipt(String paymentMethodReceipt) {
        this.paymentMethodReceipt = paymentMethodReceipt;
    }
}
