/*
 * Holds a user's editable profile as a JSON-mapped bean: eight optional strings covering country,
 * device, contact details, portrait and names. Gson fills and writes the fields through the
 * @SerializedName keys. Callers set values either with the chainable methods that return this or
 * with plain setters. equals, hashCode and toString all read the same eight fields, so the three
 * must change together.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

@ApiModel(description = "the user")
public class MembershipUpdatedUser {
    @SerializedName("countryCode")
    private String countryCode = null;
    @SerializedName("deviceUuid")
    private String deviceUuid = null;
    @SerializedName("email")
    private String email = null;
    @SerializedName("phoneNumber")
    private String phoneNumber = null;
    @SerializedName("portraitUrl")
    private String portraitUrl = null;
    @SerializedName("firstName")
    private String firstName = null;
    @SerializedName("lastName")
    private String lastName = null;
    @SerializedName("displayName")
    private String displayName = null;

    public MembershipUpdatedUser countryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    @ApiModelProperty("The country which the user belongs to")
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Bean-style setter with the same effect as countryCode(String) but no return value, for code
     * that expects void setters.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public MembershipUpdatedUser deviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }

    @ApiModelProperty("The device uuid which the user logs in")
    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public MembershipUpdatedUser email(String email) {
        this.email = email;
        return this;
    }

    @ApiModelProperty("The user's email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public MembershipUpdatedUser phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    @ApiModelProperty("The user's phone number")
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public MembershipUpdatedUser portraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
        return this;
    }

    @ApiModelProperty("The portrait url")
    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public MembershipUpdatedUser firstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    @ApiModelProperty("The user first name")
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public MembershipUpdatedUser lastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    @ApiModelProperty("The user last name")
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public MembershipUpdatedUser displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @ApiModelProperty("the name for display, nick name.")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object object) {
        // Identity short-cut: an object is always equal to itself without comparing any fields.
        if (this == object) {
            return true;
        } else if (object != null && getClass() == object.getClass()) {
            MembershipUpdatedUser membershipUpdatedUser = (MembershipUpdatedUser) object;
            // Each of the eight fields is compared pairwise through ObjectsCompat.safeEquals, and
            // the && chain stops at the first mismatch.
            return ObjectsCompat.safeEquals(this.countryCode, membershipUpdatedUser.countryCode) && ObjectsCompat.safeEquals(this.deviceUuid, membershipUpdatedUser.deviceUuid) && ObjectsCompat.safeEquals(this.email, membershipUpdatedUser.email) && ObjectsCompat.safeEquals(this.phoneNumber, membershipUpdatedUser.phoneNumber) && ObjectsCompat.safeEquals(this.portraitUrl, membershipUpdatedUser.portraitUrl) && ObjectsCompat.safeEquals(this.firstName, membershipUpdatedUser.firstName) && ObjectsCompat.safeEquals(this.lastName, membershipUpdatedUser.lastName) && ObjectsCompat.safeEquals(this.displayName, membershipUpdatedUser.displayName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal objects at equal hash
        // codes; a field added to one method must be added to the other.
        return ObjectsCompat.safeHash(this.countryCode, this.deviceUuid, this.email, this.phoneNumber, this.portraitUrl, this.firstName, this.lastName, this.displayName);
    }

    public String toString() {
        // Builds a multi-line dump with one "    name: value" line per field, in declaration
        // order, wrapped in "class MembershipUpdatedUser { ... }".
        return "class MembershipUpdatedUser {\n" + "    countryCode: " + toIndentedString(this.countryCode) + "\n" + "    deviceUuid: " + toIndentedString(this.deviceUuid) + "\n" + "    email: " + toIndentedString(this.email) + "\n" + "    phoneNumber: " + toIndentedString(this.phoneNumber) + "\n" + "    portraitUrl: " + toIndentedString(this.portraitUrl) + "\n" + "    firstName: " + toIndentedString(this.firstName) + "\n" + "    lastName: " + toIndentedString(this.lastName) + "\n" + "    displayName: " + toIndentedString(this.displayName) + "\n" + "}";
    }

    /**
     * Turns null into the text "null" and otherwise indents any nested multi-line text: "a\nb"
     * becomes "a\n    b", so continuation lines line up under the field they belong to.
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
