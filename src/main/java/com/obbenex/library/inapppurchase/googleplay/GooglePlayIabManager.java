/*
 * Drives a single Google Play in-app purchase through IabHelper as a chain of asynchronous
 * callbacks, using one process-wide instance. init() creates the helper and starts setup;
 * purchase() records the activity, transaction id and product, then queries the inventory. If the
 * product is already owned, it is consumed first and the purchase flow is launched afterwards. A
 * completed purchase is also consumed, and only a successful consume reports success to
 * NFInAppPurchaseManager. The state field records which callback is awaited, and
 * consumeFinishedListener branches on it because both consume paths share that listener.
 */
package com.obbenex.library.inapppurchase.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.obbenex.library.inapppurchase.NFAppStoreType;
import com.obbenex.library.inapppurchase.NFInAppPurchaseManager;
import com.obbenex.library.inapppurchase.googleplay.util.IabHelper;
import com.obbenex.library.inapppurchase.googleplay.util.IabResult;
import com.obbenex.library.inapppurchase.googleplay.util.Inventory;
import com.obbenex.library.inapppurchase.googleplay.util.Purchase;
import com.obbenex.library.utils.NFGlobalContextHolder;

public class GooglePlayIabManager {
    /**
     * The request code used when launching the Google Play purchase flow, like the request code for startActivityForResult().
     */
    public static final int ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB = 1100;

    private static GooglePlayIabManager instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static GooglePlayIabManager getInstance() {
        if (instance == null) {
            instance = new GooglePlayIabManager();
        }
        return instance;
    }

    private static final String LOG_TAG = GooglePlayIabManager.class.getSimpleName();

    /**
     * Tracks which asynchronous step is pending; it is set right after each async call and read by
     * consumeFinishedListener to tell its two callers apart.
     */
    private GooglePlayIabProcessState state = GooglePlayIabProcessState.INIT;

    // Member variables
    private Context context;
    private Handler handler;
    private Activity activity;
    /**
     * These three fields hold the purchase() arguments until the inventory and consume callbacks
     * need them, later, to launch the purchase flow.
     */
    private int temporaryTransactionId;
    private String productId;
    private IabHelper iabHelper;


    private GooglePlayIabManager() {

    }

    /**
     * init
     * Creates the billing helper and starts its setup.
     * @param context
     */
    public void init(Context context) {
        Log.i(LOG_TAG, "init()");
        // Only the application context is kept; it is passed to
        // NFInAppPurchaseManager.onPurchaseFinished when a consume succeeds.
        this.context = context.getApplicationContext();
        this.iabHelper = new IabHelper(context);
        // A Handler built with no looper argument binds to the calling thread's looper, so dialogs
        // from alert() run on the thread that called init().
        handler = new Handler();
        // start billing setup on google
        this.initIabHelper();
    }

    /**
     * destroy
     * Disposes the billing helper.
     */
    public void destroy() {
        Log.i(LOG_TAG, "destroy()");
        // The null check makes repeated destroy() calls harmless; purchase() and
        // handleActivityResult() dereference iabHelper, so they need init() to have run again.
        if (this.iabHelper != null) {
            this.iabHelper.dispose();
            this.iabHelper = null;
        }
    }

    private void initIabHelper() {
        // debug logging is disabled
        this.iabHelper.enableDebugLogging(false);

        Log.d(LOG_TAG, "Starting setup.");
        this.iabHelper.startSetup(this.setupAsyncListener);
        // setupAsyncListener moves this to READY on success or back to INIT on failure.
        this.state = GooglePlayIabProcessState.WAITING_SETUP_RESULT;
    }

    /**
     * purchase
     * please call this function when start purchasing process
     * @param activity
     * @param temporaryTransactionId
     * @param productId
     */
    public void purchase(Activity activity, int temporaryTransactionId, String productId)
    {
        // set private variable
        this.activity = activity;
        this.temporaryTransactionId = temporaryTransactionId;
        this.productId = productId;

        // query product on google play store
        this.iabHelper.queryInventoryAsync(this.queryInventoryAsyncListener);
        this.state = GooglePlayIabProcessState.WAITING_QUERYING_INVENTORY_RESULT;

    }

    /**
     * handleActivityResult
     * Please call this function on onActivityResult() function for Activity.
     * Purchase API can check the result value what is returned from another activities for google play purchase process.
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards all three values to the helper unchanged and returns its answer.
        return this.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Holds the latest message for the posted Runnable, which reads this field when it runs rather
     * than the argument passed to alert().
     */
    String alertMessage;

    private void alert(String message) {
        alertMessage = message;
        // The dialog is built and shown later on the handler's thread, not inside the caller.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder bld = new AlertDialog.Builder(NFGlobalContextHolder.getMainActivity());
                bld.setMessage(alertMessage);
                bld.setNeutralButton("OK", null);
                Log.d(LOG_TAG, "Showing alert dialog: " + alertMessage);
                bld.create().show();
            }
        });
    }

    IabHelper.OnIabSetupFinishedListener setupAsyncListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            Log.d(LOG_TAG, "onIabSetupFinished() Setup finished. result=" + result);
            // On failure a dialog is shown and the state returns to INIT; NFInAppPurchaseManager
            // is not notified here.
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                alert("Failed to initialize Play Store billing service!");
                state = GooglePlayIabProcessState.INIT;
            }
            else {
                state = GooglePlayIabProcessState.READY;
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener queryInventoryAsyncListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                alert("Failed to get product information from Play Store!\n" + result);
                // The failure is reported with the helper's response code and an empty message,
                // and the state returns to READY for the next purchase.
                NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
                state = GooglePlayIabProcessState.READY;
                return;
            }
            Log.d(LOG_TAG, "Query inventory was successful.");

            // Is the product already owned?
            Purchase ownedPurchase = inventory.getPurchase(productId);
            // A null purchase means the inventory holds no copy of productId.
            if (ownedPurchase == null) {
                // Not owned yet: start the purchase flow
                String extraDataForReceiptValidation = "" + temporaryTransactionId;
                iabHelper.launchPurchaseFlow(activity, productId, ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB, purchaseFinishedListener, extraDataForReceiptValidation);
                state = GooglePlayIabProcessState.WAITING_PURCHASE_RESULT;

            } else {
                // An owned copy is consumed first; consumeFinishedListener then sees
                // WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY and launches the purchase flow.
                iabHelper.consumeAsync(ownedPurchase, consumeFinishedListener);
                state = GooglePlayIabProcessState.WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY;
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "onIabPurchaseFinished() result=" + result + ", purchase=" + purchase);

            if (result.isFailure()) {

                // A user cancel is still reported as a failure but shows no dialog; every other
                // failure code shows one.
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                    alert("Failed by unknown reason!\n" + result);
                }
                NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
                return;
            }

            Log.d(LOG_TAG, "Purchase successful.");

            // consume the item
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
            // This state makes consumeFinishedListener report the outcome instead of launching
            // another flow.
            state = GooglePlayIabProcessState.WAITING_CONSUME_RESULT;

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result + ", state: " + state);

            // This branch launches the purchase flow whatever the consume result was.
            if (state == GooglePlayIabProcessState.WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY) {
                // Previously owned item was consumed: start the purchase flow
                String extraDataForReceiptValidation = "" + temporaryTransactionId;
                iabHelper.launchPurchaseFlow(activity, productId, ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB, purchaseFinishedListener, extraDataForReceiptValidation);
                state = GooglePlayIabProcessState.WAITING_PURCHASE_RESULT;

            }
            else if (state == GooglePlayIabProcessState.WAITING_CONSUME_RESULT) {

                if (result.isSuccess()) {

                    Log.d(LOG_TAG, "Consumption successful. Provisioning.");

                    // Success passes the consume response code, an empty message, the Google Play
                    // store type value, and the purchase's SKU, order id, original JSON and
                    // signature.
                    NFInAppPurchaseManager.onPurchaseFinished(context, result.getResponse(), "", NFAppStoreType.GOOGLE_PLAY.getValue(),
                            purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                }
                else {
                    alert("Failed during billing process!\n" + result);
                    NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
                }

                // Both outcomes end the flow in READY; a consume callback arriving in any other
                // state does nothing.
                state = GooglePlayIabProcessState.READY;
                Log.d(LOG_TAG, "End consumption flow.");
            }
        }
    };

}
