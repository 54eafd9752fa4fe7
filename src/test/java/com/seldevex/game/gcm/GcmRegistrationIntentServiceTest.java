/*
 * Checks the push registration service's static state as the game would see it: Start queues the
 * service and returns whether it did, Host.runStartedService executes it, and GetToken and
 * HasError then report the outcome. The Play Store is installed for every test so that the
 * activity's billing setup succeeds; Play services are installed only where registration should
 * work.
 */
package com.seldevex.game.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.seldevex.game.zambo.Host;
import com.seldevex.game.zambo.ZamboGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationIntentServiceTest {
    private Activity game;

    @Before
    public void startGame() throws Exception {
        Host.installPlayStore();
        game = Robolectric.buildActivity(ZamboGameActivity.class).setup().get();
    }

    @Test
    public void registrationGetsATokenAndUnregistrationDeletesIt() {
        Host.installPlayServices();

        assertTrue(GcmRegistrationIntentService.Start(game, "1234567890", true));
        // Start only queues the service; the token and error change only after it runs here.
        Host.runStartedService(game);
        assertNotNull(GcmRegistrationIntentService.GetToken());
        assertNull(GcmRegistrationIntentService.HasError());

        assertTrue(GcmRegistrationIntentService.Start(game, "1234567890", false));
        Host.runStartedService(game);
        // Unregistering clears the token without setting an error.
        assertNull(GcmRegistrationIntentService.GetToken());
        assertNull(GcmRegistrationIntentService.HasError());
    }

    @Test
    public void registrationWithoutSenderIdFailsUntilTheNextStart() {
        Host.installPlayServices();

        assertTrue(GcmRegistrationIntentService.Start(game, "", true));
        Host.runStartedService(game);
        assertNotNull(GcmRegistrationIntentService.HasError());

        assertTrue(GcmRegistrationIntentService.Start(game, "1234567890", true));
        // The error is cleared by Start itself, before the service runs.
        assertNull(GcmRegistrationIntentService.HasError());
    }

    @Test
    public void withoutPlayServicesNothingStartsAndTheDialogShows() {
        assertFalse(GcmRegistrationIntentService.Start(game, "1234567890", true));

        ComponentName registration = new ComponentName(game, GcmRegistrationIntentService.class);
        // The bound billing service also appears among the started services, so only intents for
        // the registration component are checked.
        assertTrue(shadowOf(game).getAllStartedServices().stream().noneMatch(intent -> registration.equals(intent.getComponent())));
        assertEquals("This app needs Google Play services, which are missing on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
