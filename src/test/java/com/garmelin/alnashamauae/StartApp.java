/*
 * Walks through one session in order. The launch loads the start page and registers with GCM and
 * the shop server. The intro is opened from the intent the main activity started and is closed by
 * firing its completion listener. A second launch is checked to post nothing, and then a push
 * message is sent and read back as a notification. The server is stopped in finally, so its ports
 * close even when a step throws.
 */
package com.garmelin.alnashamauae;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.garmelin.plugins.Intro;
import com.google.android.gcm.GCMRegistrar;

import shop.ShopServer;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=StartApp [-Dmessage=TEXT]`.
 * Does the host's part and prints what a user would see. It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShopServer server = new ShopServer();
        try {
            AlNashamaMain main = Host.launch().get();
            WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Web view address: " + shadowOf(webView).getLastLoadedUrl());
            InputStream page = main.getAssets().open("www/index.html");
            System.out.println("Page from the app's assets: " + page.readAllBytes().length + " bytes");

            // This takes the first activity the main activity started, which the tests expect to
            // be Intro.
            Intro intro = Robolectric.buildActivity(Intro.class, shadowOf(main).getNextStartedActivity()).setup().get();
            VideoView video = intro.findViewById(R.id.intro);
            System.out.println("Intro opened, playing " + shadowOf(video).getVideoURIString());
            // Robolectric plays no media, so calling the listener stands for the clip reaching its
            // end.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            System.out.println("Intro clip ended, intro closed: " + intro.isFinishing());

            System.out.println("GCM registration id: " + GCMRegistrar.getRegistrationId(main));
            System.out.println("Shop server received: " + server.registrations.get(Host.ANDROID_ID));
            System.out.println("Registered on the shop server: " + GCMRegistrar.isRegisteredOnServer(main));

            // After clearing, the size printed next counts only the posts of the second launch,
            // which should be 0 because the device is already registered.
            server.registrations.clear();
            Host.launch();
            System.out.println("Second start, posts to the shop server: " + server.registrations.size());

            // Passing -Dmessage replaces the default text of the pushed message.
            String message = System.getProperty("message", "Welcome to Sample Shop");
            Host.sendFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // GCMIntentService posts every message under id 0, so the first entry is the
            // notification for the message just sent.
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " (opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
            printAppMessages();
        } finally {
            server.stop();
        }
    }

    /** Prints what the app handed on with CommonUtilities.displayMessage. */
    private static void printAppMessages() {
        // getBroadcastIntents also holds the GCM intents that Host and GCMRegistrar sent, so only
        // DISPLAY_MESSAGE_ACTION entries are printed, in the order they were sent.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(intent.getAction())) {
                System.out.println("App message: " + intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
        }
    }
}
