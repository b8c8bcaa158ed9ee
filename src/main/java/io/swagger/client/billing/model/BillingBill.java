/*
 * A Gson model read from responses. Its fields are set only by deserialization, and each stays
 * null when its JSON key is absent, the product included.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.joda.time.DateTime;

/**
 * A bill
 */
@ApiModel(description = "A bill")
public class BillingBill {
    @SerializedName("billId")
    private Long billId = null;

    @SerializedName("billDescription")
    private String billDescription = null;

    /**
     * Parsed into a Joda DateTime, which needs a matching type adapter registered with Gson.
     */
    @SerializedName("createdAt")
    private DateTime createdAt = null;

    @SerializedName("product")
    private BillingProduct product = null;

    @ApiModelProperty(value = "")
    public Long getBillId() {
        return billId;
    }

    @ApiModelProperty(value = "")
    public String getBillDescription() {
        return billDescription;
    }

    @ApiModelProperty(value = "")
    public DateTime getCreatedAt() {
        return createdAt;
    }

    @ApiModelProperty(value = "")
    public BillingProduct getProduct() {
        return product;
    }
}
