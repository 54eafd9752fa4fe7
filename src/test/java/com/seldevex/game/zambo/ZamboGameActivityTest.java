/*
 * Checks what the activity does in its lifecycle: at setup it fills the global context holder,
 * connects purchase results to the Unity log and binds billing; at destroy it unbinds; without a
 * billing service it shows an alert; and on focus it hides the navigation bar. Each test builds
 * its own activity under Robolectric and reads the results through shadows and Host.unityMessages.
 */
package com.seldevex.game.zambo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.view.View;

import com.obbenex.library.inapppurchase.NFInAppPurchaseManager;
import com.obbenex.library.utils.NFGlobalContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZamboGameActivityTest {
    @Test
    public void startSetsUpTheLibraryAndStopDisposesBilling() throws Exception {
        Host.installPlayStore();
        // Clearing the delegate first means a delegate left behind by an earlier test cannot
        // produce the message checked below.
        NFInAppPurchaseManager.setPurchaseDelegate(null);
        ActivityController<ZamboGameActivity> game = Robolectric.buildActivity(ZamboGameActivity.class).setup();
        Application application = RuntimeEnvironment.getApplication();

        assertSame(game.get(), NFGlobalContextHolder.getMainActivity());
        assertSame(application, NFGlobalContextHolder.getGlobalContext());
        NFInAppPurchaseManager.onPurchaseFinishedWithFailure(6, "");
        // A failure carries only its code: the temporary ID is reported as 0 and the product and
        // receipt fields are empty.
        assertEquals(List.of("InAppPurchaseManager.onFinishedAppStoreProcess(6,,0,,,,)"), Host.unityMessages());
        // The only bound connection is billing, which is why get(0) picks it.
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
        ServiceConnection billing = shadowOf(application).getBoundServiceConnections().get(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        game.pause().stop().destroy();
        // Destroying the activity unbinds exactly the connection that setup bound.
        assertEquals(List.of(billing), shadowOf(application).getUnboundServiceConnections());
    }

    @Test
    public void withoutBillingServiceTheSetupAlertShows() {
        // No Play Store is installed, so setup finds no billing service.
        Robolectric.buildActivity(ZamboGameActivity.class).setup();

        assertEquals("Failed to initialize Play Store billing service!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void everyFocusChangeHidesTheNavigationBar() {
        ActivityController<ZamboGameActivity> game = Robolectric.buildActivity(ZamboGameActivity.class).setup();
        View decorView = game.get().getWindow().getDecorView();
        // Starting from zero means any immersive flags seen afterwards were set by the focus
        // change.
        decorView.setSystemUiVisibility(0);

        game.windowFocusChanged(true);

        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking keeps only the three immersive flags, so any other bits that are set do not
        // affect the check.
        assertEquals(immersive, decorView.getSystemUiVisibility() & immersive);
    }
}
