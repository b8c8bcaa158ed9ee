/*
 * A Gson request part naming the product by id, set only through its chained setter; a null id is
 * left out of the JSON.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The product of a bill
 */
@ApiModel(description = "The product of a bill")
public class BillingCreateBillProduct {
    @SerializedName("productId")
    private Long productId = null;

    public BillingCreateBillProduct productId(Long productId) {
        this.productId = productId;
        return this;
    }
}
