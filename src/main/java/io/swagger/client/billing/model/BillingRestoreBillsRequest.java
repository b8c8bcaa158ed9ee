package io.swagger.client.billing.model;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

/**
 * Bills to restore
 */
@ApiModel(description = "Bills to restore")
public class BillingRestoreBillsRequest extends ArrayList<BillingRestoreBill> {
}
