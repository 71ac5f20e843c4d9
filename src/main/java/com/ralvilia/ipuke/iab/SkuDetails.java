package com.ralvilia.ipuke.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it: its SKU and its price, both as the text shown to the user
 * and as a number. The store gives the number in micros, so 1990000 is 1.99.
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;
    private long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public double getPriceValue() {
        return mPriceAmountMicros / 1000000.0;
    }
}
