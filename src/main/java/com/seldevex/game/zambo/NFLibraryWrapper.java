/*
 * Connects the game activity to library services. Init stores the activity globally and
 * initialises Unity support and Google Play billing. Dispose tears billing down, and
 * OnActivityResult forwards only Google Play billing results. Init must run before any purchase,
 * since purchase requests use the stored main activity.
 */
package com.seldevex.game.zambo;

import android.app.Activity;
import android.content.Intent;

import com.obbenex.library.inapppurchase.googleplay.GooglePlayIabManager;
import com.obbenex.library.unity.UnityLibrary;
import com.obbenex.library.utils.NFGlobalContextHolder;

public class NFLibraryWrapper
{
    public static void Init(Activity activity)
    {
        // On Library initialization
        NFGlobalContextHolder.setMainActivity(activity);

        // For UnityLibrary
        UnityLibrary.init();
        
        // For GooglePlay InApp purchase
        GooglePlayIabManager.getInstance().init(activity);
    }

    public static void Dispose()
    {
        GooglePlayIabManager.getInstance().destroy();
    }

    public static void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On GooglePlay payment result
        if(requestCode == GooglePlayIabManager.ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB)
        {
            GooglePlayIabManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
