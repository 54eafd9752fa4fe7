package com.obbenex.library.inapppurchase.googleplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products that the user owns, by product ID.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
