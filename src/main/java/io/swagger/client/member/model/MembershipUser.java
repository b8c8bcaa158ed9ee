/*
 * Holds the full server view of a member as a JSON-mapped bean: identifiers, contact and profile
 * strings, four status flags and two timestamps. Gson reads and writes each field through its
 * @SerializedName key. Values are set either with chainable methods that return this or with void
 * setters, and read with getters. equals, hashCode and toString all walk the same nineteen fields,
 * so a new field has to be added to all three.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

import org.joda.time.DateTime;

@ApiModel(description = "the user")
public class MembershipUser {
    /**
     * All fields default to null, which stands for "not present"; nothing in this class fills in a
     * default or checks that any field is set.
     */
    @SerializedName("forumId")
    private String forumId = null;
    /**
     * The identifiers are boxed Long rather than long so that an absent value stays null instead
     * of turning into 0.
     */
    @SerializedName("memberId")
    private Long memberId = null;
    @SerializedName("userId")
    private Long userId = null;
    /**
     * Unlike memberId and userId, this identifier is kept as a String, so no numeric parsing or
     * range check is applied to it.
     */
    @SerializedName("businessUserId")
    private String businessUserId = null;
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
    @SerializedName("packageName")
    private String packageName = null;
    /**
     * The four flags are boxed Boolean, which gives three states: true, false and null for unset;
     * callers unboxing them into a boolean get a NullPointerException when the value is null.
     */
    @SerializedName("artist")
    private Boolean artist = null;
    @SerializedName("superFan")
    private Boolean superFan = null;
    @SerializedName("locked")
    private Boolean locked = null;
    @SerializedName("freshUser")
    private Boolean freshUser = null;
    /**
     * Timestamps are Joda-Time DateTime values; this class only stores them and does no time-zone
     * conversion, so whatever zone the parsed or supplied value carries is kept.
     */
    @SerializedName("createdAt")
    private DateTime createdAt = null;
    @SerializedName("updatedAt")
    private DateTime updatedAt = null;

    /**
     * Chainable setter: it assigns and returns this, so an instance can be built in one
     * expression, e.g. new MembershipUser().forumId("f1").memberId(7L).
     */
    public MembershipUser forumId(String forumId) {
        this.forumId = forumId;
        return this;
    }

    @ApiModelProperty("The forum identify")
    public String getForumId() {
        return forumId;
    }

    /**
     * Void setter with the same effect as the chainable form, for bean-style callers.
     */
    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    /**
     * Accepts null to clear the identifier, since the parameter is boxed.
     */
    public MembershipUser memberId(Long memberId) {
        this.memberId = memberId;
        return this;
    }

    @ApiModelProperty("The member identify")
    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public MembershipUser userId(Long userId) {
        this.userId = userId;
        return this;
    }

    @ApiModelProperty("The user identify")
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public MembershipUser businessUserId(String businessUserId) {
        this.businessUserId = businessUserId;
        return this;
    }

    @ApiModelProperty("The user identify of the social service")
    public String getBusinessUserId() {
        return businessUserId;
    }

    public void setBusinessUserId(String businessUserId) {
        this.businessUserId = businessUserId;
    }

    public MembershipUser countryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    @ApiModelProperty("The country which the user belongs to")
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public MembershipUser deviceUuid(String deviceUuid) {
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

    public MembershipUser email(String email) {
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

    public MembershipUser phoneNumber(String phoneNumber) {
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

    public MembershipUser portraitUrl(String portraitUrl) {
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

    public MembershipUser firstName(String firstName) {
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

    public MembershipUser lastName(String lastName) {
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

    public MembershipUser displayName(String displayName) {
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

    public MembershipUser packageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    @ApiModelProperty("the package name for the user.")
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Stores the flag as given; no other field is touched or derived from it.
     */
    public MembershipUser artist(Boolean artist) {
        this.artist = artist;
        return this;
    }

    @ApiModelProperty("Determine the user is an artist or not.")
    public Boolean getArtist() {
        return artist;
    }

    public void setArtist(Boolean artist) {
        this.artist = artist;
    }

    public MembershipUser superFan(Boolean superFan) {
        this.superFan = superFan;
        return this;
    }

    @ApiModelProperty("Determine the user is a super fan or not.")
    public Boolean getSuperFan() {
        return superFan;
    }

    public void setSuperFan(Boolean superFan) {
        this.superFan = superFan;
    }

    public MembershipUser locked(Boolean locked) {
        this.locked = locked;
        return this;
    }

    @ApiModelProperty("Determine the user is locked or not.")
    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    /**
     * freshUser is stored on its own: nothing here sets it from displayName or updates it when
     * displayName changes, so the two can disagree.
     */
    public MembershipUser freshUser(Boolean freshUser) {
        this.freshUser = freshUser;
        return this;
    }

    @ApiModelProperty("Determine the user is a new user or not. It means that the user does not have display name")
    public Boolean getFreshUser() {
        return freshUser;
    }

    public void setFreshUser(Boolean freshUser) {
        this.freshUser = freshUser;
    }

    /**
     * The DateTime reference is stored as passed, with no copy or validation.
     */
    public MembershipUser createdAt(DateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    @ApiModelProperty("created time in UTC format")
    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public MembershipUser updatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    @ApiModelProperty("updated time in UTC format")
    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object object) {
        // Identity short-cut: an object always equals itself.
        if (this == object) {
            return true;
        } else if (object != null && getClass() == object.getClass()) {
            MembershipUser membershipUser = (MembershipUser) object;
            // Compares all nineteen fields pairwise through ObjectsCompat.safeEquals, in
            // declaration order; the && chain returns false at the first field that differs. Two
            // DateTime values are compared by their own equals, so the same instant in different
            // zones may not count as equal.
            return ObjectsCompat.safeEquals(this.forumId, membershipUser.forumId) && ObjectsCompat.safeEquals(this.memberId, membershipUser.memberId) && ObjectsCompat.safeEquals(this.userId, membershipUser.userId) && ObjectsCompat.safeEquals(this.businessUserId, membershipUser.businessUserId) && ObjectsCompat.safeEquals(this.countryCode, membershipUser.countryCode) && ObjectsCompat.safeEquals(this.deviceUuid, membershipUser.deviceUuid) && ObjectsCompat.safeEquals(this.email, membershipUser.email)
                    && ObjectsCompat.safeEquals(this.phoneNumber, membershipUser.phoneNumber) && ObjectsCompat.safeEquals(this.portraitUrl, membershipUser.portraitUrl) && ObjectsCompat.safeEquals(this.firstName, membershipUser.firstName) && ObjectsCompat.safeEquals(this.lastName, membershipUser.lastName) && ObjectsCompat.safeEquals(this.displayName, membershipUser.displayName) && ObjectsCompat.safeEquals(this.packageName, membershipUser.packageName) && ObjectsCompat.safeEquals(this.artist, membershipUser.artist) && ObjectsCompat.safeEquals(this.superFan, membershipUser.superFan) && ObjectsCompat.safeEquals(this.locked, membershipUser.locked) && ObjectsCompat.safeEquals(this.freshUser, membershipUser.freshUser) && ObjectsCompat.safeEquals(this.createdAt, membershipUser.createdAt) && ObjectsCompat.safeEquals(this.updatedAt, membershipUser.updatedAt);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen fields that equals compares, which keeps equal objects at equal
        // hash codes; the two lists must stay in step.
        return ObjectsCompat.safeHash(this.forumId, this.memberId, this.userId, this.businessUserId, this.countryCode, this.deviceUuid, this.email, this.phoneNumber, this.portraitUrl, this.firstName, this.lastName, this.displayName, this.packageName, this.artist, this.superFan, this.locked, this.freshUser, this.createdAt, this.updatedAt);
    }

    public String toString() {
        // Produces one "    name: value" line per field in declaration order inside "class
        // MembershipUser { ... }"; dates print through DateTime.toString().
        return "class MembershipUser {\n" + "    forumId: " + toIndentedString(this.forumId) + "\n" + "    memberId: " + toIndentedString(this.memberId) + "\n" + "    userId: " + toIndentedString(this.userId) + "\n" + "    businessUserId: " + toIndentedString(this.businessUserId) + "\n" + "    countryCode: " + toIndentedString(this.countryCode) + "\n" + "    deviceUuid: " + toIndentedString(this.deviceUuid) + "\n" + "    email: " + toIndentedString(this.email) + "\n" + "    phoneNumber: " + toIndentedString(this.phoneNumber) + "\n" + "    portraitUrl: " + toIndentedString(this.portraitUrl) + "\n" + "    firstName: " + toIndentedString(this.firstName) + "\n" + "    lastName: " + toIndentedString(this.lastName) + "\n" + "    displayName: " + toIndentedString(this.displayName) + "\n" + "    packageName: " + toIndentedString(this.packageName) + "\n" + "    artist: " + toIndentedString(this.artist) + "\n" + "    superFan: " + toIndentedString(this.superFan) + "\n" + "    locked: " + toIndentedString(this.locked) + "\n" + "    freshUser: " + toIndentedString(this.freshUser) + "\n" + "    createdAt: " + toIndentedString(this.createdAt) + "\n" + "    updatedAt: " + toIndentedString(this.updatedAt) + "\n" + "}";
    }

    /**
     * Maps null to the text "null" and indents nested multi-line text, so "x\ny" becomes "x\n
     * y" and continuation lines sit under their field.
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
