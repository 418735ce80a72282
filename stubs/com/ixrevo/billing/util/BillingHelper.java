/*
 * Stand-in for the in-app billing helper: the billing service is not rebuilt here. Setup succeeds,
 * the inventory holds no purchase, and every purchase flow ends unpaid, as a user who cancels it.
 */
package com.ixrevo.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Every listener here is called synchronously inside the call that receives it, before that call
 * returns. The constructor's arguments are ignored, and handleActivityResult always returns false.
 */
public class BillingHelper {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryQueriedListener {
        void onInventoryQueried(BillingResult result, BillingInventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful"));
    }

    public void queryInventory(boolean querySkuDetails, List<String> moreSkus,
                               OnInventoryQueriedListener listener) {
        listener.onInventoryQueried(new BillingResult(RESULT_OK, "Inventory refreshed"), new BillingInventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String developerPayload) {
        listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "No billing service, nothing bought"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
