/*
 * A Gson request body built with chained setters, each returning this. Fields left unset stay
 * null, and Gson's default settings omit null fields from the JSON.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Proof of payment for a bill
 */
@ApiModel(description = "Proof of payment for a bill")
public class BillingBillVerificationRequest {
    @SerializedName("couponCode")
    private String couponCode = null;

    @SerializedName("paymentMethodBillId")
    private String paymentMethodBillId = null;

    @SerializedName("paymentMethodReceipt")
    private String paymentMethodReceipt = null;

    /**
     * Returns this, so the three setters chain in any order.
     */
    public BillingBillVerificationRequest couponCode(String couponCode) {
        this.couponCode = couponCode;
        return this;
    }

    public BillingBillVerificationRequest paymentMethodBillId(String paymentMethodBillId) {
        this.paymentMethodBillId = paymentMethodBillId;
        return this;
    }

    public BillingBillVerificationRequest paymentMethodReceipt(String paymentMethodReceipt) {
        this.paymentMethodReceipt = paymentMethodReceipt;
        return this;
    }
}
