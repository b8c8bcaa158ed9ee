package io.swagger.client.billing.model;

import io.swagger.annotations.ApiModel;

/**
 * Arguments of a retry-threshold reply
 */
@ApiModel(description = "Arguments of a retry-threshold reply")
public class BillingRetryThresholdResponseArguments {
}
