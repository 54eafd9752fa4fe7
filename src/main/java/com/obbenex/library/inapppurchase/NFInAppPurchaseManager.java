/*
 * Sends purchase requests to an app store and routes the results back. A request first saves its
 * temporary transaction ID in shared preferences. When the store reports back through
 * onPurchaseFinished, a success is stored in NFInAppPurchaseTransactionHolder under that saved ID.
 * Every result then goes to the registered delegate, or to native code when there is none. Only
 * one temporary ID is kept at a time, so each new request replaces the previous one.
 */
package com.obbenex.library.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbenex.library.inapppurchase.googleplay.GooglePlayIabManager;
import com.obbenex.library.inapppurchase.googleplay.util.Base64;
import com.obbenex.library.utils.NFGlobalContextHolder;

/*************************************************************************************
 * 인앱결제 관련 매니저
 *************************************************************************************/
public class NFInAppPurchaseManager {
	/**
	 * Plain record of one successful purchase; the manager and the holder in this package fill its
	 * fields directly.
	 */
	static class Transaction {
		int temporaryTransactionId;
		int appStoreTypeId;
		String productId;
		String transactionId;
		String receiptData;
		String signature;

		int getTemporaryTransactionId() {
			return temporaryTransactionId;
		}

		int getAppStoreTypeId() {
			return appStoreTypeId;
		}

		String getProductId() {
			return productId;
		}

		String getTransactionId() {
			return transactionId;
		}

		String getReceiptData() {
			return receiptData;
		}

		String getSignature() {
			return signature;
		}
	}

	private static final String TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME = "TEMPORARY_TRANSACTION_ID";
	private static final String LOG_TAG = NFInAppPurchaseManager.class.getSimpleName();
	/**
	 * When set, this receives every result instead of the native callback; null sends results to
	 * native code.
	 */
	private static NFInAppPurchaseDelegate appPurchaseDelegate = null;

	public static void setPurchaseDelegate(NFInAppPurchaseDelegate appPurchaseDelegate) {
		NFInAppPurchaseManager.appPurchaseDelegate = appPurchaseDelegate;
	}

	/**
	 * Returns true only for GOOGLE_PLAY, once the purchase call has been issued. Every other type,
	 * including NONE for an unknown code, is logged and returns false. The ID is saved before the
	 * switch, so it is replaced even when the request is rejected.
	 */
	static boolean requestPurchasementToAppStore(int temporaryTransactionId, int appStoreTypeId, String productId) {
		NFAppStoreType appStoreType = NFAppStoreType.getStoreType(appStoreTypeId);

		Log.i(LOG_TAG, "requestPurchasementToAppStore() temporaryTransactionId=" + temporaryTransactionId + ", appStoreType=" + appStoreType + ", productId=" + productId);

		// Store the temporary transaction ID until the purchase response comes
		storeTemporaryTransactionId(temporaryTransactionId);

		// Request an IAP product purchasement
		boolean requestSucceeded = false;

		switch (appStoreType) {
		case GOOGLE_PLAY:
			// Make a purchase request to google play market
			Log.d(LOG_TAG, "GooglePlay payment");
			GooglePlayIabManager.getInstance().purchase(NFGlobalContextHolder.getMainActivity(), temporaryTransactionId, productId);
			Log.d(LOG_TAG, "GooglePlay payment succeeded");
			requestSucceeded = true;
			break;

		default:
			Log.e(LOG_TAG, "requestPurchasementToAppStore() App store type must not be " + appStoreType + "!");
			break;
		}

		return requestSucceeded;
	}

	public static void onPurchaseFinishedWithFailure(int errorCode, String extraMessageFromAppStore) {
		// Passes a null context and empty strings so failures take the same notification path;
		// with a null context the delegate receives temporary ID 0.
		onPurchaseFinished(null, errorCode, extraMessageFromAppStore, 0, "", "", "", "");
	}

	/**
	 * 구매 프로세스가 마무리됐을 때 호출된다.
	 * 
	 * @param productId
	 *            - [app store] product ID
	 * @param transactionId
	 *            - [app store] transaction ID
	 * @param receiptData
	 *            - receipt data, Base64 encoded here
	 * @param signature
	 *            - signature, Base64 encoded here
	 */
	public static void onPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, int appStoreTypeId, String productId, String transactionId, String receiptData, String signature) {
		Log.i(LOG_TAG, "onPurchaseFinished() errorCode=" + errorCode + ", extraMessageFromAppStore=" + extraMessageFromAppStore + ", productId=" + productId);

		// Both values are Base64-encoded from their default-charset bytes before being stored or
		// reported, so every receiver sees the encoded form; an empty string stays empty.
		receiptData = Base64.encode(receiptData.getBytes());
		signature = Base64.encode(signature.getBytes());

		// Store a successful transaction to the transaction holder
		if (errorCode == 0) {
			// Creates a transaction object
			Log.d(LOG_TAG, "onPurchaseFinished() " + "temporaryTransactionId=" + getTemporaryTransactionId(context) + ", appStoreTypeId=" + appStoreTypeId + ", transactionId=" + transactionId + ", receiptData="
					+ receiptData + ", signature=" + signature);
			Transaction transaction = new Transaction();
			// Reads back the ID saved by requestPurchasementToAppStore, so the stored transaction
			// is keyed by the request that started it; it is 0 if none was saved.
			transaction.temporaryTransactionId = getTemporaryTransactionId(context);
			transaction.appStoreTypeId = appStoreTypeId;
			transaction.productId = productId;
			transaction.transactionId = transactionId;
			transaction.receiptData = receiptData;
			transaction.signature = signature;

			// Insert the newly created transaction to our transaction holder
			NFInAppPurchaseTransactionHolder.insertTransaction(context, transaction);
		}

		// Notify the finished purchasement to the delegate
		if (appPurchaseDelegate != null) {
			// Stays 0 when the context is null, as on the failure path.
			int temporaryTransactionId = 0;

			if (context != null) {
				temporaryTransactionId = getTemporaryTransactionId(context);
			}

			appPurchaseDelegate.notifyPurchaseFinished(context, errorCode, extraMessageFromAppStore, temporaryTransactionId, productId, transactionId, receiptData, signature);
		} else {
			// Without a delegate, native code is told instead, and the temporary ID is not passed
			// along.
			notifyPurchaseFinished(context, errorCode, extraMessageFromAppStore, productId, transactionId, receiptData, signature);
		}
	}

	private static void storeTemporaryTransactionId(int temporaryTransactionId) {
		// Uses the global context rather than a caller's; getTemporaryTransactionId reads the same
		// file and key.
		SharedPreferences temporaryTransactionIdHolder = NFGlobalContextHolder.getGlobalContext().getSharedPreferences(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the ID is saved before the store request starts.
		temporaryTransactionIdHolder.edit().putInt(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, temporaryTransactionId).commit();
	}

	private static int getTemporaryTransactionId(Context context) {
		SharedPreferences temporaryTransactionIdHolder = context.getSharedPreferences(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when no ID has been stored.
		return temporaryTransactionIdHolder.getInt(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, 0);
	}

	private static void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, String productId, String transactionId, String receiptData, String signature) {
		nativeOnPurchaseFinished(errorCode, extraMessageFromAppStore, productId, transactionId, receiptData, signature);
	}

	private static native void nativeOnPurchaseFinished(int errorCode, String extraMessageFromAppStore, String productId, String transactionId, String receiptData, String signature);
}
