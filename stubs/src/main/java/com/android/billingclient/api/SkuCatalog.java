// Stand-in for the Google Play Billing Library (not available here): the store's catalog that the
// BillingClient stand-in lists, one product a sku with its store details as the library reads them
// (type inapp or subs, local price, currency, title). It lists products; nothing is ever sold.
package com.android.billingclient.api;

import java.util.Map;

final class SkuCatalog {
    static final Map<String, String> DETAILS = Map.of(
            "credit_100", "{\"productId\":\"credit_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"title\":\"100 credits\"}",
            "credit_550", "{\"productId\":\"credit_550\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_currency_code\":\"USD\",\"title\":\"550 credits\"}",
            "superfan_month", "{\"productId\":\"superfan_month\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_currency_code\":\"USD\",\"title\":\"Superfan, monthly\"}");

    private SkuCatalog() {
    }
}
