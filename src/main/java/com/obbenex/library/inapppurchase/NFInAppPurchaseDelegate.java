package com.obbenex.library.inapppurchase;

import android.content.Context;

/**
 * Receives the result of every purchase from NFInAppPurchaseManager.
 */
public interface NFInAppPurchaseDelegate {
	void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, int temporaryTransactionId, String productId, String transactionId, String receiptData, String signature);
}
