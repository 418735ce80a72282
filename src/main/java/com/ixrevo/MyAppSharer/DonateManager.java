/*
 * Tracks through in-app billing whether the user has bought the donation item, and reports the
 * answer through Settings. One shared instance comes from getInstance. Its constructor starts
 * billing setup asynchronously, and only a successful setup sets setupDone and queries the
 * inventory; before that, queryInventory and launchPurchase do nothing. The inventory and purchase
 * callbacks judge a purchase by its payload and purchase state, and the purchase callback also
 * checks its SKU. Both pass the verdict to saveDonateStatus, which forwards it along with the
 * result and notify handlers. dispose releases the helper and clears the shared instance.
 */
package com.ixrevo.MyAppSharer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ixrevo.billing.util.BillingHelper;
import com.ixrevo.billing.util.BillingInventory;
import com.ixrevo.billing.util.BillingPurchase;
import com.ixrevo.billing.util.BillingResult;

import java.util.ArrayList;

public class DonateManager {
	private static final String TAG = "MyAppSharer";
    
    private static final String SKU_DONATE = "donate_app";
    
    private static final String developerPayload = "Q>b5S>]&mxQe8%m?kgCn+,c^t^5PS3DjC6>*w`!m8--c/8jU4";
    
    private BillingHelper billingHelper;
    private final Activity activity;
    private Handler resultHandler;
    private Handler notifyHandler;
    /**
     * Assigned only in the inventory callback; purchase results go straight to Settings without
     * updating this field.
     */
    private boolean donated = false; 
    private boolean setupDone = false;
    
    public static DonateManager instance = null;
    
    DonateManager(Activity activity)
    {
        this.activity = activity;
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgRi7/Mhu91hYn1TbAfdB8g6oxv4ZdLwEpvpSAafg5/dS/EwsNcR5Nbn5wNbs1JYSWMQb2Dimxd6U07dQk75QJRNdNUPKX/J05Tos0aUVSUxSxBva0SqR3Wd9FOqXxwdhX9FgrXFMd3+YuMSvBpTaazhOOugS/Rj3F84ZcIXY6j3uK1ouVP5xe/WcUC0V7sHO0fVmiUcnlBB0hTFIftQs49IfbI6K6sQt4JLWTontvl5ZHwTZXMJRL2afZzfIBbrUyIXMvzvgbvbVPhoBAeu3uOOtDxHaeBZlPEjicXfE2kk4IUNrZyLeuHxIQ2gpibzBtTmRmel34HPE2S70BLYrBQIDAQAB";
        billingHelper = new BillingHelper(activity, base64EncodedPublicKey);
        billingHelper.startSetup(
          new BillingHelper.OnSetupFinishedListener(){
              @Override
              public void onSetupFinished(BillingResult result){
                  Log.d(TAG, "in app billing setup finished, result: " + result);
                  if (!result.isSuccess())
                  {
                      Log.d(TAG, "Could not setup in app billing, result: " + result);
                      // Settings records whether billing is available at all, set to true only
                      // when setup succeeds.
                      Settings.setSupport(false);
                  }
                  else
                  {
                      Settings.setSupport(true);
                      setupDone = true;
                      // Runs the first donation check as soon as billing is ready.
                      queryInventory(SKU_DONATE);
                  }
              }
          });
    }
    
    public void setResultHandler(Handler resultHandler) {
    	this.resultHandler = resultHandler;
	}
    
    public void setNotifyHandler(Handler notifyHandler) {
		this.notifyHandler = notifyHandler;
	}
    
    /**
     * After dispose, the next getInstance call builds a new manager and starts billing setup
     * again.
     */
    public static void dispose()
    {
        if (instance != null)
        {
        	if (instance.billingHelper != null) {
        		Log.d(TAG, "Dispose iab helper");
        		instance.billingHelper.dispose(); 
        	}
        	instance.billingHelper = null;
        	instance = null;
        }
    }
    
    /**
     * Hands activity results to the billing helper and returns its answer. It dereferences the
     * helper, so it must not be called after dispose.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The activity argument is used only when no instance exists yet; later calls return the
     * existing manager unchanged.
     */
    public static DonateManager getInstance(Activity activity)
    {
    	if (instance == null)
    		instance = new DonateManager(activity);
    	return instance;
    }
    
    public void queryInventory(String donateItemId)
    {
    	if (!setupDone)
    		return;
    	
    	ArrayList<String> additionalSkuList = new ArrayList<String>();
    	additionalSkuList.add(donateItemId);
    	// The helper throws IllegalStateException while another billing operation is running; the
    	// query is then dropped and only logged.
    	try {
    		billingHelper.queryInventory(true, additionalSkuList, inventoryListener);
		} catch (IllegalStateException e) {
			Log.d(TAG, "Could not query billing state, another job is on going");
		}
    }
    
    /**
     * Returns false only when setup has not finished. The purchase outcome arrives later through
     * purchaseListener.
     */
    public boolean launchPurchase(Activity activity, String itemId)
    {
    	if (!setupDone)
    		return false;
    	
    	try {
    		billingHelper.launchPurchaseFlow(activity, itemId, 10001, purchaseListener, developerPayload);
		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to launch purchase flow, another job is on going");
		}
    	return true;
    }
    
    private void saveDonateStatus(String itemId, boolean value)
    {
    	// The handlers are whatever was set last, and they are still null if the setters were
    	// never called.
    	Settings.notifyItemPurchased(activity, resultHandler, notifyHandler, itemId, value);
    }
    
    BillingHelper.OnInventoryQueriedListener inventoryListener = new BillingHelper.OnInventoryQueriedListener(){

    	@Override
    	public void onInventoryQueried(BillingResult result, BillingInventory inventory)
    	{
    		if (result.isFailure()){
    			Log.w(TAG, "Failed to get donate status");
    		} else {
    			BillingPurchase donatePurchase = inventory.getPurchase(SKU_DONATE);
    			// The user counts as donated only if the purchase exists, its payload passes
    			// verifyPurchasePayload and its state equals 0.
    			donated = donatePurchase != null && verifyPurchasePayload(donatePurchase)
    					&& donatePurchase.getPurchaseState() == 0;
    			Log.d(TAG, "Is donated: " + donated);
    			saveDonateStatus(SKU_DONATE, donated);
    		}
    	}
    };
    
    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener(){
    	@Override
    	public void onPurchaseFinished(BillingResult result, BillingPurchase purchase)
    	{
    		// A failed result is saved as not donated.
    		if (result.isFailure())
    		{
    			Log.w(TAG, "Failed to purchase donate version");
    			saveDonateStatus(SKU_DONATE, false);
    		}
    		else
    		{
    			if (purchase.getSku().equals(SKU_DONATE)
    					&& verifyPurchasePayload(purchase) && purchase.getPurchaseState() == 0)
        		{
    				saveDonateStatus(SKU_DONATE, true);
        		}
    			else
    			{
    				saveDonateStatus(SKU_DONATE, false);
    			}
    		}
    	}
    };
    
    // An empty payload is accepted; otherwise it must match ours
    private boolean verifyPurchasePayload(BillingPurchase purchase)
    {
    	String s = purchase.getDeveloperPayload();
    	if (s.length() <= 0)
    		return true;
    	else 
    		return s.equals(developerPayload);
    }
}
