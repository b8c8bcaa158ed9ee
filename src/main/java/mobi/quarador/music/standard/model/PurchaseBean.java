/*
 * Holds one purchasable product: description, USD price string, name and heart count from the
 * constructor, plus billing details such as currency, local price, product and method ids and
 * per-country prices that are filled in afterwards.
 */
package mobi.quarador.music.standard.model;

import io.swagger.client.billing.model.BillingProductPrice;

import java.math.BigDecimal;
import java.util.Map;

public final class PurchaseBean {

    public String description;
    public String priceUSD;
    public String productName;
    public int hearts;

    public String currency;
    public String localPrice;
    public boolean purchasing;
    public long productId;
    public long methodId;
    public Map<String, BillingProductPrice> countryPriceMap;
    public String initialDuration;
    public String freeTrialPeriod;


    public PurchaseBean(String str, String pri, String name, int hearts) {
        description = str;
        priceUSD = pri;
        productName = name;
        this.hearts = hearts;
    }

    @Override
    public String toString() {
        return "PurchaseBean{" +
                "description='" + description + '\'' +
                ", priceUSD='" + priceUSD + '\'' +
                ", productName='" + productName + '\'' +
                ", hearts=" + hearts +
                ", currency='" + currency + '\'' +
                ", localPrice='" + localPrice + '\'' +
                ", purchasing=" + purchasing +
                ", productId=" + productId +
                ", methodId=" + methodId +
                ", countryPriceMap=" + countryPriceMap +
                ", initialDuration='" + initialDuration + '\'' +
                ", freeTrialPeriod='" + freeTrialPeriod + '\'' +
                '}';
    }

    /**
     * priceUSD must be a decimal string; a null or non-numeric value makes BigDecimal throw.
     */
    public BigDecimal getPriceUsdValue() {
        return new BigDecimal(priceUSD);
    }

    public void setLocalPrice(String localPrice) {
        // Removes only the first "NT", e.g. "NT$150" becomes "$150"; a null argument throws.
        this.localPrice = localPrice.replaceFirst("NT", "");
    }
}
