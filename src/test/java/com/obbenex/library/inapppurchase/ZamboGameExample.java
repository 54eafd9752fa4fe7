package com.obbenex.library.inapppurchase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InMemoryPlayStore;
import com.seldevex.game.gcm.GcmRegistrationIntentService;
import com.seldevex.game.zambo.Host;
import com.seldevex.game.zambo.ZamboGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on a device with the Play Store and Google Play services, and makes the calls
 * that the game's scripts make through JNI (it lives in this package because JNI ignores access).
 * Run it with: mvn -B test -Dtest=ZamboGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZamboGameExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        InMemoryPlayStore playStore = Host.installPlayStore();
        Host.installPlayServices();

        ActivityController<ZamboGameActivity> game = Robolectric.buildActivity(ZamboGameActivity.class).setup();
        game.windowFocusChanged(true);

        // A purchase on Google Play; the buyer leaves the checkout without paying
        NFInAppPurchaseManager.requestPurchasementToAppStore(1, NFAppStoreType.GOOGLE_PLAY.getValue(), "gem_pack");
        shadowOf(Looper.getMainLooper()).idle();
        Host.checkout(game.get(), playStore);
        System.out.println("Held purchases: " + NFInAppPurchaseTransactionHolder.getTransactionList().length);

        // Registration for push messages
        GcmRegistrationIntentService.Start(game.get(), "123456789012", true);
        Host.runStartedService(game.get());
        System.out.println("Push token: " + GcmRegistrationIntentService.GetToken() + ", error: " + GcmRegistrationIntentService.HasError());

        game.pause().stop().destroy();
        System.out.println("Unity received: " + Host.unityMessages());
    }
}
