package com.garmelin.alnashamauae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part under Robolectric: what Android and the device would run for the app. */
final class Host {
    static final String ANDROID_ID = "a1b2c3d4e5f60789";
    private static final PausedExecutorService background = new PausedExecutorService();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches AlNashamaMain as the launcher does on a device with an ANDROID_ID, then runs what Android runs after it. */
    static ActivityController<AlNashamaMain> launch() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<AlNashamaMain> main = Robolectric.buildActivity(AlNashamaMain.class).create().start().resume();
        runPending();
        return main;
    }

    /** Sends an intent to the app's package as GCM does, then runs what follows. */
    static void sendFromGcm(Intent intent) {
        String pkg = app().getPackageName();
        app().sendBroadcast(intent.setPackage(pkg).addCategory(pkg));
        runPending();
    }

    /** Runs the waiting background tasks, broadcasts and started intent services. */
    static void runPending() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
