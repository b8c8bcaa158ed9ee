/*
 * Builds the body for AuthApi.createToken: a forum, a device, a grant type and credential fields.
 * Fluent setters store one field and return this for chaining, while setGrantType and
 * setRefreshToken return void and so cannot sit in a chain. Nothing here checks which fields a
 * given grant type needs, and every field stays null until set. Gson writes grantType through
 * GrantTypeEnum.Adapter.
 */
package io.swagger.client.member.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;

import java.io.IOException;

/**
 * Asks for an access token
 */
@ApiModel(description = "Asks for an access token")
public class MembershipAccessTokenRequest {
    @SerializedName("forumId")
    private String forumId = null;

    /**
     * Serialized as the enum's value string, e.g. REFRESH_TOKEN becomes "REFRESH_TOKEN".
     */
    @SerializedName("grantType")
    private GrantTypeEnum grantType = null;

    @SerializedName("phoneNumber")
    private String phoneNumber = null;

    @SerializedName("pincode")
    private String pincode = null;

    @SerializedName("accessToken")
    private String accessToken = null;

    @SerializedName("refreshToken")
    private String refreshToken = null;

    @SerializedName("deviceUuid")
    private String deviceUuid = null;

    public MembershipAccessTokenRequest forumId(String forumId) {
        this.forumId = forumId;
        return this;
    }

    public MembershipAccessTokenRequest grantType(GrantTypeEnum grantType) {
        this.grantType = grantType;
        return this;
    }

    public void setGrantType(GrantTypeEnum grantType) {
        this.grantType = grantType;
    }

    public MembershipAccessTokenRequest phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public MembershipAccessTokenRequest pincode(String pincode) {
        this.pincode = pincode;
        return this;
    }

    public MembershipAccessTokenRequest accessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    /**
     * Returns void, unlike the chained setters, so it must be called as a separate statement after
     * the chain, e.g. next to setGrantType(GrantTypeEnum.REFRESH_TOKEN).
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public MembershipAccessTokenRequest deviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
        return this;
    }

    @JsonAdapter(GrantTypeEnum.Adapter.class)
    public enum GrantTypeEnum {
        SMS("SMS"),
        GOOGLE("GOOGLE"),
        FACEBOOK("FACEBOOK"),
        PHONE("PHONE"),
        REFRESH_TOKEN("REFRESH_TOKEN");

        private String value;

        GrantTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * A linear, case-sensitive match on the value text: "SMS" gives SMS, while "sms" or null
         * gives null.
         */
        public static GrantTypeEnum fromValue(String text) {
            for (GrantTypeEnum b : GrantTypeEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<GrantTypeEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final GrantTypeEnum enumeration) throws IOException {
                // Writes value rather than name(); the two coincide for every constant here.
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public GrantTypeEnum read(final JsonReader jsonReader) throws IOException {
                // Grant text the enum does not know decodes to null rather than failing.
                return GrantTypeEnum.fromValue(jsonReader.nextString());
            }
        }
    }
}
