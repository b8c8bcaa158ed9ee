/*
 * Holds an error body with the same four JSON keys as BillingResponse, except that arguments is
 * bound to BillingRetryThresholdResponseArguments, so Gson deserializes that key into that class
 * instead of a generic map. Callers set fields through chained methods or setters, and equals,
 * hashCode and toString each include all four fields. Because the class differs from
 * BillingResponse, instances of the two never compare equal even when every value matches.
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
public class BillingRetryThresholdResponse {

    /**
     * Nullable Integer: a body without a code key leaves it null, and callers must check before
     * unboxing.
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
     * Typed field: Gson maps the JSON object under arguments onto
     * BillingRetryThresholdResponseArguments and by default skips keys that class does not
     * declare.
     */
    @SerializedName("arguments")
    private BillingRetryThresholdResponseArguments arguments = null;

    public BillingRetryThresholdResponse code(Integer code) {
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

    public BillingRetryThresholdResponse message(String message) {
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

    public BillingRetryThresholdResponse stackTrace(String stackTrace) {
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
     * Stores the given reference, not a copy, so later changes to that arguments object show
     * through this response.
     */
    public BillingRetryThresholdResponse arguments(BillingRetryThresholdResponseArguments arguments) {
        this.arguments = arguments;
        return this;
    }

    /**
     * Get arguments
     * @return arguments
     **/
    @ApiModelProperty(value = "")
    public BillingRetryThresholdResponseArguments getArguments() {
        return arguments;
    }

    public void setArguments(BillingRetryThresholdResponseArguments arguments) {
        this.arguments = arguments;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison: a subclass, or a BillingResponse carrying the same values, is
        // never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillingRetryThresholdResponse billingRetryThresholdResponse = (BillingRetryThresholdResponse) o;
        // Compares all four fields through ObjectsCompat.safeEquals, and the chain stops at the
        // first pair that differs.
        return ObjectsCompat.safeEquals(code, billingRetryThresholdResponse.code) &&
                ObjectsCompat.safeEquals(message, billingRetryThresholdResponse.message) &&
                ObjectsCompat.safeEquals(stackTrace, billingRetryThresholdResponse.stackTrace) &&
                ObjectsCompat.safeEquals(arguments, billingRetryThresholdResponse.arguments);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares; both lists have to stay in step.
        return ObjectsCompat.safeHash(code, message, stackTrace, arguments);
    }


    @Override
    public String toString() {
        // The arguments object's own toString text is inserted with its inner lines pushed four
        // spaces deeper, so a multi-line nested dump stays aligned under its label.
        return "class BillingRetryThresholdResponse {\n" +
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
        // Adds four spaces after each newline, so a three-line nested dump ends with its middle
        // line at eight spaces and its last line at four.
        return o.toString().replace("\n", "\n    ");
    }

}
