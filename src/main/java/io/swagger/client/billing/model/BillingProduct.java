/*
 * Holds one product as a mutable data object that Gson maps to and from JSON by the
 * @SerializedName keys of its eight fields. Values are set through fluent methods that return this
 * and can be chained, or through plain setters, and every field starts as null. Three nested enums
 * hold the allowed product type, purchase type and label values. Each of these enums has its own
 * Gson adapter that writes the constant's string and reads it back through fromValue. equals,
 * hashCode and toString all cover the same eight fields.
 */
package io.swagger.client.billing.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * The product information.
 */
@ApiModel(description = "The product information.")
public class BillingProduct {

  /**
   * A Long, so a missing id stays null instead of becoming 0.
   */
  @SerializedName("productId")
  private Long productId = null;

  /**
   * Held as a String, not as a number.
   */
  @SerializedName("forumId")
  private String forumId = null;

  @SerializedName("productName")
  private String productName = null;

  /**
   * Serialised through ProductTypeEnum.Adapter, so a value that is not in that enum reads as null.
   */
  @SerializedName("productType")
  private ProductTypeEnum productType = null;

  @SerializedName("purchaseType")
  private PurchaseTypeEnum purchaseType = null;

  /**
   * An empty list and null are different states here, and addLabelTypesItem creates a list only
   * when this field is null.
   */
  @SerializedName("labelTypes")
  private List<LabelTypesEnum> labelTypes = null;

  /**
   * An Integer, so credit missing from the JSON stays null rather than 0.
   */
  @SerializedName("productCredit")
  private Integer productCredit = null;

  /**
   * Kept as raw text; this class does no parsing or format check on it.
   */
  @SerializedName("initialDuration")
  private String initialDuration = null;

  public BillingProduct productId(Long productId) {
    this.productId = productId;
    return this;
  }

   /**
   * The product id
   *
   * @return productId
  **/
  @ApiModelProperty(value = "The product id")
  public Long getProductId() {
    return productId;
  }

  public void setProductId(Long productId) {
    this.productId = productId;
  }

  public BillingProduct forumId(String forumId) {
    this.forumId = forumId;
    return this;
  }

   /**
   * name of the artist&#x27;s forum
   *
   * @return forumId
  **/
  @ApiModelProperty(value = "name of the artist's forum")
  public String getForumId() {
    return forumId;
  }

  public void setForumId(String forumId) {
    this.forumId = forumId;
  }

  public BillingProduct productName(String productName) {
    this.productName = productName;
    return this;
  }

   /**
   * the product name
   *
   * @return productName
  **/
  @ApiModelProperty(value = "the product name")
  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public BillingProduct productType(ProductTypeEnum productType) {
    this.productType = productType;
    return this;
  }

   /**
   * the product type
   *
   * @return productType
  **/
  @ApiModelProperty(value = "the product type")
  public ProductTypeEnum getProductType() {
    return productType;
  }

  public void setProductType(ProductTypeEnum productType) {
    this.productType = productType;
  }

  public BillingProduct purchaseType(PurchaseTypeEnum purchaseType) {
    this.purchaseType = purchaseType;
    return this;
  }

   /**
   * the purchase type
   *
   * @return purchaseType
  **/
  @ApiModelProperty(value = "the purchase type")
  public PurchaseTypeEnum getPurchaseType() {
    return purchaseType;
  }

  public void setPurchaseType(PurchaseTypeEnum purchaseType) {
    this.purchaseType = purchaseType;
  }

  /**
   * Stores the given list itself, not a copy, so any later change the caller makes to that list
   * shows up in this product.
   */
  public BillingProduct labelTypes(List<LabelTypesEnum> labelTypes) {
    this.labelTypes = labelTypes;
    return this;
  }

  /**
   * Creates an ArrayList on the first call if the field is null, then appends the item. Two calls
   * on a fresh product leave a two-element list. There is no duplicate check, so adding CREDIT
   * twice stores it twice. If a list was set earlier through labelTypes or setLabelTypes, the item
   * goes into that list, so that list must allow adding.
   */
  public BillingProduct addLabelTypesItem(LabelTypesEnum labelTypesItem) {
    if (this.labelTypes == null) {
      this.labelTypes = new ArrayList<>();
    }
    this.labelTypes.add(labelTypesItem);
    return this;
  }

   /**
   * Get labelTypes
   * @return labelTypes
  **/
  @ApiModelProperty(value = "")
  public List<LabelTypesEnum> getLabelTypes() {
    // Returns the stored list itself, or null if no list was ever set or added to.
    return labelTypes;
  }

  public void setLabelTypes(List<LabelTypesEnum> labelTypes) {
    this.labelTypes = labelTypes;
  }

  public BillingProduct productCredit(Integer productCredit) {
    this.productCredit = productCredit;
    return this;
  }

   /**
   * The product credit
   *
   * @return productCredit
  **/
  @ApiModelProperty(value = "The product credit")
  public Integer getProductCredit() {
    return productCredit;
  }

  public void setProductCredit(Integer productCredit) {
    this.productCredit = productCredit;
  }

  public BillingProduct initialDuration(String initialDuration) {
    this.initialDuration = initialDuration;
    return this;
  }

   /**
   * the subscription product&#x27;s duration.
   *
   * @return initialDuration
  **/
  @ApiModelProperty(value = "the subscription product's duration.")
  public String getInitialDuration() {
    return initialDuration;
  }

  public void setInitialDuration(String initialDuration) {
    this.initialDuration = initialDuration;
  }


  /**
   * Only an object of exactly this runtime class can be equal, so a subclass instance never equals
   * an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BillingProduct billingProduct = (BillingProduct) o;
    // Compares all eight fields pairwise through ObjectsCompat.safeEquals, with the labelTypes
    // list compared as a whole.
    return ObjectsCompat.safeEquals(this.productId, billingProduct.productId) &&
        ObjectsCompat.safeEquals(this.forumId, billingProduct.forumId) &&
        ObjectsCompat.safeEquals(this.productName, billingProduct.productName) &&
        ObjectsCompat.safeEquals(this.productType, billingProduct.productType) &&
        ObjectsCompat.safeEquals(this.purchaseType, billingProduct.purchaseType) &&
        ObjectsCompat.safeEquals(this.labelTypes, billingProduct.labelTypes) &&
        ObjectsCompat.safeEquals(this.productCredit, billingProduct.productCredit) &&
        ObjectsCompat.safeEquals(this.initialDuration, billingProduct.initialDuration);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals checks, so both methods must change together when a
    // field is added.
    return ObjectsCompat.safeHash(productId, forumId, productName, productType, purchaseType, labelTypes, productCredit, initialDuration);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BillingProduct {\n");
    
    sb.append("    productId: ").append(toIndentedString(productId)).append("\n");
    sb.append("    forumId: ").append(toIndentedString(forumId)).append("\n");
    sb.append("    productName: ").append(toIndentedString(productName)).append("\n");
    sb.append("    productType: ").append(toIndentedString(productType)).append("\n");
    sb.append("    purchaseType: ").append(toIndentedString(purchaseType)).append("\n");
    // Each label constant's toString returns its string value, so an ArrayList of labels prints
    // as, for example, [CREDIT, SUBSCRIPTION].
    sb.append("    labelTypes: ").append(toIndentedString(labelTypes)).append("\n");
    sb.append("    productCredit: ").append(toIndentedString(productCredit)).append("\n");
    sb.append("    initialDuration: ").append(toIndentedString(initialDuration)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Shifts every line after the first of a nested value four spaces right, so multi-line values
    // stay under their label.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * the product type
   */
  @JsonAdapter(ProductTypeEnum.Adapter.class)
  public enum ProductTypeEnum {
    
    /**
     * Each constant is paired with the exact JSON string that its adapter writes and reads.
     */
    CREDIT("CREDIT"),
    
    SUBSCRIPTION("SUBSCRIPTION"),
    
    SUBSCRIPTION_GOODS("SUBSCRIPTION_GOODS");

    private String value;

    ProductTypeEnum(String value) {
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
     * Scans all constants with an exact, case-sensitive comparison; unmatched or null text yields
     * null.
     */
    public static ProductTypeEnum fromValue(String text) {
      for (ProductTypeEnum b : ProductTypeEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<ProductTypeEnum> {
      
      @Override
      public void write(final JsonWriter jsonWriter, final ProductTypeEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }
      
      @Override
      public ProductTypeEnum read(final JsonReader jsonReader) throws IOException {
        // Gson's nextString also returns a numeric token as text, and that text is looked up like
        // any other. A value that is not listed becomes null rather than raising an error.
        String value = String.valueOf(jsonReader.nextString());
        return ProductTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }

  /**
   * the purchase type
   */
  @JsonAdapter(PurchaseTypeEnum.Adapter.class)
  public enum PurchaseTypeEnum {
    
    /**
     * Nothing in this class ties purchaseType to productType, so any pairing of the two can be
     * stored.
     */
    CONSUMABLE("CONSUMABLE"),
    
    RENEWABLE_SUBSCRIPTION("RENEWABLE_SUBSCRIPTION"),
    
    NON_RENEWABLE_SUBSCRIPTION("NON_RENEWABLE_SUBSCRIPTION");

    private String value;

    PurchaseTypeEnum(String value) {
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
     * Same exact, case-sensitive lookup as the other enums; an unknown string gives null.
     */
    public static PurchaseTypeEnum fromValue(String text) {
      for (PurchaseTypeEnum b : PurchaseTypeEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<PurchaseTypeEnum> {
      
      @Override
      public void write(final JsonWriter jsonWriter, final PurchaseTypeEnum enumeration) throws IOException {
        // Writes the constant's string, for example RENEWABLE_SUBSCRIPTION as
        // "RENEWABLE_SUBSCRIPTION".
        jsonWriter.value(enumeration.getValue());
      }
      
      @Override
      public PurchaseTypeEnum read(final JsonReader jsonReader) throws IOException {
        String value = String.valueOf(jsonReader.nextString());
        return PurchaseTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }

  /**
   * Gets or Sets labelTypes
   */
  @JsonAdapter(LabelTypesEnum.Adapter.class)
  public enum LabelTypesEnum {
    /**
     * The CREDIT and SUBSCRIPTION constants in this enum have the same JSON strings as the ones in
     * ProductTypeEnum but belong to a different type, so the two are not interchangeable.
     */
    DIGITAL_CONTENT("DIGITAL_CONTENT"),
    
    PHYSICAL_CONTENT("PHYSICAL_CONTENT"),
    
    CREDIT("CREDIT"),
    
    SUBSCRIPTION("SUBSCRIPTION");

    private String value;

    LabelTypesEnum(String value) {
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
     * Returns the matching constant for an exact string. For example, "CREDIT" gives
     * LabelTypesEnum.CREDIT, and any other spelling gives null.
     */
    public static LabelTypesEnum fromValue(String text) {
      for (LabelTypesEnum b : LabelTypesEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<LabelTypesEnum> {

      @Override
      public void write(final JsonWriter jsonWriter, final LabelTypesEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public LabelTypesEnum read(final JsonReader jsonReader) throws IOException {
        // Each element of a labelTypes array passes through here, so an unknown label becomes a
        // null entry in the list instead of being dropped.
        String value = String.valueOf(jsonReader.nextString());
        return LabelTypesEnum.fromValue(String.valueOf(value));
      }
    }
  }
}
