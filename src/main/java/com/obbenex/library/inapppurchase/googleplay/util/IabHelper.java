/*
 * Wraps the Play Store's in-app billing service for one app. startSetup binds the service and
 * reports, through its listener, whether in-app products are supported; the other calls use the
 * service object stored on connection, so they need setup to have finished. queryInventoryAsync
 * and consumeAsync post work to a main-thread handler that calls the service and answers the
 * listener there. A purchase is split over two calls: launchPurchaseFlow records one pending
 * request code and listener, and handleActivityResult matches the activity result against them and
 * clears them. dispose unbinds and drops the service and any pending listener.
 */
package com.obbenex.library.inapppurchase.googleplay.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds it, checks that in-app
 * products are supported, lists the owned products, launches the checkout and consumes what was
 * bought. The async calls answer their listeners on the main thread.
 */
public class IabHelper {
    // Responses of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own responses
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String LOG_TAG = IabHelper.class.getSimpleName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Every async answer goes through this main-looper handler, so listeners run on the main
     * thread after the calling method has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * The pending purchase holds one slot only: a second launch before the first result overwrites
     * both fields, and the first result then counts as unmatched unless the request codes are
     * equal.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // The application context outlives any activity, and bindService and unbindService must
        // use the same context for the connection to match.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(LOG_TAG, message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package limits the bind to the Play Store, not to any app that declares the
        // same action.
        serviceIntent.setPackage("com.android.vending");

        // With no resolvable service the helper never binds, so serviceConnection stays null and
        // dispose has nothing to unbind.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // Posted rather than called directly, so this listener runs after startSetup returns,
            // just as it does on the bound path.
            handler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                }
            });
            return;
        }

        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // A non-zero response is passed on unchanged as the result's code, so the
                    // listener sees the service's own reason.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The service is cleared until the system reconnects, at which point
                // onServiceConnected stores a new one and calls the setup listener again.
                service = null;
            }
        };
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        if (serviceConnection != null) {
            // Nulling the connection after unbinding makes a second dispose call skip the unbind.
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        // Dropping the listener makes a purchase result that arrives after dispose return false
        // from handleActivityResult.
        purchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                // The result starts as success and is replaced by the first error; purchases from
                // pages read before a failing page stay in the inventory passed to the listener.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    String continuationToken = null;
                    // Each call returns one page of owned products plus a continuation token,
                    // which is passed into the next call; for example, a first page with token "t"
                    // and a second with none gives two calls, and the loop ends on the null token.
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                        int response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory.");
                            break;
                        }
                        ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                        // The two lists are paired by index: the i-th signature belongs to the
                        // i-th purchase data string.
                        for (int i = 0; i < purchaseData.size(); i++) {
                            // The inventory is keyed by product ID, so a later entry for the same
                            // product replaces an earlier one.
                            inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
                        }
                        continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (continuationToken != null);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // Data that is not valid JSON throws from the Purchase constructor and ends
                    // the whole query, not only that entry.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Starts the checkout for a product. Its result comes back to the activity's
     * onActivityResult(), which hands it to handleActivityResult().
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching the purchase flow for " + sku);
        try {
            // extraData goes to the service as the developer payload, which comes back inside the
            // purchase JSON.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // The request code and listener are stored only after an OK buy intent, so a refused
            // product leaves any earlier pending state untouched.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The fill-in intent adds nothing, and the three zeros are the flag mask, flag values
            // and extra flags, so the store's intent is sent unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored when sending failed, so it is cleared here; in the
            // RemoteException branch getBuyIntent throws before anything is stored, so nothing
            // needs clearing there.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the checkout's result. Returns false when the result is not for the launched purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or for a purchase that has already been answered or
        // disposed, return false so the caller can handle them elsewhere.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The slot is cleared before the listener runs, so each result is delivered once and a
        // listener that launches a new purchase keeps its new slot.
        purchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item."), null);
        } else {
            try {
                Purchase purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token read from the purchase JSON identifies what is consumed;
                    // an empty token is still sent and the service's response decides the result.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }
}
