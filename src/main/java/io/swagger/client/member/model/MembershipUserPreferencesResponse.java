/*
 * Wraps a server reply carrying a numeric code, a message and a map of preferences keyed by
 * string. Gson maps the three fields through their @SerializedName keys. The map can be supplied
 * whole through data or setData, or built up one entry at a time with putDataItem, which creates
 * it on first use. equals, hashCode and toString cover all three fields.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.api.ObjectsCompat;

public class MembershipUserPreferencesResponse {
    @SerializedName("code")
    private Integer code = null;
    /**
     * Starts as null, not empty, so callers reading getData() on a reply that carried no data get
     * null and must check for it.
     */
    @SerializedName("data")
    private Map<String, MembershipUserPreference> data = null;
    @SerializedName("message")
    private String message = null;

    public MembershipUserPreferencesResponse code(Integer code) {
        this.code = code;
        return this;
    }

    @ApiModelProperty("code")
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Stores the caller's map reference itself, not a copy, so later changes to that map show up
     * here and putDataItem writes into it.
     */
    public MembershipUserPreferencesResponse data(Map<String, MembershipUserPreference> map) {
        this.data = map;
        return this;
    }

    public MembershipUserPreferencesResponse putDataItem(String key, MembershipUserPreference dataItem) {
        // Lazily creates a HashMap on the first insert, so e.g. new
        // MembershipUserPreferencesResponse().putDataItem("k", p) yields a one-entry map; a
        // repeated key replaces the earlier entry, as with Map.put.
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        this.data.put(key, dataItem);
        return this;
    }

    @ApiModelProperty("")
    public Map<String, MembershipUserPreference> getData() {
        // Returns the live map, so mutating the result changes this object and its equals and
        // hashCode.
        return this.data;
    }

    public void setData(Map<String, MembershipUserPreference> map) {
        this.data = map;
    }

    public MembershipUserPreferencesResponse message(String message) {
        this.message = message;
        return this;
    }

    @ApiModelProperty("message")
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Rejects null and any object whose class differs, subclasses included, before the cast
        // below.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        MembershipUserPreferencesResponse membershipUserPreferencesResponse = (MembershipUserPreferencesResponse) object;
        // All three fields must match; the map is compared as a whole, entry by entry through its
        // own equals.
        return ObjectsCompat.safeEquals(this.code, membershipUserPreferencesResponse.code) && ObjectsCompat.safeEquals(this.data, membershipUserPreferencesResponse.data) && ObjectsCompat.safeEquals(this.message, membershipUserPreferencesResponse.message);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.safeHash(this.code, this.data, this.message);
    }

    public String toString() {
        // The nested map's string form is passed through toIndentedString, so any newlines inside
        // it are indented under "data:".
        return "class MembershipUserPreferencesResponse {\n" + "    code: " + toIndentedString(this.code) + "\n" + "    data: " + toIndentedString(this.data) + "\n" + "    message: " + toIndentedString(this.message) + "\n" + "}";
    }

    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
