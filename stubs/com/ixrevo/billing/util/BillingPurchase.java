/*
 * Stand-in for an in-app billing purchase. The stand-in service makes none; a test may make one.
 */
package com.ixrevo.billing.util;

public class BillingPurchase {
    private final String sku;
    private final String developerPayload;
    private final int purchaseState;

    public BillingPurchase(String sku, String developerPayload, int purchaseState) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
