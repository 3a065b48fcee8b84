package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
public class PushService extends com.google.firebase.messaging.FirebaseMessagingService {
}
