/*
 * A Gson request body that collects the product, payment method, price and shipping details of a
 * new bill. Fields can be set either through chained setters returning this or through void
 * setters, and both write the same field. Only paymentMethod can be read back. shippingDetails has
 * only a void setter. Unset fields stay null and are omitted from the JSON under Gson's defaults.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A bill to create
 */
@ApiModel(description = "A bill to create")
public class BillingCreateBillRequest {
    @SerializedName("product")
    private BillingCreateBillProduct product = null;

    @SerializedName("paymentMethod")
    private BillingCreateBillPaymentMethod paymentMethod = null;

    @SerializedName("billPrice")
    private BillingProductPrice billPrice = null;

    @SerializedName("shippingDetails")
    private BillingShippingDetails shippingDetails = null;

    /**
     * Returns this for chaining; setProduct below writes the same field without returning.
     */
    public BillingCreateBillRequest product(BillingCreateBillProduct product) {
        this.product = product;
        return this;
    }

    public void setProduct(BillingCreateBillProduct product) {
        this.product = product;
    }

    public BillingCreateBillRequest paymentMethod(BillingCreateBillPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    @ApiModelProperty(value = "")
    public BillingCreateBillPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(BillingCreateBillPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * The billPrice value is sent as given, with no check against the product's own price.
     */
    public BillingCreateBillRequest billPrice(BillingProductPrice billPrice) {
        this.billPrice = billPrice;
        return this;
    }

    public void setBillPrice(BillingProductPrice billPrice) {
        this.billPrice = billPrice;
    }

    public void setShippingDetails(BillingShippingDetails shippingDetails) {
        this.shippingDetails = shippingDetails;
    }
}
