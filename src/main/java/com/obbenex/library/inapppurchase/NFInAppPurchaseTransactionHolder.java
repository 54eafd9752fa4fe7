/*
 * Keeps successful purchases in a private shared preferences file until they are removed. Each
 * transaction is stored as five keys, one per field, each named by a prefix plus the temporary ID;
 * ID 7 gives PRODUCT_ID_7 and SIGNATURE_7. insertTransaction writes these keys and
 * removeTransaction deletes them. getTransactionList rebuilds Transaction objects by scanning for
 * app store type keys, and clearTransactionList empties the whole file.
 */
package com.obbenex.library.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbenex.library.inapppurchase.NFInAppPurchaseManager.Transaction;
import com.obbenex.library.utils.NFGlobalContextHolder;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 인앱결제 성공시에 결제정보를 저장하는 홀더
 */
public class NFInAppPurchaseTransactionHolder {
	private static final String TRANSACTION_HOLDER_PREFERENCE_NAME = "IN_APP_PURCHASE_TRANSACTION_HOLDER";
	/**
	 * Uses the manager's class name, so this holder's log messages share the manager's tag.
	 */
	private static final String LOG_TAG = NFInAppPurchaseManager.class.getSimpleName();

    private static final String APPSTORE_TYPE_ID_PREFIX = "APPSTORE_TYPE_ID_";
    private static final String PRODUCT_ID_PREFIX = "PRODUCT_ID_";
	private static final String TRANSACTION_ID_PREFIX = "TRANSACTION_ID_";
	private static final String RECEIPT_DATA_PREFIX = "RECEIPT_DATA_";
	private static final String SIGNATURE_PREFIX = "SIGNATURE_";

	private static SharedPreferences getSharedPreferences() {
		return getSharedPreferences(NFGlobalContextHolder.getGlobalContext());
	}

	/**
	 * A null context falls back to the global context, so callers such as removeTransaction need
	 * not pass one.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		if(context == null)
		{
			context = NFGlobalContextHolder.getGlobalContext();
			
			if(context == null)
				Log.e(LOG_TAG, "getSharedPreferences() The given context is null!");
		}
		
		return context.getSharedPreferences(TRANSACTION_HOLDER_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Private constructor, since every member is static.
	 */
	private NFInAppPurchaseTransactionHolder(){
	}
	
	/**
	 * 새로운 인앱트랜잭션을 등록
	 * @param transaction - 구매성공한 상품정보
	 */
	static void insertTransaction(Context context, Transaction transaction) {
		// Trace
		Log.i(LOG_TAG, "insertTransaction() Temporary transaction ID=" + transaction.temporaryTransactionId + ", appStoreTypeId=" + transaction.appStoreTypeId + ", productId=" + transaction.productId);

		// Check if there is some existing transaction of the same ID
		SharedPreferences transactionHolder = getSharedPreferences(context);
		// The product ID key serves as the existence check for a whole transaction.
		String productID = transactionHolder.getString(PRODUCT_ID_PREFIX + transaction.temporaryTransactionId, null);
		
		// An existing entry is only logged; the writes below replace all five of its fields.
		if (productID != null) {
			// ERROR CODE
			Log.e(LOG_TAG, "insertTransaction() Same ID already exists. Overwrite it! ID=" + transaction.temporaryTransactionId);
		}

		// Create the transaction with the given inputs

		SharedPreferences.Editor editor = transactionHolder.edit();
		editor.putInt(APPSTORE_TYPE_ID_PREFIX + transaction.temporaryTransactionId, transaction.appStoreTypeId);
		editor.putString(PRODUCT_ID_PREFIX + transaction.temporaryTransactionId, transaction.productId);
		editor.putString(TRANSACTION_ID_PREFIX + transaction.temporaryTransactionId, transaction.transactionId);
		editor.putString(RECEIPT_DATA_PREFIX + transaction.temporaryTransactionId, transaction.receiptData);
		editor.putString(SIGNATURE_PREFIX + transaction.temporaryTransactionId, transaction.signature);
		// All five keys go through one editor commit, so they are written together.
		editor.commit();
		
		Log.i(LOG_TAG, "insertTransaction() Successfully inserted.");
	}

	/**
	 * 인앱상품구매정보를 holder 에서 삭제.
	 * @param temporaryTransactionId - 삭제할 임시 트랜잭션 ID
	 */
	static void removeTransaction(int temporaryTransactionId) {
		// Trace
		Log.i(LOG_TAG, "removeTransaction() Temporary transaction ID=" + temporaryTransactionId);

		// Do the removing
		SharedPreferences transactionHolder = getSharedPreferences();
		// Same existence check as insertTransaction; a missing ID is only logged and nothing is
		// removed.
		String productID = transactionHolder.getString(PRODUCT_ID_PREFIX + temporaryTransactionId, null);

		if (productID == null) {
			// ERROR CODE
			Log.e(LOG_TAG, "removeTransaction() Couldn't find a transaction of ID '" + temporaryTransactionId + "'!");
		}
		else {
			SharedPreferences.Editor editor = transactionHolder.edit();
			editor.remove(APPSTORE_TYPE_ID_PREFIX + temporaryTransactionId);
			editor.remove(PRODUCT_ID_PREFIX + temporaryTransactionId);
			editor.remove(TRANSACTION_ID_PREFIX + temporaryTransactionId);
			editor.remove(RECEIPT_DATA_PREFIX + temporaryTransactionId);
			editor.remove(SIGNATURE_PREFIX + temporaryTransactionId);
			editor.commit();
			
			Log.i(LOG_TAG, "removeTransaction() A transaction(id=" + temporaryTransactionId + ") is removed!");
		}
	}

	/**
	 * 결제정보 저장소를 정리한다.
	 */
	static void clearTransactionList() {
		// Trace
		Log.i(LOG_TAG, "clearTransactionList()");

		// Clear
		SharedPreferences transactionHolder = getSharedPreferences();
		// Removes every key in this file, dropping all held transactions at once.
		transactionHolder.edit().clear().commit();
	}

	/**
	 * 전체 결제정보를 얻는다.
	 * 
	 * @return 전체 트랜잭션 정보들
	 */
	static Transaction[] getTransactionList() {
		SharedPreferences transactionHolder = getSharedPreferences();
		Vector<Transaction> transactionList = new Vector<Transaction>();

		// Scan all keys first
		try {
			// getAll returns every key, so each transaction appears as five entries; only the app
			// store type prefix is used to pick out one entry per transaction.
			Map<String, ?> allPreferences = transactionHolder.getAll();
			Set<String> allKeys = allPreferences.keySet();
			
			for (String key : allKeys) {
				// Each transaction has exactly one app store type ID key
				if (key.startsWith(APPSTORE_TYPE_ID_PREFIX)) {
					// Stripping the prefix recovers the ID, so APPSTORE_TYPE_ID_7 gives "7".
					String temporaryTransactionIdString = key.substring(APPSTORE_TYPE_ID_PREFIX.length());
					int temporaryTransactionId = Integer.parseInt(temporaryTransactionIdString);
					Transaction transaction = new Transaction();
					transaction.temporaryTransactionId = temporaryTransactionId;
					// Missing fields read back as 0 or empty strings rather than null.
					transaction.appStoreTypeId = transactionHolder.getInt(key, 0);
					transaction.productId = transactionHolder.getString(PRODUCT_ID_PREFIX + temporaryTransactionId, "");
					transaction.transactionId = transactionHolder.getString(TRANSACTION_ID_PREFIX + temporaryTransactionId, "");
					transaction.receiptData = transactionHolder.getString(RECEIPT_DATA_PREFIX + temporaryTransactionId, "");
					transaction.signature = transactionHolder.getString(SIGNATURE_PREFIX + temporaryTransactionId, "");

					// Add the created transaction object to our result list
					transactionList.add(transaction);
				}
			}
		} catch (Exception e) {
			// Any failure, such as an ID that does not parse, is logged and ends the scan;
			// transactions collected before it are still returned.
			Log.e(LOG_TAG, "", e);
		}
		
		// Trace
		Log.i(LOG_TAG, "getTransactionList() Number of the holding transactions=" + transactionList.size());

		// Convert the list to the array
		Transaction[] result = new Transaction[transactionList.size()];
		// The order follows the map's key iteration, which is not guaranteed to be sorted by ID.
		transactionList.toArray(result);

		return result;
	}
}
