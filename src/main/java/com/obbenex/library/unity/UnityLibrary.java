package com.obbenex.library.unity;

import com.obbenex.library.inapppurchase.NFInAppPurchaseManager;

public class UnityLibrary {
    /**
     * Sends the purchase results to Unity.
     */
    public static void init() {
        NFInAppPurchaseManager.setPurchaseDelegate(new InAppPurchaseUnityDelegate());
    }
}
