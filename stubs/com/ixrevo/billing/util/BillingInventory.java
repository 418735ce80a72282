/*
 * Stand-in for the in-app billing inventory: the stand-in service knows no purchase.
 */
package com.ixrevo.billing.util;

public class BillingInventory {
    public BillingPurchase getPurchase(String sku) {
        return null;
    }
}
