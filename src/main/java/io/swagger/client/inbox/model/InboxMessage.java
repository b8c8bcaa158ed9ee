/*
 * Describes one inbox message as Gson decodes it from a getMessages page: an id, the sending user,
 * the text with its arguments, labels, a thumbnail, a deep link and the creation time. Every field
 * starts null and stays null when its JSON member is absent, so callers must check each getter.
 * Label strings go through the nested LabelsEnum adapter, which matches them by exact text.
 */
package io.swagger.client.inbox.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A message in the inbox
 */
@ApiModel(description = "A message in the inbox")
public class InboxMessage {
    @SerializedName("messageId")
    private Long messageId = null;

    @SerializedName("sender")
    private InboxMessageUser sender = null;

    @SerializedName("context")
    private InboxMessageContext context = null;

    /**
     * Each entry is decoded by LabelsEnum.Adapter, so a label string the enum does not know
     * becomes a null entry in the list instead of failing the parse.
     */
    @SerializedName("labels")
    private List<LabelsEnum> labels = null;

    @SerializedName("thumbnail")
    private String thumbnail = null;

    @SerializedName("deeplink")
    private String deeplink = null;

    @SerializedName("createdAt")
    private DateTime createdAt = null;

    @ApiModelProperty(value = "")
    public Long getMessageId() {
        return messageId;
    }

    @ApiModelProperty(value = "")
    public InboxMessageUser getSender() {
        return sender;
    }

    @ApiModelProperty(value = "")
    public InboxMessageContext getContext() {
        return context;
    }

    @ApiModelProperty(value = "")
    public List<LabelsEnum> getLabels() {
        return labels;
    }

    @ApiModelProperty(value = "")
    public String getThumbnail() {
        return thumbnail;
    }

    @ApiModelProperty(value = "")
    public String getDeeplink() {
        return deeplink;
    }

    @ApiModelProperty(value = "")
    public DateTime getCreatedAt() {
        return createdAt;
    }

    @JsonAdapter(LabelsEnum.Adapter.class)
    public enum LabelsEnum {
        ACTIVITY("ACTIVITY"),
        BOOST("BOOST"),
        FEED("FEED"),
        FANFEED("FANFEED"),
        SUPERFAN("SUPERFAN"),
        SYSTEM("SYSTEM"),
        READ("READ"),
        UNREAD("UNREAD");

        private String value;

        LabelsEnum(String value) {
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
         * Scans the constants in declaration order and compares the text exactly, case included:
         * "UNREAD" gives UNREAD, while "unread" or a null text matches nothing.
         */
        public static LabelsEnum fromValue(String text) {
            for (LabelsEnum b : LabelsEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            // Unknown text yields null rather than an exception.
            return null;
        }

        public static class Adapter extends TypeAdapter<LabelsEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final LabelsEnum enumeration) throws IOException {
                // Writes the constant's value string, which for every label here equals its name.
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public LabelsEnum read(final JsonReader jsonReader) throws IOException {
                // Reads the label text and maps it through fromValue, so an unknown label comes
                // back as null.
                return LabelsEnum.fromValue(jsonReader.nextString());
            }
        }
    }
}
