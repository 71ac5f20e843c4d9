/*
 * Stand-in for the store's (Google Play's) in-app billing service, for tests and local runs. It
 * sells the products of stubs/billing/catalogue.json, holds no purchases at start, and answers
 * every purchase unpaid (user canceled) unless the test itself calls pay(sku) first. A paid
 * purchase is signed with a key pair made at construction, so the decks server can check
 * receipts with publicKey().
 */
package com.ralvilia.ipuke.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class StoreBillingService extends IInAppBillingService.Stub {

    public static final String CATALOGUE = "stubs/billing/catalogue.json";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    /** Held purchases by token: [sku, purchase JSON, signature]. */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<>();
    private int mOrders;

    public StoreBillingService(Context context) throws IOException, JSONException, GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        for (int i = 0; i < items.length(); i++) {
            mCatalogue.put(items.getJSONObject(i).getString("sku"), items.getJSONObject(i));
        }
    }

    /**
     * Makes a new stand-in and registers it as the service that binding IabHelper's intent reaches.
     */
    public static StoreBillingService handTo(Application app) throws Exception {
        StoreBillingService service = new StoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), service);
        return service;
    }

    /** The test's own payment: the next purchase of sku goes through. */
    public synchronized void pay(String sku) {
        mPaid.add(sku);
    }

    public PublicKey publicKey() {
        return mKeys.getPublic();
    }

    /**
     * What the store screen hands back for the latest held purchase of sku, to be delivered to the
     * buying activity's onActivityResult with RESULT_OK; null when none is held.
     */
    public synchronized Intent purchaseResult(String sku) {
        Intent result = null;
        for (String[] p : mPurchases.values()) {
            if (p[0].equals(sku)) {
                result = new Intent().putExtra("RESPONSE_CODE", OK)
                        .putExtra("INAPP_PURCHASE_DATA", p[1]).putExtra("INAPP_DATA_SIGNATURE", p[2]);
            }
        }
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type inapp is reported as supported here, whereas the Play
        // service also accepts subs and later API versions.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject item = mCatalogue.get(sku);
                if (item != null) {
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("price", item.getString("price"))
                            .put("price_amount_micros", item.getLong("price_amount_micros"))
                            .put("price_currency_code", item.getString("currency"))
                            .put("title", item.getString("title"))
                            .put("description", item.getString("description")).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad catalogue entry", e);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        // Here an unpaid sku is refused at once with USER_CANCELED. The Play service instead
        // returns a buy intent and leaves the choice to its own screen.
        if (!mPaid.remove(sku)) {
            return response(USER_CANCELED);
        }
        mOrders++;
        String token = UUID.randomUUID().toString();
        String json;
        try {
            json = new JSONObject().put("orderId", "GPA.0000-" + mOrders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            // The purchase is held as soon as the buy intent is made, before any screen is shown.
            // No already-owned check is made, so a second paid buy of a held sku adds another
            // purchase, where the Play service answers ITEM_ALREADY_OWNED.
            mPurchases.put(token, new String[]{sku, json, Base64.getEncoder().encodeToString(signer.sign())});
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not record purchase of " + sku, e);
        }

        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // The type and the continuationToken are ignored, and every held purchase is returned in a
        // single page.
        for (String[] p : mPurchases.values()) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mPurchases.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
