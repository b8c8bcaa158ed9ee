package io.swagger.client.billing.model;

import io.swagger.annotations.ApiModel;

/**
 * The payment channel's answer
 */
@ApiModel(description = "The payment channel's answer")
public class BillingCreateBillResponseDataTransactionResponse {
}
