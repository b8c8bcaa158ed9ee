/*
 * Models one billing product as a Gson-mapped value object: each private field is bound to a JSON
 * key by @SerializedName, and three nested enums carry their own TypeAdapter so their constants
 * are read and written as exact string values. Callers build instances with the chained methods,
 * which set a field and return this, or with the plain setters, and the add and put helpers create
 * the list or map on first use. equals, hashCode and toString all cover the same thirteen fields,
 * so a field added to the class must be added to all three. Prices are held as BillingProductPrice
 * objects: one base price plus an optional map of further prices keyed by string.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * The product detail information.
 **/
@ApiModel(description = "The product detail information.")
public class BillingProductDetail {

    /**
     * The purchase type of the product
     **/
    @JsonAdapter(PurchaseTypeEnum.Adapter.class)
    public enum PurchaseTypeEnum {
        /**
         * Each constant's wire string is identical to its name, so JSON holds exactly CONSUMABLE,
         * RENEWABLE_SUBSCRIPTION or NON_RENEWABLE_SUBSCRIPTION; changing a string here changes
         * both what is sent and what is accepted on read.
         */
        CONSUMABLE("CONSUMABLE"),

        RENEWABLE_SUBSCRIPTION("RENEWABLE_SUBSCRIPTION"),

        NON_RENEWABLE_SUBSCRIPTION("NON_RENEWABLE_SUBSCRIPTION");

        /**
         * The JSON text for this constant, set once by the constructor and used by getValue,
         * toString and fromValue.
         */
        private String value;

        PurchaseTypeEnum(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }

        @Override
        public final String toString() {
            // Returns the wire string, so string concatenation, as in the outer toString, prints
            // the same text that goes into JSON.
            return String.valueOf(value);
        }

        /**
         * Linear scan over all constants with a case-sensitive equals, returning the first match;
         * input that matches nothing, such as "consumable" in lower case or null, falls through to
         * a null result rather than an exception.
         */
        public static PurchaseTypeEnum fromValue(String value) {
            for (PurchaseTypeEnum purchaseType : PurchaseTypeEnum.values()) {
                // The constant's value comes from a literal, so String.valueOf leaves it unchanged
                // and the test is a plain exact string comparison.
                if (String.valueOf(purchaseType.value).equals(value)) {
                    return purchaseType;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<PurchaseTypeEnum> {
            @Override
            public void write(JsonWriter jsonWriter, PurchaseTypeEnum enumeration) throws IOException {
                // Emits the constant's wire string as a JSON string value.
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public PurchaseTypeEnum read(JsonReader jsonReader) throws IOException {
                // nextString reads the current token as text and fromValue maps it, so an
                // unrecognised string such as "LIFETIME" gives a null purchaseType instead of
                // failing the whole parse.
                Object value = jsonReader.nextString();
                return PurchaseTypeEnum.fromValue(String.valueOf(value));
            }
        }
    }

    /**
     * Starts null, so a key missing from the JSON, or a setter never called, leaves the value
     * null; nothing in the class fills in defaults.
     */
    @SerializedName("productId")
    private Long productId = null;

    @SerializedName("forumId")
    private String forumId = null;

    @SerializedName("productName")
    private String productName = null;

    /**
     * The product type of the product
     **/
    @JsonAdapter(ProductTypeEnum.Adapter.class)
    public enum ProductTypeEnum {
        /**
         * Wire strings equal the constant names; CREDIT and SUBSCRIPTION here belong to a
         * different type from the same-named LabelTypesEnum constants, so a ProductTypeEnum.CREDIT
         * never equals a LabelTypesEnum.CREDIT.
         */
        CREDIT("CREDIT"),

        SUBSCRIPTION("SUBSCRIPTION");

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
         * Same rule as the purchase-type lookup: exact, case-sensitive match on the wire string,
         * null when nothing matches, so "SUBSCRIPTION" maps to SUBSCRIPTION and "Subscription" to
         * null.
         */
        public static ProductTypeEnum fromValue(String value) {
            for (ProductTypeEnum productType : ProductTypeEnum.values()) {
                if (String.valueOf(productType.value).equals(value)) {
                    return productType;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<ProductTypeEnum> {
            @Override
            public void write(JsonWriter jsonWriter, ProductTypeEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public ProductTypeEnum read(JsonReader jsonReader) throws IOException {
                Object value = jsonReader.nextString();
                return ProductTypeEnum.fromValue(String.valueOf(value));
            }
        }
    }

    /**
     * Read and written through ProductTypeEnum.Adapter, so an unknown product type string in the
     * JSON leaves this field null.
     */
    @SerializedName("productType")
    private ProductTypeEnum productType = null;

    @SerializedName("purchaseType")
    private PurchaseTypeEnum purchaseType = null;

    /**
     * The label types of the product
     **/
    @JsonAdapter(LabelTypesEnum.Adapter.class)
    public enum LabelTypesEnum {
        /**
         * Four labels; a product can carry several at once, because the field that holds them is a
         * list.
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
         * Case-sensitive match: "DIGITAL_CONTENT" yields DIGITAL_CONTENT, while "Digital_Content"
         * yields null.
         */
        public static LabelTypesEnum fromValue(String value) {
            for (LabelTypesEnum labelType : LabelTypesEnum.values()) {
                if (String.valueOf(labelType.value).equals(value)) {
                    return labelType;
                }
            }
            return null;
        }

        public static class Adapter extends TypeAdapter<LabelTypesEnum> {
            @Override
            public void write(JsonWriter jsonWriter, LabelTypesEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public LabelTypesEnum read(JsonReader jsonReader) throws IOException {
                // Gson calls this once per element when it reads the labelTypes array, and the
                // collection adapter adds whatever comes back, so ["CREDIT","GIFT"] becomes a
                // two-element list of CREDIT and null.
                Object value = jsonReader.nextString();
                return LabelTypesEnum.fromValue(String.valueOf(value));
            }
        }
    }

    /**
     * Holds whatever list was last supplied or created; addLabelTypesItem appends to it in place.
     */
    @SerializedName("labelTypes")
    private List<LabelTypesEnum> labelTypes = null;

    @SerializedName("productPrice")
    private BillingProductPrice productPrice = null;

    /**
     * Further prices keyed by string, alongside productPrice; this class does not check the key
     * format or look for duplicates of the base price.
     */
    @SerializedName("countryProductPrices")
    private Map<String, BillingProductPrice> countryProductPrices = null;

    /**
     * Nullable Integer, so an absent productCredit key stays null and callers must check before
     * unboxing.
     */
    @SerializedName("productCredit")
    private Integer productCredit = null;

    /**
     * The three duration fields are kept as raw strings; nothing in this class parses or validates
     * them, so any text received is passed through unchanged.
     */
    @SerializedName("initialDuration")
    private String initialDuration = null;

    @SerializedName("trialDuration")
    private String trialDuration = null;

    @SerializedName("graceDuration")
    private String graceDuration = null;

    /**
     * Holds BillingPaymentMethod objects in the order received or added; addPaymentMethodsItem
     * appends in place.
     */
    @SerializedName("paymentMethods")
    private List<BillingPaymentMethod> paymentMethods = null;

    /**
     * Chained setter: assigns and returns this, so calls can be strung together, for example new
     * BillingProductDetail().productId(42L).productName("Gold"), with the same effect as the
     * matching setters.
     */
    public BillingProductDetail productId(Long productId) {
        this.productId = productId;
        return this;
    }

    /**
     * The product id
     * @return productId
     **/
    @ApiModelProperty(value = "The product id")
    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public BillingProductDetail forumId(String forumId) {
        this.forumId = forumId;
        return this;
    }

    /**
     * name of the artist's forum
     * @return forumId
     **/
    @ApiModelProperty(value = "name of the artist's forum")
    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public BillingProductDetail productName(String productName) {
        this.productName = productName;
        return this;
    }

    /**
     * the product name
     * @return productName
     **/
    @ApiModelProperty(value = "the product name")
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Accepts any constant or null; null clears the type and is printed as null by toString.
     */
    public BillingProductDetail productType(ProductTypeEnum productType) {
        this.productType = productType;
        return this;
    }

    /**
     * the product type
     * @return productType
     **/
    @ApiModelProperty(value = "the product type")
    public ProductTypeEnum getProductType() {
        return productType;
    }

    public void setProductType(ProductTypeEnum productType) {
        this.productType = productType;
    }

    public BillingProductDetail purchaseType(PurchaseTypeEnum purchaseType) {
        this.purchaseType = purchaseType;
        return this;
    }

    /**
     * the purchase type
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
     * Stores the caller's list reference itself, not a copy, so later changes the caller makes to
     * that list show through getLabelTypes, and later addLabelTypesItem calls write into the
     * caller's list.
     */
    public BillingProductDetail labelTypes(List<LabelTypesEnum> labelTypes) {
        this.labelTypes = labelTypes;
        return this;
    }

    /**
     * Creates an empty ArrayList only when no list is held yet, then appends the item as given, so
     * repeats are kept: two calls with CREDIT on a fresh object leave [CREDIT, CREDIT].
     */
    public BillingProductDetail addLabelTypesItem(LabelTypesEnum labelTypesItem) {
        if (this.labelTypes == null) {
            this.labelTypes = new ArrayList<LabelTypesEnum>();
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
        // Returns the held list itself, so changing the result changes this object; it is null
        // until a list is set or an item added.
        return labelTypes;
    }

    public void setLabelTypes(List<LabelTypesEnum> labelTypes) {
        this.labelTypes = labelTypes;
    }

    public BillingProductDetail productPrice(BillingProductPrice productPrice) {
        this.productPrice = productPrice;
        return this;
    }

    /**
     * Get productPrice
     * @return productPrice
     **/
    @ApiModelProperty(value = "")
    public BillingProductPrice getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BillingProductPrice productPrice) {
        this.productPrice = productPrice;
    }

    /**
     * Stores the given map reference itself, so later puts through putCountryProductPricesItem go
     * into the caller's map.
     */
    public BillingProductDetail countryProductPrices(Map<String, BillingProductPrice> countryProductPrices) {
        this.countryProductPrices = countryProductPrices;
        return this;
    }

    /**
     * Creates a HashMap on first use; putting an existing key replaces its price, so put("A", p)
     * followed by put("A", q) leaves one entry mapping A to q.
     */
    public BillingProductDetail putCountryProductPricesItem(String key, BillingProductPrice countryProductPricesItem) {
        if (this.countryProductPrices == null) {
            this.countryProductPrices = new HashMap<String, BillingProductPrice>();
        }
        this.countryProductPrices.put(key, countryProductPricesItem);
        return this;
    }

    /**
     * Get countryProductPrices
     * @return countryProductPrices
     **/
    @ApiModelProperty(value = "")
    public Map<String, BillingProductPrice> getCountryProductPrices() {
        // Returns the live map rather than a copy, and null until a map is set or an entry put.
        return countryProductPrices;
    }

    public void setCountryProductPrices(Map<String, BillingProductPrice> countryProductPrices) {
        this.countryProductPrices = countryProductPrices;
    }

    public BillingProductDetail productCredit(Integer productCredit) {
        this.productCredit = productCredit;
        return this;
    }

    /**
     * The product credit
     * @return productCredit
     **/
    @ApiModelProperty(value = "The product credit")
    public Integer getProductCredit() {
        return productCredit;
    }

    public void setProductCredit(Integer productCredit) {
        this.productCredit = productCredit;
    }

    public BillingProductDetail initialDuration(String initialDuration) {
        this.initialDuration = initialDuration;
        return this;
    }

    /**
     * subscription duration, use ISO 8601 format
     * @return initialDuration
     **/
    @ApiModelProperty(value = "subscription duration, use ISO 8601 format")
    public String getInitialDuration() {
        return initialDuration;
    }

    public void setInitialDuration(String initialDuration) {
        this.initialDuration = initialDuration;
    }

    public BillingProductDetail trialDuration(String trialDuration) {
        this.trialDuration = trialDuration;
        return this;
    }

    /**
     * free trial duration, use ISO 8601 format
     * @return trialDuration
     **/
    @ApiModelProperty(value = "free trial duration, use ISO 8601 format")
    public String getTrialDuration() {
        return trialDuration;
    }

    public void setTrialDuration(String trialDuration) {
        this.trialDuration = trialDuration;
    }

    public BillingProductDetail graceDuration(String graceDuration) {
        this.graceDuration = graceDuration;
        return this;
    }

    /**
     * grace duration, use ISO 8601 format
     * @return graceDuration
     **/
    @ApiModelProperty(value = "grace duration, use ISO 8601 format")
    public String getGraceDuration() {
        return graceDuration;
    }

    public void setGraceDuration(String graceDuration) {
        this.graceDuration = graceDuration;
    }

    /**
     * Keeps the caller's list reference, as labelTypes does.
     */
    public BillingProductDetail paymentMethods(List<BillingPaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
        return this;
    }

    /**
     * Same pattern as addLabelTypesItem: an ArrayList is created only when none is held, then the
     * item is appended.
     */
    public BillingProductDetail addPaymentMethodsItem(BillingPaymentMethod paymentMethodsItem) {
        if (this.paymentMethods == null) {
            this.paymentMethods = new ArrayList<BillingPaymentMethod>();
        }
        this.paymentMethods.add(paymentMethodsItem);
        return this;
    }

    /**
     * Get paymentMethods
     * @return paymentMethods
     **/
    @ApiModelProperty(value = "")
    public List<BillingPaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<BillingPaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }


    @Override
    public boolean equals(Object o) {
        // Same-instance shortcut before the field-by-field comparison.
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes rather than using instanceof, so a subclass instance
        // never equals a plain BillingProductDetail even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillingProductDetail billingProductDetail = (BillingProductDetail) o;
        // Compares all thirteen fields through ObjectsCompat.safeEquals, and the && chain stops at
        // the first pair that differs.
        return ObjectsCompat.safeEquals(productId, billingProductDetail.productId) &&
                ObjectsCompat.safeEquals(forumId, billingProductDetail.forumId) &&
                ObjectsCompat.safeEquals(productName, billingProductDetail.productName) &&
                ObjectsCompat.safeEquals(productType, billingProductDetail.productType) &&
                ObjectsCompat.safeEquals(purchaseType, billingProductDetail.purchaseType) &&
                ObjectsCompat.safeEquals(labelTypes, billingProductDetail.labelTypes) &&
                ObjectsCompat.safeEquals(productPrice, billingProductDetail.productPrice) &&
                ObjectsCompat.safeEquals(countryProductPrices, billingProductDetail.countryProductPrices) &&
                ObjectsCompat.safeEquals(productCredit, billingProductDetail.productCredit) &&
                ObjectsCompat.safeEquals(initialDuration, billingProductDetail.initialDuration) &&
                ObjectsCompat.safeEquals(trialDuration, billingProductDetail.trialDuration) &&
                ObjectsCompat.safeEquals(graceDuration, billingProductDetail.graceDuration) &&
                ObjectsCompat.safeEquals(paymentMethods, billingProductDetail.paymentMethods);
    }

    @Override
    public int hashCode() {
        // Lists the same thirteen fields that equals compares; keeping the two lists in step is
        // what lets equal objects produce equal hashes.
        return ObjectsCompat.safeHash(productId, forumId, productName, productType, purchaseType, labelTypes, productPrice, countryProductPrices, productCredit, initialDuration, trialDuration, graceDuration, paymentMethods);
    }


    @Override
    public String toString() {
        // Builds a multi-line dump with one field per line, indented four spaces; each value goes
        // through toIndentedString so nested objects sit one level deeper.
        return "class BillingProductDetail {\n" +
                "    productId: " + toIndentedString(productId) + "\n" +
                "    forumId: " + toIndentedString(forumId) + "\n" +
                "    productName: " + toIndentedString(productName) + "\n" +
                "    productType: " + toIndentedString(productType) + "\n" +
                "    purchaseType: " + toIndentedString(purchaseType) + "\n" +
                "    labelTypes: " + toIndentedString(labelTypes) + "\n" +
                "    productPrice: " + toIndentedString(productPrice) + "\n" +
                "    countryProductPrices: " + toIndentedString(countryProductPrices) + "\n" +
                "    productCredit: " + toIndentedString(productCredit) + "\n" +
                "    initialDuration: " + toIndentedString(initialDuration) + "\n" +
                "    trialDuration: " + toIndentedString(trialDuration) + "\n" +
                "    graceDuration: " + toIndentedString(graceDuration) + "\n" +
                "    paymentMethods: " + toIndentedString(paymentMethods) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the text null instead of calling toString on it.
        if (o == null) {
            return "null";
        }
        // Adds four spaces after every newline in the nested text: a BillingProductPrice dump
        // under productPrice has its inner lines moved from four to eight spaces and its closing
        // brace to four.
        return o.toString().replace("\n", "\n    ");
    }

}
