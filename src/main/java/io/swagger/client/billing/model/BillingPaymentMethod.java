/*
 * Holds one payment method as a mutable data object that Gson fills from JSON and writes back to
 * JSON, using the @SerializedName key on each of its seven fields. Each field can be set through a
 * fluent method that returns this, so calls can be chained, or through a plain setter. Every field
 * starts as null and stays null until something sets it. The enum-typed fields are converted by
 * the adapters declared on their own enum types. equals, hashCode and toString all work over the
 * same seven fields in the same order.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * the payment method to pay the bill
 */
@ApiModel(description = "the payment method to pay the bill")
public class BillingPaymentMethod {

  /**
   * A Long rather than a long, so an id missing from the JSON stays null instead of becoming 0.
   */
  @SerializedName("methodId")
  private Long methodId = null;

  /**
   * Read and written as its string value by the adapter on BillingPaymentMethodType, so a string
   * that matches no constant leaves this field null.
   */
  @SerializedName("methodType")
  private BillingPaymentMethodType methodType = null;

  /**
   * Converted by the BillingPlatform adapter, so an unrecognised platform string also ends up as
   * null here.
   */
  @SerializedName("platform")
  private BillingPlatform platform = null;

  @SerializedName("methodName")
  private String methodName = null;

  @SerializedName("methodCode")
  private String methodCode = null;

  @SerializedName("channelType")
  private BillingPaymentChannelType channelType = null;

  /**
   * A Boolean rather than a boolean, so it has three states: true, false, and null when the JSON
   * leaves it out.
   */
  @SerializedName("subscriptionExtendable")
  private Boolean subscriptionExtendable = null;

  /**
   * Fluent setter that stores the value and returns this. For example, new
   * BillingPaymentMethod().methodId(7L).methodName("x") sets two fields in one expression and
   * leaves the other five null.
   */
  public BillingPaymentMethod methodId(Long methodId) {
    this.methodId = methodId;
    return this;
  }

   /**
   * the payment method id
   *
   * @return methodId
  **/
  @ApiModelProperty(value = "the payment method id")
  public Long getMethodId() {
    return methodId;
  }

  public void setMethodId(Long methodId) {
    this.methodId = methodId;
  }

  public BillingPaymentMethod methodType(BillingPaymentMethodType methodType) {
    this.methodType = methodType;
    return this;
  }

   /**
   * Get methodType
   * @return methodType
  **/
  @ApiModelProperty(value = "")
  public BillingPaymentMethodType getMethodType() {
    return methodType;
  }

  public void setMethodType(BillingPaymentMethodType methodType) {
    this.methodType = methodType;
  }

  public BillingPaymentMethod platform(BillingPlatform platform) {
    this.platform = platform;
    return this;
  }

   /**
   * Get platform
   * @return platform
  **/
  @ApiModelProperty(value = "")
  public BillingPlatform getPlatform() {
    return platform;
  }

  public void setPlatform(BillingPlatform platform) {
    this.platform = platform;
  }

  public BillingPaymentMethod methodName(String methodName) {
    this.methodName = methodName;
    return this;
  }

   /**
   * the name registered in the payment platform
   *
   * @return methodName
  **/
  @ApiModelProperty(example = "sampleapp.android.a062samplex", value = "the name registered in the payment platform")
  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public BillingPaymentMethod methodCode(String methodCode) {
    this.methodCode = methodCode;
    return this;
  }

   /**
   * the code registered in the payment platform to identify a specific product
   *
   * @return methodCode
  **/
  @ApiModelProperty(example = "em_heart_0199", value = "the code registered in the payment platform to identify a specific product")
  public String getMethodCode() {
    return methodCode;
  }

  public void setMethodCode(String methodCode) {
    this.methodCode = methodCode;
  }

  public BillingPaymentMethod channelType(BillingPaymentChannelType channelType) {
    this.channelType = channelType;
    return this;
  }

   /**
   * Get channelType
   * @return channelType
  **/
  @ApiModelProperty(value = "")
  public BillingPaymentChannelType getChannelType() {
    return channelType;
  }

  public void setChannelType(BillingPaymentChannelType channelType) {
    this.channelType = channelType;
  }

  public BillingPaymentMethod subscriptionExtendable(Boolean subscriptionExtendable) {
    this.subscriptionExtendable = subscriptionExtendable;
    return this;
  }

   /**
   * the payment method can extend subscription bills
   *
   * @return subscriptionExtendable
  **/
  @ApiModelProperty(example = "false", value = "the payment method can extend subscription bills")
  public Boolean getSubscriptionExtendable() {
    return subscriptionExtendable;
  }

  public void setSubscriptionExtendable(Boolean subscriptionExtendable) {
    this.subscriptionExtendable = subscriptionExtendable;
  }


  /**
   * Two objects can be equal only if they have exactly the same runtime class, so an instance of a
   * subclass never equals an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BillingPaymentMethod billingPaymentMethod = (BillingPaymentMethod) o;
    // Compares all seven fields pairwise through ObjectsCompat.safeEquals and stops at the first
    // field that differs.
    return ObjectsCompat.safeEquals(this.methodId, billingPaymentMethod.methodId) &&
        ObjectsCompat.safeEquals(this.methodType, billingPaymentMethod.methodType) &&
        ObjectsCompat.safeEquals(this.platform, billingPaymentMethod.platform) &&
        ObjectsCompat.safeEquals(this.methodName, billingPaymentMethod.methodName) &&
        ObjectsCompat.safeEquals(this.methodCode, billingPaymentMethod.methodCode) &&
        ObjectsCompat.safeEquals(this.channelType, billingPaymentMethod.channelType) &&
        ObjectsCompat.safeEquals(this.subscriptionExtendable, billingPaymentMethod.subscriptionExtendable);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so a field added to one of these methods
    // must also be added to the other.
    return ObjectsCompat.safeHash(methodId, methodType, platform, methodName, methodCode, channelType, subscriptionExtendable);
  }


  /**
   * Builds a multi-line dump with one labelled field per line. Each line is indented by four
   * spaces, and any nested value that spans several lines is re-indented by toIndentedString.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BillingPaymentMethod {\n");
    
    sb.append("    methodId: ").append(toIndentedString(methodId)).append("\n");
    sb.append("    methodType: ").append(toIndentedString(methodType)).append("\n");
    sb.append("    platform: ").append(toIndentedString(platform)).append("\n");
    sb.append("    methodName: ").append(toIndentedString(methodName)).append("\n");
    sb.append("    methodCode: ").append(toIndentedString(methodCode)).append("\n");
    sb.append("    channelType: ").append(toIndentedString(channelType)).append("\n");
    sb.append("    subscriptionExtendable: ").append(toIndentedString(subscriptionExtendable)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A field that was never set prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first of a nested value's text, so it lines up under its label.
    // For example, "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
