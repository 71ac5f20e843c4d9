/*
 * Tests IabHelper against a StoreBillingService that each test hands to the application, covering
 * setup, inventory queries, the purchase flow and consumption. Listener callbacks write their
 * results into the single-slot array fields, and the private helpers wait on those slots with
 * until, which pumps the main looper. Setup has to succeed before queries are allowed, and a
 * purchase is only completed when the test pays for the item and passes the store's result to
 * handleActivityResult under REQUEST.
 */
package com.ralvilia.ipuke.iab;

import android.app.Activity;
import android.os.Looper;

import com.ralvilia.ipuke.host.StoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    /**
     * Request code given to launchPurchaseFlow; handleActivityResult accepts only this code.
     */
    private static final int REQUEST = 889;

    private Activity mActivity;
    private IabHelper mHelper;
    /**
     * Slots that the listeners fill; each helper clears or checks its slot so that a stale value
     * cannot end a wait early.
     */
    private final IabResult[] mResult = new IabResult[1];
    private final Inventory[] mInventory = new Inventory[1];
    private final Purchase[] mPurchase = new Purchase[1];
    private List<IabResult> mConsumed;

    @Before
    public void createActivity() {
        // Each test gets a fresh activity and a helper bound to it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mHelper = new IabHelper(mActivity);
    }

    @Test
    public void setupFailsWithoutStoreService() {
        // No store was handed to the application, so setup reports a failure, and a query
        // afterwards throws IllegalStateException instead of calling back.
        startSetup();
        assertFalse(mResult[0].isSuccess());
        assertFalse(mHelper.isSetupDone());
        try {
            mHelper.queryInventoryAsync(true, null);
            fail("query before setup");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void inventoryHasCatalogueDetailsAndNoPurchases() throws Exception {
        // The store must be registered with the application before startSetup for setup to
        // succeed.
        StoreBillingService.handTo(mActivity.getApplication());
        startSetup();
        assertTrue(mResult[0].isSuccess());

        query(Arrays.asList("deck_4", "deck_9"));
        assertTrue(mResult[0].isSuccess());
        SkuDetails d = mInventory[0].getSkuDetails("deck_4");
        assertEquals("$1.99", d.getPrice());
        // The price string "$1.99" is also exposed as the number 1.99.
        assertEquals(1.99, d.getPriceValue(), 1e-9);
        // deck_9 was requested, but the store returns no details for it, so the inventory has null
        // for that SKU while the query as a whole succeeds.
        assertNull(mInventory[0].getSkuDetails("deck_9"));
        assertTrue(mInventory[0].getAllPurchases().isEmpty());
    }

    @Test
    public void purchaseIsUnpaidUnlessTheTestPays() throws Exception {
        StoreBillingService store = StoreBillingService.handTo(mActivity.getApplication());
        startSetup();
        // The item is not paid, so the flow reports failure at once with no purchase.
        launch("deck_5");
        assertFalse(mResult[0].isSuccess());
        assertNull(mPurchase[0]);

        store.pay("deck_5");
        // Cleared so the next check can show that a paid launch reports nothing until its activity
        // result arrives.
        mResult[0] = null;
        launch("deck_5");
        assertNull(mResult[0]);
        // A different request code is not handled and returns false.
        assertFalse(mHelper.handleActivityResult(REQUEST + 1, Activity.RESULT_OK, null));
        assertTrue(mHelper.handleActivityResult(REQUEST, Activity.RESULT_OK, store.purchaseResult("deck_5")));
        assertTrue(mResult[0].isSuccess());
        assertEquals("deck_5", mPurchase[0].getSku());
        assertFalse(mPurchase[0].getToken().isEmpty());
        // The purchase's original JSON, taken as UTF-8 bytes, must verify with SHA1withRSA under
        // the store's public key against the Base64-decoded signature.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(store.publicKey());
        s.update(mPurchase[0].getOriginalJson().getBytes(StandardCharsets.UTF_8));
        assertTrue(s.verify(Base64.getDecoder().decode(mPurchase[0].getSignature())));
    }

    @Test
    public void consumeRemovesPurchaseFromInventory() throws Exception {
        StoreBillingService store = StoreBillingService.handTo(mActivity.getApplication());
        startSetup();
        store.pay("deck_6");
        launch("deck_6");
        mHelper.handleActivityResult(REQUEST, Activity.RESULT_OK, store.purchaseResult("deck_6"));
        // A query with no SKU list still returns the owned purchases, and the first one carries
        // the token of the purchase just made.
        query(null);
        List<Purchase> owned = mInventory[0].getAllPurchases();
        assertEquals(mPurchase[0].getToken(), owned.get(0).getToken());

        // Consumes the owned purchases; the listener gets one result per purchase, and the wait
        // below ends once that list arrives.
        mHelper.consumeAsync(owned, new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> r) {
                mConsumed = r;
            }
        });
        until(() -> mConsumed != null);
        assertTrue(mConsumed.get(0).isSuccess());
        // Queried again after consuming, the inventory no longer holds the purchase.
        query(null);
        assertTrue(mInventory[0].getAllPurchases().isEmpty());
    }

    /**
     * Starts setup and blocks until the listener has stored a result, whether it succeeded or
     * failed.
     */
    private void startSetup() {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                mResult[0] = result;
            }
        });
        until(() -> mResult[0] != null);
    }

    /**
     * Clears the inventory slot first, then waits until it is filled, so a query that returns no
     * inventory ends in the timeout assertion.
     */
    private void query(List<String> skus) {
        mInventory[0] = null;
        mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                mResult[0] = result;
                mInventory[0] = inv;
            }
        });
        until(() -> mInventory[0] != null);
    }

    /**
     * Unlike the other helpers, this does not wait: a paid flow completes only through
     * handleActivityResult.
     */
    private void launch(String sku) {
        mHelper.launchPurchaseFlow(mActivity, sku, REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                mResult[0] = result;
                mPurchase[0] = info;
            }
        });
    }

    /**
     * Polls for up to 5 s of wall-clock time, idling the main looper and sleeping 10 ms per round
     * so that work posted from other threads can reach the main thread; the final assertion fails
     * with "timed out" if the condition never holds.
     */
    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
