package com.google.firebase.messaging;
// SKELETON (base commit): compiles only; replaced by the FCM stand-in.
public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(); }
    public com.google.android.gms.tasks.Task<String> getToken() { return com.google.android.gms.tasks.Tasks.forResult("t"); }
}
