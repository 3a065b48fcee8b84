package com.google.firebase.messaging;
// SKELETON (base commit): compiles only; replaced by the FCM stand-in.
public class FirebaseMessagingService extends android.app.Service {
    @Override public android.os.IBinder onBind(android.content.Intent i) { return null; }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage m) {}
}
