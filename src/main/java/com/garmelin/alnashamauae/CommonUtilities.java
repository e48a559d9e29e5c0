/*
 * Holds shared constants for push registration and a helper that passes a text message around the
 * app as a broadcast.
 */
package com.garmelin.alnashamauae;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
	 
    // give your server registration url here
    static final String SERVER_URL = "https://www.sample-shop.example/index.php?route=json/json/registerPush"; 
 
    // Google project id
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
 
    /**
     * Tag used on log messages.
     */
    static final String TAG = "sample shop";
 
    /**
     * Receivers must filter on this exact action string to get messages from displayMessage.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";
 
    /**
     * Extra key under which the message text travels, so it is needed to read it back.
     */
    static final String EXTRA_MESSAGE = "message";
 
 
   
    /**
     * Any receiver registered for DISPLAY_MESSAGE_ACTION gets the text, and the call returns
     * without waiting for it.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
