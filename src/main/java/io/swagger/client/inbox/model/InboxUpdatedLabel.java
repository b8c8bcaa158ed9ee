/*
 * Builds the request body for InboxMessageApi.updateMessageLabels. Callers chain addLabelsItem to
 * collect labels, and Gson writes the list under "labels" through the nested adapter. This enum is
 * separate from InboxMessage.LabelsEnum and admits only READ and UNREAD.
 */
package io.swagger.client.inbox.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels to set on a message
 */
@ApiModel(description = "Labels to set on a message")
public class InboxUpdatedLabel {
    @SerializedName("labels")
    private List<LabelsEnum> labels = null;

    /**
     * Creates the list on the first call, so a body with no items added keeps labels null.
     * Duplicates and null items are appended as given. It returns this for chaining, e.g. new
     * InboxUpdatedLabel().addLabelsItem(LabelsEnum.READ).
     */
    public InboxUpdatedLabel addLabelsItem(LabelsEnum labelsItem) {
        if (this.labels == null) {
            this.labels = new ArrayList<>();
        }
        this.labels.add(labelsItem);
        return this;
    }

    @JsonAdapter(LabelsEnum.Adapter.class)
    public enum LabelsEnum {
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
         * An exact, case-sensitive match on the value text; anything else, such as "ACTIVITY",
         * gives null.
         */
        public static LabelsEnum fromValue(String text) {
            for (LabelsEnum b : LabelsEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<LabelsEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final LabelsEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public LabelsEnum read(final JsonReader jsonReader) throws IOException {
                return LabelsEnum.fromValue(jsonReader.nextString());
            }
        }
    }
}
