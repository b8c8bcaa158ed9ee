/*
 * Wraps the product list read from the JSON "data" array. getData hands back the list Gson built,
 * so callers should check for null when the reply omits the key.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Products on sale
 */
@ApiModel(description = "Products on sale")
public class BillingGetProductsResponse {
    @SerializedName("data")
    private List<BillingProductDetail> data = null;

    @ApiModelProperty(value = "")
    public List<BillingProductDetail> getData() {
        return data;
    }
}
