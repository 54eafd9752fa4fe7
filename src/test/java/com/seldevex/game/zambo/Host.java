package com.seldevex.game.zambo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.InMemoryPlayStore;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.seldevex.game.gcm.GcmRegistrationIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's part of a run under Robolectric: the Play Store with its billing service and its
 * checkout screen, the Google Play services package, the started service, and what Unity received.
 */
public final class Host {
    public static InMemoryPlayStore installPlayStore() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        InMemoryPlayStore playStore = new InMemoryPlayStore(application);
        ComponentName billingService = new ComponentName(InMemoryPlayStore.PACKAGE, InMemoryPlayStore.class.getName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(billingService);
        packageManager.addIntentFilterForService(billingService, new IntentFilter(InMemoryPlayStore.BIND_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindService(billingService, playStore);
        return playStore;
    }

    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /**
     * The buyer goes through the checkout that the activity launched, and its result comes back
     * to the activity.
     */
    public static void checkout(Activity activity, InMemoryPlayStore playStore) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult result = playStore.checkout();
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the registration service that the activity started, as Android would.
     */
    public static void runStartedService(Activity activity) {
        // Robolectric lists the bound billing service among the started ones: skip to the registration.
        ComponentName registration = new ComponentName(activity, GcmRegistrationIntentService.class);
        Intent intent = shadowOf(activity).getNextStartedService();
        while (!registration.equals(intent.getComponent())) {
            intent = shadowOf(activity).getNextStartedService();
        }
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, intent).create().handleIntent().destroy();
    }

    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
