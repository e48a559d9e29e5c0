/*
 * Stand-in for the GCM client library's base service, which no registry here serves: it turns the
 * intents that GCM sends into calls of onRegistered, onError and onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";

    /**
     * This stub ignores the sender ids; the library's base service keeps them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            // Here every error reaches onError, while the library first retries
            // SERVICE_NOT_AVAILABLE with backoff.
            if (error != null) {
                onError(this, error);
            } else {
                String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            }
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
