/*
 * Holds a single user preference as a key and a value of any JSON shape, mapped by Gson through
 * the @SerializedName keys. It follows the same pattern as the other models: chainable setters
 * returning this, void setters, getters, and equals/hashCode/toString over both fields.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

public class MembershipUserPreference {
    @SerializedName("preferenceKey")
    private String preferenceKey = null;
    /**
     * Typed as Object, so the value can be any JSON shape; with Gson that means its generic
     * representations such as strings, numbers, lists or maps, and callers must check the runtime
     * type before casting.
     */
    @SerializedName("preferenceValue")
    private Object preferenceValue = null;

    public MembershipUserPreference preferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
        return this;
    }

    /**
     * required = true is only API documentation metadata: nothing in this class rejects a null key
     * or value.
     */
    @ApiModelProperty(required = true, value = "The user preference key")
    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    public MembershipUserPreference preferenceValue(Object preferenceValue) {
        this.preferenceValue = preferenceValue;
        return this;
    }

    @ApiModelProperty(required = true, value = "")
    public Object getPreferenceValue() {
        return preferenceValue;
    }

    public void setPreferenceValue(Object preferenceValue) {
        this.preferenceValue = preferenceValue;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && getClass() == object.getClass()) {
            MembershipUserPreference membershipUserPreference = (MembershipUserPreference) object;
            // Equality needs both key and value to match, so two preferences with the same key but
            // different values are different objects.
            return ObjectsCompat.safeEquals(this.preferenceKey, membershipUserPreference.preferenceKey) && ObjectsCompat.safeEquals(this.preferenceValue, membershipUserPreference.preferenceValue);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares.
        return ObjectsCompat.safeHash(this.preferenceKey, this.preferenceValue);
    }

    public String toString() {
        return "class MembershipUserPreference {\n" + "    preferenceKey: " + toIndentedString(this.preferenceKey) + "\n" + "    preferenceValue: " + toIndentedString(this.preferenceValue) + "\n" + "}";
    }

    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
