package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM registration for the REST API.
 *
 * Besides reacting to new tokens, on every session we explicitly call getToken()
 * and send the current token to the server.
 */
public final class FcmRegistrar {
    private static final String TAG = "7yaFCM";
    private static final String PREFS = "7ya_prefs";
    private static final String KEY_FCM = "fcm_token";
    // Don't re-send the same (jwt,token) pair more than once per 6 hours per process.
    private static volatile String lastSentKey = null;
    private static volatile long lastSentAt = 0;

    /**
     * Static helpers only; every method switches to the application context before reading prefs
     * or starting threads.
     */
    private FcmRegistrar() {}

    public static String getStoredToken(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_FCM, null);
    }

    public static void storeToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_FCM, token).apply();
    }

    /** Called on every session. Fetches the current token from FCM and sends it to the server. */
    public static void ensureRegistered(Context ctx) {
        final Context app = ctx.getApplicationContext();
        SessionPrefs session = new SessionPrefs(app);
        // Without a saved session nothing is sent and nothing is fetched from FCM.
        if (!session.hasSession()) return;

        final String jwt = session.getToken();

        // 1) If a token is already cached locally — send it to the server right away.
        final String cached = getStoredToken(app);
        if (cached != null && !cached.isEmpty()) {
            // If FCM later returns this same token for the same JWT, the second send is dropped by
            // the 6-hour dedup in registerAsync.
            registerAsync(app, jwt, cached);
        }

        // 2) In parallel ask FCM for a fresh/current token and send it as well.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // The listener runs later. A failure is only logged, and any cached token has already
            // been sent above.
            if (!task.isSuccessful()) {
                Log.w(TAG, "FCM getToken failed", task.getException());
                return;
            }
            String token = task.getResult();
            if (token == null || token.isEmpty()) return;
            // The token is stored before the session check, so it is kept for sending after a
            // later login.
            storeToken(app, token);
            // Re-resolve the JWT (if the user logged out while waiting — do nothing)
            SessionPrefs s = new SessionPrefs(app);
            if (!s.hasSession()) return;
            // The JWT is read again rather than reusing jwt, so a re-login while waiting sends
            // with the new JWT.
            registerAsync(app, s.getToken(), token);
        });
    }

    /** Stores the given token and sends it with the active native session JWT. */
    public static void registerWithNativeSession(Context ctx, String fcmToken) {
        if (fcmToken == null || fcmToken.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        // The token is persisted even with no session, so ensureRegistered can send it after
        // login.
        storeToken(app, fcmToken);
        SessionPrefs s = new SessionPrefs(app);
        if (!s.hasSession()) return;
        registerAsync(app, s.getToken(), fcmToken);
    }

    /** Removes the server-side subscription (best-effort, off the UI thread). */
    public static void unregisterIfPossible(Context ctx) {
        final Context app = ctx.getApplicationContext();
        SessionPrefs s = new SessionPrefs(app);
        final String jwt = s.getToken();
        final String fcm = getStoredToken(app);
        if (jwt == null || jwt.isEmpty() || fcm == null || fcm.isEmpty()) return;
        // The network call runs on its own thread. A failure is only logged and never retried, and
        // the stored token is kept.
        new Thread(() -> {
            try {
                new ApiClient().unregisterFcmToken(jwt, fcm);
                Log.d(TAG, "FCM unsubscribed (native)");
            } catch (Exception ex) {
                Log.w(TAG, "FCM unsubscribe failed: " + ex.getMessage());
            }
        }, "7ya-fcm-unsub").start();
    }

    /**
     * Needs both a JWT and a token. The send happens on a new thread, so callers never block.
     */
    private static void registerAsync(Context app, String jwt, String fcm) {
        if (jwt == null || jwt.isEmpty() || fcm == null || fcm.isEmpty()) return;
        // Dedup: same token within 6 hours — don't re-send
        String key = jwt.hashCode() + ":" + fcm;
        long now = System.currentTimeMillis();
        synchronized (FcmRegistrar.class) {
            // 6 * 60 * 60 * 1000L = 21,600,000 ms. Only the last key is remembered, so alternating
            // between two tokens sends each one. The check and update share one lock and happen
            // before the thread starts, so concurrent calls with the same key send once.
            if (key.equals(lastSentKey) && now - lastSentAt < 6 * 60 * 60 * 1000L) return;
            lastSentKey = key;
            lastSentAt = now;
        }
        new Thread(() -> {
            try {
                new ApiClient().registerFcmToken(jwt, fcm);
                Log.d(TAG, "FCM subscribed (native)");
            } catch (Exception ex) {
                Log.w(TAG, "FCM subscribe failed: " + ex.getMessage());
                // Allow the next attempt to go through
                lastSentKey = null;
            }
        }, "7ya-fcm-sub").start();
    }

    /** Where to open based on the open target from the push/deep link. Supports: user:ID, group:ID, kids:ID,
     *  as well as full deep links with an open=... query parameter and query fragments open=user:ID. */
    public static final class OpenTarget {
        public final String kind;
        public final int id;
        public OpenTarget(String kind, int id) { this.kind = kind; this.id = id; }
    }

    /**
     * Returns null for null or empty input, an unknown prefix, or a non-positive id.
     */
    public static OpenTarget parseOpen(String openRaw) {
        if (openRaw == null || openRaw.isEmpty()) return null;
        String s = openRaw.trim();
        String value = null;
        if (s.startsWith("user:") || s.startsWith("group:") || s.startsWith("kids:")) {
            value = s;
        } else if (s.contains("open=")) {
            // Full URL or query fragment with open=
            try {
                if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("/")) {
                    // A bare path gets an absolute origin so Uri.parse yields a hierarchical URI
                    // whose query can be read.
                    String path = s.startsWith("/") ? ("https://messenger.example" + s) : s;
                    Uri u = Uri.parse(path);
                    value = u.getQueryParameter("open");
                }
                // Fallback for fragments: take the text after the first "open=" up to '&' and
                // decode it. For example, "x?open=user%3A5&y=1" gives "user:5".
                if (value == null || value.isEmpty()) {
                    int i = s.indexOf("open=");
                    String rest = s.substring(i + 5);
                    int amp = rest.indexOf('&');
                    value = amp >= 0 ? rest.substring(0, amp) : rest;
                    value = Uri.decode(value);
                }
            } catch (Exception ex) { value = null; }
        }
        if (value == null || value.isEmpty()) return null;
        value = value.trim();
        if (value.startsWith("user:")) {
            // parsePositiveInt gives 0 on bad input, and negatives parse as negative, so
            // "user:abc" and "user:-3" both yield null.
            int id = parsePositiveInt(value.substring(5));
            return id > 0 ? new OpenTarget("user", id) : null;
        } else if (value.startsWith("group:")) {
            int id = parsePositiveInt(value.substring(6));
            return id > 0 ? new OpenTarget("group", id) : null;
        } else if (value.startsWith("kids:")) {
            int id = parsePositiveInt(value.substring(5));
            return id > 0 ? new OpenTarget("kids", id) : null;
        }
        return null;
    }

    /** Intent for launching a chat route by parsed OpenTarget. */
    public static Intent targetIntent(Context ctx, OpenTarget t, String displayTitle) {
        // t must be non-null. The kids route carries no extras, so the id is not passed on.
        if ("kids".equals(t.kind)) {
            return new Intent(ctx, KidsActivity.class);
        }
        Intent i = new Intent(ctx, ChatActivity.class);
        i.putExtra("kind", t.kind);
        i.putExtra("id", t.id);
        i.putExtra("title", (displayTitle != null && !displayTitle.isEmpty()) ? displayTitle : "Чат");
        return i;
    }

    private static int parsePositiveInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
}
