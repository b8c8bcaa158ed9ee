/*
 * Builds the body shared by createPhonePincode and sendPhoneVerificationPincodeByVoiceCall. Each
 * fluent setter stores one field and returns this, e.g. new
 * MembershipPhoneVerificationRequest().forumId(f).phoneNumber(p).deviceUuid(d). Fields never set
 * stay null, and the phone number's format is not checked.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A phone number to send a pin code to
 */
@ApiModel(description = "A phone number to send a pin code to")
public class MembershipPhoneVerificationRequest {
    @SerializedName("forumId")
    private String forumId = null;

    @SerializedName("phoneNumber")
    private String phoneNumber = null;

    @SerializedName("deviceUuid")
    private String deviceUuid = null;

    public MembershipPhoneVerificationRequest forumId(String forumId) {
        this.forumId = forumId;
        return this;
    }

    public MembershipPhoneVerificationRequest phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public MembershipPhoneVerificationRequest deviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }
}
