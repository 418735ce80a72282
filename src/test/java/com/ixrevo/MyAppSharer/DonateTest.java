package com.ixrevo.MyAppSharer;

import static com.ixrevo.MyAppSharer.Launch.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.garleno.onlineapi.OnlineApiServer;
import com.ixrevo.billing.util.BillingPurchase;
import com.ixrevo.billing.util.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    private static final BillingResult OK = new BillingResult(0, "OK");

    @Test
    public void donateEndsUnpaidAndAPurchaseTakesTheAdAwayForGood() throws Exception {
        OnlineApiServer server = new OnlineApiServer(OnlineApiServer.INVENTORY);
        MyAppSharer activity = Launch.start(server.url());
        RecyclerView list = activity.findViewById(R.id.appList);
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_donate).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.donate_not_done), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isItemPurchased(activity, "donate_app"));

        DonateManager.getInstance(activity).purchaseListener.onPurchaseFinished(OK,
                new BillingPurchase("donate_app", "", 0));
        settle(() -> list.getAdapter().getItemViewType(0) == 0);
        assertEquals(activity.getString(R.string.donate_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemViewType(0));

        activity = Launch.start(server.url());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.appList)).getAdapter().getItemViewType(0));
        server.stop();
    }

    @Test
    public void onlyTheRightPaidItemCountsAndAFailedQueryChangesNothing() {
        MyAppSharer activity = Launch.start(null);
        DonateManager donateManager = DonateManager.getInstance(activity);
        BillingPurchase[] refused = {new BillingPurchase("other_item", "", 0),
                new BillingPurchase("donate_app", "", 1), new BillingPurchase("donate_app", "someone else's", 0)};
        for (BillingPurchase purchase : refused) {
            donateManager.purchaseListener.onPurchaseFinished(OK, new BillingPurchase("donate_app", "", 0));
            donateManager.purchaseListener.onPurchaseFinished(OK, purchase);
            assertFalse(purchase.getSku() + purchase.getPurchaseState(), Settings.isItemPurchased(activity, "donate_app"));
        }
        donateManager.purchaseListener.onPurchaseFinished(OK, new BillingPurchase("donate_app", "", 0));
        donateManager.inventoryListener.onInventoryQueried(new BillingResult(6, "Error"), null);
        assertTrue(Settings.isItemPurchased(activity, "donate_app"));
    }
}
