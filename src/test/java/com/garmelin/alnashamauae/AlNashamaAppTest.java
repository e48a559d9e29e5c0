/*
 * Robolectric tests that drive the app through Host, the way Android and GCM would, against a
 * ShopServer created before each test and stopped after it. They check the start page in the
 * WebView, the intro shown only once, a first start that registers and posts once, a failed post
 * retried on the next start, a pushed message shown as a notification, and errors that leave the
 * device unregistered. lastDisplayedMessage reads the text of the latest displayMessage broadcast.
 */
package com.garmelin.alnashamauae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import com.garmelin.plugins.Intro;
import com.google.android.gcm.GCMRegistrar;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AlNashamaAppTest {
    private ShopServer server;

    @Before
    public void startShopServer() throws Exception {
        // A fresh server per test gives each test an empty registrations map and newly set proxy
        // properties.
        server = new ShopServer();
    }

    @After
    public void stopShopServer() {
        server.stop();
    }

    @Test
    public void launchShowsTheShopStartPageFromAssets() throws Exception {
        AlNashamaMain main = Host.launch().get();

        ViewGroup content = main.findViewById(android.R.id.content);
        // The WebView is expected to be the first child of the content view.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        InputStream page = main.getAssets().open("www/index.html");
        assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Sample Shop"));
    }

    @Test
    public void introPlaysOnceAndClosesWhenTheClipEnds() {
        ActivityController<AlNashamaMain> main = Host.launch();

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intro.class.getName(), started.getComponent().getClassName());
        Intro intro = Robolectric.buildActivity(Intro.class, started).setup().get();
        VideoView video = intro.findViewById(R.id.intro);
        assertEquals("android.resource://com.garmelin.alnashamauae/" + R.raw.intro, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Robolectric does not play media, so the completion listener is called directly to stand
        // for the clip ending.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(intro.isFinishing());

        // The intro intent was already taken at the first getNextStartedActivity call, so null
        // here means that returning to the main activity did not start the intro again.
        main.pause().stop().restart().start().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void firstStartRegistersTheDeviceAndTheNextPostsNothing() {
        Host.launch();

        String regId = GCMRegistrar.getRegistrationId(Host.app());
        assertFalse(regId.isEmpty());
        // Registrations are keyed by udid, and Host.launch set ANDROID_ID, so this lookup shows
        // that the app sends ANDROID_ID as its udid.
        Map<String, String> device = server.registrations.get(Host.ANDROID_ID);
        assertEquals("Sample Shop", device.get("name"));
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals(Build.VERSION.RELEASE, device.get("version"));
        assertEquals(regId, device.get("regId"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(Host.app()));

        // The map is cleared so that an empty map after the second launch proves that a device
        // with an id and the server flag set posts nothing.
        server.registrations.clear();
        Host.launch();
        assertTrue(server.registrations.isEmpty());
        assertEquals(regId, GCMRegistrar.getRegistrationId(Host.app()));
    }

    @Test
    public void startWithAnIdButNoServerSuccessPostsAgain() throws Exception {
        // With the server and its proxy closed, the post fails with an IOException. The GCM id is
        // still stored, but the server flag stays false.
        server.stop();
        Host.launch();
        String regId = GCMRegistrar.getRegistrationId(Host.app());
        assertFalse(GCMRegistrar.isRegisteredOnServer(Host.app()));

        // The new server listens on new ports and repoints the proxy properties. The next launch
        // finds an id without the flag and posts that same id again.
        server = new ShopServer();
        Host.launch();
        assertEquals(regId, server.registrations.get(Host.ANDROID_ID).get("regId"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(Host.app()));
    }

    @Test
    public void messageIsShownAsNotificationAndBroadcast() {
        // Host.sendFromGcm adds the package and category and then runs the intent service, as a
        // GCM delivery would.
        Host.sendFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Sale today"));

        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sample Shop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlNashamaMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Sale today", lastDisplayedMessage());
    }

    @Test
    public void failedRegistrationsLeaveTheDeviceUnregistered() {
        // An error intent reaches only onError, so no id is stored and getRegistrationId returns
        // its "" default.
        Host.sendFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("", GCMRegistrar.getRegistrationId(Host.app()));
        assertTrue(server.registrations.isEmpty());
        assertEquals(Host.app().getString(R.string.gcm_error, "SERVICE_NOT_AVAILABLE"), lastDisplayedMessage());

        // The shop server answers 400 to a registration without an id.
        ServerUtilities.register(Host.app(), "Sample Shop", "model", "15", Host.ANDROID_ID, "");
        // The shop server rejects an empty regId with 400, post throws, and register skips
        // setRegisteredOnServer.
        assertFalse(GCMRegistrar.isRegisteredOnServer(Host.app()));
        assertTrue(lastDisplayedMessage().startsWith("Could not register the device on the shop server"));
    }

    private static String lastDisplayedMessage() {
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        // This throws if nothing has been broadcast yet, because index -1 is then requested.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, last.getAction());
        return last.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
    }
}
