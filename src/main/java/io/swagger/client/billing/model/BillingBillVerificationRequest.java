package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Proof of payment for a bill
 */
@ApiModel(description = "Proof of payment for a bill")
public class BillingBillVerificationRequest {
    @SerializedName("product")
    private BillingCreateBillProduct product = null;

    @SerializedName("couponCode")
    private String couponCode = null;

    @SerializedName("paymentMethodBillId")
    private String paymentMethodBillId = null;

    @SerializedName("paymentMethodReceipt")
    private String paymentMethodReceipt = null;

    public BillingBillVerificationRequest product(BillingCreateBillProduct product) {
        this.product = product;
        return this;
    }

    @ApiModelProperty(value = "")
    public BillingCreateBillProduct getProduct() {
        return product;
    }

    public BillingBillVerificationRequest couponCode(String couponCode) {
        this.couponCode = couponCode;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getCouponCode() {
        return couponCode;
    }

    public BillingBillVerificationRequest paymentMethodBillId(String paymentMethodBillId) {
        this.paymentMethodBillId = paymentMethodBillId;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getPaymentMethodBillId() {
        return paymentMethodBillId;
    }

    public BillingBillVerificationRequest paymentMethodReceipt(String paymentMethodReceipt) {
        this.paymentMethodReceipt = paymentMethodReceipt;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getPaymentMethodReceipt() {
        return paymentMethodReceipt;
    }
}
