/*
 * Handles the callbacks of the GCM base service. A new registration id is announced through
 * displayMessage and then posted by ServerUtilities.register, together with the device details
 * read from AlNashamaMain's static fields at that moment. An error is only announced. Each
 * incoming message is both announced and shown as a notification that opens AlNashamaMain.
 */
package com.garmelin.alnashamauae;

import static com.garmelin.alnashamauae.CommonUtilities.SENDER_ID;
import static com.garmelin.alnashamauae.CommonUtilities.displayMessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * GCM handed out the device's id: the shop's server gets it with the device's details.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        displayMessage(context, getString(R.string.gcm_registered));
        // This call blocks on the HTTP POST. That is acceptable here because an IntentService runs
        // these callbacks on its worker thread, not on the main thread.
        ServerUtilities.register(context, AlNashamaMain.name, AlNashamaMain.model, AlNashamaMain.version, AlNashamaMain.udid, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // An intent without a "message" extra gives null, which is passed on unchanged to both the
        // broadcast and the notification text.
        String message = intent.getStringExtra("message");
        displayMessage(context, message);
        generateNotification(context, message);
    }

    @Override
    protected void onError(Context context, String errorId) {
        displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    /**
     * Shows the message as a notification that opens the app.
     */
    private static void generateNotification(Context context, String message) {
        Intent notificationIntent = new Intent(context, AlNashamaMain.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing AlNashamaMain to the front instead of
        // stacking a new copy on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.push_title))
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message is posted under id 0, so a new message replaces the one still showing
        // rather than adding a second notification.
        notificationManager.notify(0, notification);
    }
}
