package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (stubs/firebase): there is no FCM service on this machine.
 * {@link #getToken()} answers a finished play-services {@link Task} with a token this process makes
 * once and keeps. Nothing here throws: the app's login path counts on that.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) token = "stub-fcm-" + UUID.randomUUID();
            return Tasks.forResult(token);
        }
    }
}
