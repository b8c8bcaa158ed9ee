/*
 * Holds one price as a BigDecimal amount plus a currency code string, bound to the JSON keys price
 * and currencyCode; BillingProductDetail uses it for its base price and for each value of its
 * price map. Chained methods and setters overwrite a field, and equals, hashCode and toString
 * cover both fields.
 */
package io.swagger.client.billing.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * the product price
 **/
@ApiModel(description = "the product price")
public class BillingProductPrice {

    /**
     * BigDecimal keeps the exact decimal amount read from JSON, so a value like 9.99 is not
     * rounded through a binary double.
     */
    @SerializedName("price")
    private BigDecimal price = null;

    /**
     * Free text; this class does not check it against any list of currencies.
     */
    @SerializedName("currencyCode")
    private String currencyCode = null;

    public BillingProductPrice price(BigDecimal price) {
        this.price = price;
        return this;
    }

    /**
     * the product price in USD
     *
     * @return price
     **/
    @ApiModelProperty(value = "the product price in USD")
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BillingProductPrice currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    /**
     * the currency code. Currently only USD is used.
     *
     * @return currencyCode
     **/
    @ApiModelProperty(value = "the currency code. Currently only USD is used.")
    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so a subclass instance never equals a
        // BillingProductPrice.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillingProductPrice billingProductPrice = (BillingProductPrice) o;
        return ObjectsCompat.safeEquals(price, billingProductPrice.price) &&
                ObjectsCompat.safeEquals(currencyCode, billingProductPrice.currencyCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal prices on equal
        // hashes.
        return ObjectsCompat.safeHash(price, currencyCode);
    }


    @Override
    public String toString() {
        return "class BillingProductPrice {\n" +
                "    price: " + toIndentedString(price) + "\n" +
                "    currencyCode: " + toIndentedString(currencyCode) + "\n" +
                "}";
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Indents embedded newlines by four spaces; a BigDecimal's text has none, so the price
        // prints unchanged.
        return o.toString().replace("\n", "\n    ");
    }

}
