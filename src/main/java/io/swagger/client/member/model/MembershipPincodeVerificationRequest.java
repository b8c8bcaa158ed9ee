/*
 * Builds the body for AuthApi.verificationPincode: the forum, phone and device fields of the phone
 * request plus the pincode to check. Each fluent setter stores one field and returns this for
 * chaining. Fields never set stay null, and no format or length check is made on the pincode.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A pin code to check
 */
@ApiModel(description = "A pin code to check")
public class MembershipPincodeVerificationRequest {
    @SerializedName("forumId")
    private String forumId = null;

    @SerializedName("phoneNumber")
    private String phoneNumber = null;

    @SerializedName("pincode")
    private String pincode = null;

    @SerializedName("deviceUuid")
    private String deviceUuid = null;

    public MembershipPincodeVerificationRequest forumId(String forumId) {
        this.forumId = forumId;
        return this;
    }

    public MembershipPincodeVerificationRequest phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public MembershipPincodeVerificationRequest pincode(String pincode) {
        this.pincode = pincode;
        return this;
    }

    public MembershipPincodeVerificationRequest deviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }
}
