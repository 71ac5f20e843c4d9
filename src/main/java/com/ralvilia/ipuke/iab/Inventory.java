package com.ralvilia.ipuke.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the details of the SKUs asked about and the purchases the user
 * owns.
 */
public class Inventory {

    private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Null when the store has no product with that SKU.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }
}
