/*
 * Parses one purchase's JSON once, in the constructor, and keeps both the raw JSON string and its
 * signature as given. Input that is not JSON throws, but missing fields become empty strings
 * through optString. The token is package-private and is read only by the helper's consume call.
 */
package com.obbenex.library.inapppurchase.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON data and the signature of that data.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        // Parsing comes before any assignment, so invalid JSON leaves no half-built Purchase.
        JSONObject data = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = data.optString("orderId");
        this.sku = data.optString("productId");
        this.token = data.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return originalJson;
    }
}
