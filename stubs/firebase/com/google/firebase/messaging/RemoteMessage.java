package com.google.firebase.messaging;
// SKELETON (base commit): compiles only; replaced by the FCM stand-in.
public class RemoteMessage {
    public java.util.Map<String, String> getData() { return new java.util.HashMap<>(); }
}
