/*
 * Builds a shipping address for a request body. Each fluent method sets one field and returns
 * this, so the calls chain, and Gson writes each field under its JSON key. Fields left unset stay
 * null, and with Gson's default settings null fields are left out of the output, so only the parts
 * that were set are sent.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Where a physical product goes
 */
@ApiModel(description = "Where a physical product goes")
public class BillingShippingDetails {
    @SerializedName("displayName")
    private String displayName = null;

    @SerializedName("phoneNumber")
    private String phoneNumber = null;

    @SerializedName("email")
    private String email = null;

    @SerializedName("address")
    private String address = null;

    @SerializedName("city")
    private String city = null;

    @SerializedName("district")
    private String district = null;

    @SerializedName("subDistrict")
    private String subDistrict = null;

    @SerializedName("province")
    private String province = null;

    @SerializedName("postalCode")
    private String postalCode = null;

    /**
     * Each setter changes this same instance and does not make a copy, so a chain like new
     * BillingShippingDetails().city(c).postalCode(p) builds one object. Passing null clears a
     * field. There are no getters, so the values can only be written out.
     */
    public BillingShippingDetails displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public BillingShippingDetails phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public BillingShippingDetails email(String email) {
        this.email = email;
        return this;
    }

    public BillingShippingDetails address(String address) {
        this.address = address;
        return this;
    }

    public BillingShippingDetails city(String city) {
        this.city = city;
        return this;
    }

    public BillingShippingDetails district(String district) {
        this.district = district;
        return this;
    }

    public BillingShippingDetails subDistrict(String subDistrict) {
        this.subDistrict = subDistrict;
        return this;
    }

    public BillingShippingDetails province(String province) {
        this.province = province;
        return this;
    }

    public BillingShippingDetails postalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }
}
