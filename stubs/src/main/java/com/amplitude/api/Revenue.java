// Stand-in for the Amplitude analytics SDK (not available here): one revenue record.
package com.amplitude.api;

public class Revenue {
    private String productId;
    private double price;
    private String revenueType;
    private String receipt;
    private String receiptSignature;

    public Revenue setProductId(String productId) {
        // An empty id is kept here; Amplitude's Revenue ignores it with a warning.
        this.productId = productId;
        return this;
    }

    public Revenue setPrice(double price) {
        this.price = price;
        return this;
    }

    public Revenue setRevenueType(String revenueType) {
        this.revenueType = revenueType;
        return this;
    }

    public Revenue setReceipt(String receipt, String receiptSignature) {
        this.receipt = receipt;
        this.receiptSignature = receiptSignature;
        return this;
    }

    @Override
    public String toString() {
        return "Revenue{productId=" + productId + ", price=" + price + ", revenueType=" + revenueType
                + ", receipt=" + receipt + ", receiptSignature=" + receiptSignature + "}";
    }
}
