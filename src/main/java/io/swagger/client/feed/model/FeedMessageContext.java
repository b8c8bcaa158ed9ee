/*
 * Text body shared by posts, comments and replies: the raw message, the arguments for its macros,
 * the source locale and an optional translation, plus a client-side flag choosing which one to
 * show. The server fields are filled from JSON; message, macroArguments, translatedMessage and
 * translationToggle also have setters, so code can change a parsed instance in place while locale
 * stays read-only.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * Text of a post, comment or reply: a message with macro arguments, its locale and translation
 */
@ApiModel(description = "Text of a post, comment or reply: a message with macro arguments, its locale and translation")
public class FeedMessageContext {
    @SerializedName("message")
    private String message = null;

    /**
     * macroArguments is Map<String, Object>, so Gson fills the values with generic types such as
     * String, Double, List or Map; read them with instanceof checks, since JSON numbers come back
     * as Double.
     */
    @SerializedName("macroArguments")
    private Map<String, Object> macroArguments = null;

    @SerializedName("locale")
    private String locale = null;

    /**
     * translatedMessage is null until a translation is present.
     */
    @SerializedName("translatedMessage")
    private String translatedMessage = null;

    /** Shown translated or not: the screens set it when the user taps translate; the server doesn't send it. */
    @SerializedName("translationToggle")
    private Boolean translationToggle = false;

    public FeedMessageContext message(String message) {
        this.message = message;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public FeedMessageContext macroArguments(Map<String, Object> macroArguments) {
        this.macroArguments = macroArguments;
        return this;
    }

    @ApiModelProperty(value = "")
    public Map<String, Object> getMacroArguments() {
        return macroArguments;
    }

    public void setMacroArguments(Map<String, Object> macroArguments) {
        this.macroArguments = macroArguments;
    }

    @ApiModelProperty(value = "")
    public String getLocale() {
        return locale;
    }

    @ApiModelProperty(value = "")
    public String getTranslatedMessage() {
        return translatedMessage;
    }

    public void setTranslatedMessage(String translatedMessage) {
        this.translatedMessage = translatedMessage;
    }

    @ApiModelProperty(value = "")
    public Boolean getTranslationToggle() {
        return translationToggle;
    }

    public void setTranslationToggle(Boolean translationToggle) {
        this.translationToggle = translationToggle;
    }
}
