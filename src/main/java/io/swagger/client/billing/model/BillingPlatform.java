/*
 * Lists the two platforms, each paired with its JSON string, and maps between them with a Gson
 * adapter. The adapter writes the constant's string and reads a value back through fromValue.
 */
package io.swagger.client.billing.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gets or Sets platform
 */
@JsonAdapter(BillingPlatform.Adapter.class)
public enum BillingPlatform {
  ANDROID("ANDROID"),
  
  IOS("IOS");

  private String value;

  BillingPlatform(String value) {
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
   * Lookup is case-sensitive: "IOS" gives IOS, while "ios", an unknown string or null all give
   * null.
   */
  public static BillingPlatform fromValue(String text) {
    for (BillingPlatform b : BillingPlatform.values()) {
      if (String.valueOf(b.value).equals(text)) {
        return b;
      }
    }
    return null;
  }

  public static class Adapter extends TypeAdapter<BillingPlatform> {

    @Override
    public void write(final JsonWriter jsonWriter, final BillingPlatform enumeration) throws IOException {
      jsonWriter.value(enumeration.getValue());
    }

    @Override
    public BillingPlatform read(final JsonReader jsonReader) throws IOException {
      // The token is read as text and then looked up, so an unrecognised platform becomes null
      // rather than an error.
      String value = String.valueOf(jsonReader.nextString());
      return BillingPlatform.fromValue(String.valueOf(value));
    }
  }
}
