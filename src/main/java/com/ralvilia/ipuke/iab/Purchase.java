/*
 * Parses one purchase record from the store's JSON, keeping the raw text and its signature
 * alongside the fields read from it; IabHelper builds these from owned purchases and from a
 * finished purchase flow.
 */
package com.ralvilia.ipuke.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it. The original JSON is kept as it came, because the signature
 * covers exactly that text.
 */
public class Purchase {

    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String json, String signature) throws JSONException {
        // Kept verbatim before parsing, so the signature can be checked against exactly these
        // characters.
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        // The opt readers give an empty string or 0 for a missing key; only text that is not a
        // JSON object makes the constructor throw.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is what IabHelper.consumeAsync sends to consume this purchase.
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Changes only the parsed SKU; the original JSON still holds the store's productId.
     */
    public void setSku(String sku) {
        mSku = sku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
