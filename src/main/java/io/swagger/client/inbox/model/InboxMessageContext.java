/*
 * Holds the text of an inbox message: message is the text and macroArguments maps names to values.
 * Gson decodes the map's untyped values, turning JSON numbers into Double; each field is null when
 * its member is missing.
 */
package io.swagger.client.inbox.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * Text of an inbox message
 */
@ApiModel(description = "Text of an inbox message")
public class InboxMessageContext {
    @SerializedName("message")
    private String message = null;

    @SerializedName("macroArguments")
    private Map<String, Object> macroArguments = null;

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }

    @ApiModelProperty(value = "")
    public Map<String, Object> getMacroArguments() {
        return macroArguments;
    }
}
