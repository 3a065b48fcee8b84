package ru.cyrero.chat7ya;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stub.server.ChatServer;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server for each test,
 * the app pointed at it, and the waits that worker threads plus the main looper need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ChatServer server;
    protected Application app;
    /** Screens a test started: destroyed after it, so none of them answers a later test's events. */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    @Before public void startServer() throws Exception {
        server = ChatServer.start(0);
        ApiClient.apiBase = server.base();
        WsHub.baseOverride = server.wsBase();
        MediaFlags.urlChat = server.base() + "/chat";
        allowPatch();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it read first (one test's app dirs); each test has new dirs.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Android's HttpURLConnection takes PATCH (ApiClient.editMessage); the JDK's refuses any method
     * outside its private static list. The list is final, so its one unused entry, TRACE, becomes
     * PATCH (needs --add-opens java.base/java.net=ALL-UNNAMED). Also called by StartApp.
     */
    static void allowPatch() throws Exception {
        java.lang.reflect.Field f = java.net.HttpURLConnection.class.getDeclaredField("methods");
        f.setAccessible(true);
        java.util.List<String> methods = java.util.Arrays.asList((String[]) f.get(null));
        if (!methods.contains("PATCH")) methods.set(methods.indexOf("TRACE"), "PATCH");
    }

    @After public void stopServer() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        WsHub.resetForTests();
        server.stop();
        ApiClient.apiBase = ApiClient.BASE;
    }

    /** Logs in through the API as LoginActivity does and keeps the session. */
    protected SessionPrefs login(String user, String password) throws Exception {
        ApiClient api = new ApiClient();
        String token = api.login(user, password);
        ApiClient.UserDto me = api.getMe(token);
        SessionPrefs s = new SessionPrefs(app);
        s.saveSession(token, me.id, me.username);
        return s;
    }

    /** Idles the main looper, letting worker threads run, until cond holds (10 s at most). */
    protected static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not met in 10 s");
    }

    /** Lets running work finish: idles the main looper for a while. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's default network lacks INTERNET: this gives it, so PendingSendWorker and BugReports send. */
    protected void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The next activity the app started, or fails. */
    protected Intent nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) fail("no activity started");
        return i;
    }
}
