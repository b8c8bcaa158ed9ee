/*
 * Carries an error body as four JSON-bound fields: a numeric code, a message, an optional stack
 * trace text and an arguments value of any JSON shape. Because arguments is typed Object, Gson
 * fills it with whatever structure the JSON holds instead of a fixed class, whereas
 * BillingRetryThresholdResponse has the same layout with a typed arguments field. Chained methods
 * and setters write the fields, and equals, hashCode and toString cover all four.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * the error body
 **/
@ApiModel(description = "the error body")
public class BillingResponse {

    /**
     * Integer rather than int, so a body without a code key leaves it null and callers must check
     * before unboxing.
     */
    @SerializedName("code")
    private Integer code = null;

    @SerializedName("message")
    private String message = null;

    /**
     * Plain text kept as received; nothing here trims or formats it.
     */
    @SerializedName("stackTrace")
    private String stackTrace = null;

    /**
     * With a default Gson, a JSON object here becomes a map, an array a list and a number a
     * Double, so {"id":1,"enabled":true,"reason":"reason"} reads back as a map with id 1.0,
     * enabled true and reason as a String.
     */
    @SerializedName("arguments")
    private Object arguments = null;

    public BillingResponse code(Integer code) {
        this.code = code;
        return this;
    }

    /**
     * code
     * @return code
     **/
    @ApiModelProperty(value = "code")
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public BillingResponse message(String message) {
        this.message = message;
        return this;
    }

    /**
     * message
     * @return message
     **/
    @ApiModelProperty(value = "message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BillingResponse stackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

    /**
     * The detail stack trace message for debug purpose. The property is not shown on producion site.
     * @return stackTrace
     **/
    @ApiModelProperty(value = "The detail stack trace message for debug purpose. The property is not shown on producion site.")
    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Accepts any object; on serialization Gson writes it according to its runtime type, not the
     * declared Object type.
     */
    public BillingResponse arguments(Object arguments) {
        this.arguments = arguments;
        return this;
    }

    /**
     * Get arguments
     * @return arguments
     **/
    @ApiModelProperty(example = "{\"id\":1,\"enabled\":true,\"reason\":\"reason\"}", value = "")
    public Object getArguments() {
        return arguments;
    }

    public void setArguments(Object arguments) {
        this.arguments = arguments;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            // Compares exact runtime classes, so a BillingRetryThresholdResponse with the same
            // values is never equal to this one.
            return false;
        }
        BillingResponse billingResponse = (BillingResponse) o;
        return ObjectsCompat.safeEquals(code, billingResponse.code) &&
                ObjectsCompat.safeEquals(message, billingResponse.message) &&
                ObjectsCompat.safeEquals(stackTrace, billingResponse.stackTrace) &&
                ObjectsCompat.safeEquals(arguments, billingResponse.arguments);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so the two methods must be changed
        // together.
        return ObjectsCompat.safeHash(code, message, stackTrace, arguments);
    }


    @Override
    public String toString() {
        // One field per line, four spaces in; a multi-line arguments value is indented one level
        // further by toIndentedString.
        return "class BillingResponse {\n" +
                "    code: " + toIndentedString(code) + "\n" +
                "    message: " + toIndentedString(message) + "\n" +
                "    stackTrace: " + toIndentedString(stackTrace) + "\n" +
                "    arguments: " + toIndentedString(arguments) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Checked first so a null field prints as null instead of calling toString on it.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
