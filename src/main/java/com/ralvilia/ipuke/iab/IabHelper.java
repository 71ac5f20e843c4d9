/*
 * Wraps the store's version 3 billing service for in-app items. startSetup binds the service and
 * marks the helper ready only when isBillingSupported answers OK; queryInventoryAsync and
 * consumeAsync throw until then. Those two make their remote calls on a fresh thread each and post
 * their listener back through mMainHandler. launchPurchaseFlow calls the service on the caller's
 * thread and parks its listener and request code until handleActivityResult matches them. mService
 * and mSetupDone are shared by every call and are reset by a disconnect or by dispose.
 */
package com.ralvilia.ipuke.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3 of its protocol, in-app items only).
 * Queries and consumes run on a worker thread; every listener is called on the main thread.
 */
public class IabHelper {

    /**
     * Response codes as the store reports them; IabResult.isSuccess compares against RESPONSE_OK.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ERROR = 6;

    /**
     * Passed as the API version to every service call, together with ITEM_TYPE, so every call is
     * about in-app items only.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private Context mContext;
    /**
     * Bound to the main looper, so anything posted here from the worker threads runs on the main
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    private boolean mSetupDone;

    /**
     * A pending purchase flow: a non-null mPurchaseListener means one is running, and
     * mPurchaseRequestCode is the code its answer must carry.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Binding goes through the application context, so the connection is not tied to any one
        // activity's lifetime.
        mContext = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service; the listener hears once it is bound and says it sells
     * in-app items, or that it could not be reached.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service"));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE);
                    // Only an OK answer marks setup done; any other code reaches the listener
                    // unchanged as the result's response.
                    mSetupDone = response == RESPONSE_OK;
                    listener.onIabSetupFinished(new IabResult(response,
                            mSetupDone ? "Setup successful" : "In-app billing not supported"));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(RESPONSE_ERROR, "Remote exception during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, checkSetupDone throws and launchPurchaseFlow reports failure
                // until setup runs again.
                mService = null;
                mSetupDone = false;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when the service cannot be found, and then no connection
        // callback ever arrives, so the failure is reported here instead.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that was never bound.
            mConnection = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Releases the billing connection.
     */
    public void dispose() {
        if (mConnection != null) {
            // Unbinding is skipped when setup was never started or binding failed, since both
            // leave mConnection null.
            mContext.unbindService(mConnection);
        }
        mConnection = null;
        mService = null;
        mSetupDone = false;
        // Dropping the listener makes a later handleActivityResult return false rather than call
        // into a disposed helper.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of those and of
     * moreSkus. Throws IllegalStateException when setup has not finished.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inventory reaches the listener even on failure, holding whatever was added
                // before the failing step.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inv, querySkuDetails, moreSkus);
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(RESPONSE_ERROR, "Inventory query failed: " + e);
                }
                final IabResult done = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(done, inv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != RESPONSE_OK) {
            return new IabResult(response, "Could not read purchases");
        }
        // A copy, because SKUs from moreSkus are appended to it below and the list inside the
        // Bundle must stay unchanged.
        ArrayList<String> skus = new ArrayList<>(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchase data and signature lists are paired by index: entry i of each describes the
        // same purchase.
        for (int i = 0; i < data.size(); i++) {
            inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        }

        if (querySkuDetails) {
            // Duplicates are skipped. Example: owned ["a"] and moreSkus ["a", "b"] give ["a",
            // "b"]. When querySkuDetails is false, moreSkus is ignored.
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // With no owned purchases and no extra SKUs, no details are requested and the query
            // still succeeds.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
                response = details.getInt("RESPONSE_CODE");
                if (response != RESPONSE_OK) {
                    // Purchases already added stay in the inventory even though the result reports
                    // failure.
                    return new IabResult(response, "Could not read product details");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
        }
        return new IabResult(RESPONSE_OK, "Inventory refreshed");
    }

    /**
     * Consumes each purchase in turn; the listener gets one result per purchase. Throws
     * IllegalStateException when setup has not finished.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed one by one; a failed one does not stop the rest, and
                // results line up with purchases by index.
                for (Purchase p : purchases) {
                    int response;
                    try {
                        response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), p.getToken());
                    } catch (RemoteException e) {
                        // A RemoteException on one purchase is recorded as RESPONSE_ERROR for that
                        // purchase only.
                        response = RESPONSE_ERROR;
                    }
                    results.add(new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Could not consume ") + p.getSku()));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen for the SKU. Its answer comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult. A store that refuses at once
     * (or a helper not set up) gives the listener a failure here.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Unlike the async calls, a missing setup is reported to the listener rather than thrown.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing not set up"), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the store screen starts, so handleActivityResult can match its answer;
            // a second launch replaces the first flow's listener.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // No flow is left pending when the screen could not be started.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Could not start purchase of " + sku), null);
        }
    }

    /**
     * Finishes a purchase flow with the store screen's answer. Returns false when the request code
     * is not the running flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false when no flow is pending, so the activity can handle the result
        // itself.
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so each flow's listener hears exactly once.
        mPurchaseListener = null;

        // A reply without data counts as an error, and a reply without a RESPONSE_CODE extra
        // counts as OK. Example: RESULT_OK with null data gives response 6 and "Purchase failed".
        int response = data == null ? RESPONSE_ERROR : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        // A cancel is reported as a user cancel, whatever response code came with it.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase canceled"), null);
        } else if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // A non-OK result code that came with an OK response is reported as RESPONSE_ERROR, so
            // the listener never sees a failure carrying code 0.
            listener.onIabPurchaseFinished(new IabResult(response == RESPONSE_OK ? RESPONSE_ERROR : response, "Purchase failed"), null);
        } else {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Bad purchase data"), null);
            }
        }
        return true;
    }

    private void checkSetupDone() {
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up");
        }
    }
}
