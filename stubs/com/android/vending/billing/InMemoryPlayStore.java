/*
 * Stand-in for the Play Store app: its in-app billing service, in memory, and its checkout screen
 * (checkout()). A run registers it as the service that the billing intent binds. It answers
 * unpaid: the checkout ends cancelled unless setBuyerPays(true) was called. A paid checkout owns
 * the product until the purchase is consumed, and signs the purchase data with a key of its own.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InMemoryPlayStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private String[] pendingCheckout;
    private boolean buyerPays = false;
    private int orderCount = 0;

    public InMemoryPlayStore(Context context) throws GeneralSecurityException {
        this.context = context;
        this.keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void setBuyerPays(boolean buyerPays) {
        this.buyerPays = buyerPays;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is accepted here, so "subs" gives RESULT_BILLING_UNAVAILABLE, whereas the
        // Play Store answers RESULT_OK for subscriptions where the device supports them.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("packageName").equals(packageName) && purchase.optString("productId").equals(sku)) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        pendingCheckout = new String[] {packageName, sku, developerPayload};
        Intent checkoutScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkoutScreen, PendingIntent.FLAG_IMMUTABLE));
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        return bundle;
    }

    /**
     * The checkout screen of the last buy intent: the result that it hands back to the app's activity.
     */
    public Instrumentation.ActivityResult checkout() throws JSONException {
        String[] checkout = pendingCheckout;
        pendingCheckout = null;
        Intent data = new Intent();
        if (!buyerPays) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.0000-" + (++orderCount))
                .put("packageName", checkout[0])
                .put("productId", checkout[1])
                .put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", checkout[2])
                .put("purchaseToken", UUID.randomUUID().toString());
        owned.put(purchase.getString("purchaseToken"), purchase);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored: every owned purchase of the package comes
        // back in one page with no INAPP_CONTINUATION_TOKEN, while the Play Store lists in-app
        // items and subscriptions apart and pages long lists with that token.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchaseData = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("packageName").equals(packageName)) {
                skus.add(purchase.optString("productId"));
                purchaseData.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
