/*
 * Maps payment channel names between JSON strings and enum constants. The nested Adapter, bound
 * through @JsonAdapter, writes each constant's value and reads a string back through fromValue.
 */
package io.swagger.client.billing.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gets or Sets channelType
 */
@JsonAdapter(BillingPaymentChannelType.Adapter.class)
public enum BillingPaymentChannelType {
    GOOGLE_PLAY("GOOGLE_PLAY"),
    APP_STORE("APP_STORE"),
    GO_PAY("GO_PAY");

    /**
     * Holds the string used on the wire. For each constant here it equals the constant's own name,
     * so toString and name() give the same text.
     */
    private String value;

    BillingPaymentChannelType(String value) {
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
     * Scans the constants in order and compares each value with text. An unknown string, or null,
     * yields null rather than an exception, so a reply naming a channel not listed here
     * deserializes to a null field.
     */
    public static BillingPaymentChannelType fromValue(String text) {
        for (BillingPaymentChannelType b : BillingPaymentChannelType.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

    public static class Adapter extends TypeAdapter<BillingPaymentChannelType> {
        @Override
        public void write(final JsonWriter jsonWriter, final BillingPaymentChannelType enumeration) throws IOException {
            jsonWriter.value(enumeration.getValue());
        }

        @Override
        public BillingPaymentChannelType read(final JsonReader jsonReader) throws IOException {
            return BillingPaymentChannelType.fromValue(jsonReader.nextString());
        }
    }
}
