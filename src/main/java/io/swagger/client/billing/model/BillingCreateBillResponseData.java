/*
 * Holds the body of a bill-creation reply, read by Gson from the keys "billId" and
 * "transactionResponse". The class offers only getters, so its values come from deserialization
 * alone.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A created bill
 */
@ApiModel(description = "A created bill")
public class BillingCreateBillResponseData {
    @SerializedName("billId")
    private Long billId = null;

    /**
     * The nested type declares no fields, so Gson skips whatever keys the JSON object under
     * "transactionResponse" holds.
     */
    @SerializedName("transactionResponse")
    private BillingCreateBillResponseDataTransactionResponse transactionResponse = null;

    @ApiModelProperty(value = "")
    public Long getBillId() {
        return billId;
    }

    @ApiModelProperty(value = "")
    public BillingCreateBillResponseDataTransactionResponse getTransactionResponse() {
        return transactionResponse;
    }
}
