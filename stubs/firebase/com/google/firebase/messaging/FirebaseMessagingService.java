package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging (stubs/firebase): the base of the app's push service. No FCM
 * delivers here; a test or the start command hands a message to {@link #onMessageReceived} or a
 * token to {@link #onNewToken} of the service it created.
 */
public class FirebaseMessagingService extends Service {

    /** A push arrived. */
    public void onMessageReceived(RemoteMessage message) {}

    /** FCM gave this device a new token. */
    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
