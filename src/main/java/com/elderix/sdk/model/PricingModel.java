package com.elderix.sdk.model;

/** How a campaign is sold ("pricing_model"): per day (CPD) or per hour (CPH) ads go to every waiting holder. */
public enum PricingModel {
    CPD,
    CPH
}
