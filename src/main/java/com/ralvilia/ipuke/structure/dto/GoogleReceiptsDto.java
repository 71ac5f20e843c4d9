/*
 * Copies a billing Purchase's order, package, product, time, state, payload, token, signature and
 * original JSON into one receipt object. Its fields are private and have no accessors.
 */
package com.ralvilia.ipuke.structure.dto;

import com.ralvilia.ipuke.iab.Purchase;

public class GoogleReceiptsDto {

    public static GoogleReceiptsDto fromPurchaseInfo(Purchase info) {
        GoogleReceiptsDto result = new GoogleReceiptsDto();

        result.orderId = info.getOrderId();
        result.packageName = info.getPackageName();
        // The purchase's sku is stored under the name productId.
        result.productId = info.getSku();
        result.purchaseTime = info.getPurchaseTime();
        result.purchaseState = info.getPurchaseState();
        result.developerPayload = info.getDeveloperPayload();
        result.purchaseToken = info.getToken();
        result.signature = info.getSignature();
        // signedData keeps the original JSON string, so it travels together with its signature.
        result.signedData = info.getOriginalJson();

        return result;
    }

    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    private String signature;
    private String signedData;
}
