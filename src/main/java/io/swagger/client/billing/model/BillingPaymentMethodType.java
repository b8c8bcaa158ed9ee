/*
 * Lists the payment method types as constants, each tied to the exact string used in JSON, and
 * converts between the two with a Gson adapter. Writing emits the constant's string. Reading takes
 * the next JSON token as text and looks it up through fromValue, which returns null when nothing
 * matches.
 */
package io.swagger.client.billing.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gets or Sets methodType
 */
@JsonAdapter(BillingPaymentMethodType.Adapter.class)
public enum BillingPaymentMethodType {
  GOOGLE_PLAY("GOOGLE_PLAY"),
  
  APP_STORE("APP_STORE"),
  
  GOPAY("GOPAY"),
  
  GOPAY_COUPON("GOPAY_COUPON");

  private String value;

  BillingPaymentMethodType(String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }

  @Override
  public final String toString() {
    return String.valueOf(value);
  }

  /**
   * Scans all constants and compares the text exactly, including case. For example, "gopay"
   * matches nothing and yields null, and so does a null text.
   */
  public static BillingPaymentMethodType fromValue(String text) {
    for (BillingPaymentMethodType b : BillingPaymentMethodType.values()) {
      if (String.valueOf(b.value).equals(text)) {
        return b;
      }
    }
    return null;
  }

  public static class Adapter extends TypeAdapter<BillingPaymentMethodType> {

    @Override
    public void write(final JsonWriter jsonWriter, final BillingPaymentMethodType enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public BillingPaymentMethodType read(final JsonReader jsonReader) throws IOException {
      String value = String.valueOf(jsonReader.nextString());
      return BillingPaymentMethodType.fromValue(String.valueOf(value));
    }
  }
}
