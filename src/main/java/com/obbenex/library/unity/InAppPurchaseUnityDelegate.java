/*
 * Forwards a finished purchase to Unity by joining its fields into one comma-separated string,
 * sent to the InAppPurchaseManager object's onFinishedAppStoreProcess method.
 */
package com.obbenex.library.unity;

import android.content.Context;
import android.util.Log;

import com.obbenex.library.inapppurchase.NFInAppPurchaseDelegate;
import com.unity3d.player.UnityPlayer;

public class InAppPurchaseUnityDelegate implements NFInAppPurchaseDelegate {

    private static final String LOG_TAG = InAppPurchaseUnityDelegate.class.getSimpleName();

    @Override
    public void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, int temporaryTransactionId, String productId, String transactionId, String receiptData, String signature) 
	{
		Log.i("ANDROID-UNITY", "notifyPurchaseFinished");
		
        // Field order is errorCode, extra message, temporary id, productId, transactionId,
        // receiptData, signature; for example, 0, "", 7, "gem" begin "0,,7,gem,". Null strings
        // concatenate as "null".
        String sendData = "" + errorCode;
        sendData += ",";
        sendData += extraMessageFromAppStore;
        sendData += ",";
        sendData += temporaryTransactionId;
        sendData += ",";
        sendData += productId;
        sendData += ",";
        // With a null context the transactionId slot stays empty between two commas, so the string
        // still has seven fields.
        if (context != null) {
            sendData += transactionId;
        }
        sendData += ",";
        sendData += receiptData;
        sendData += ",";
        sendData += signature;

		Log.i(LOG_TAG, "onPurchaseFinished sendData : " + sendData);
        UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onFinishedAppStoreProcess", sendData);
    }
}
