package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After public void restoreBase() { ApiClient.apiBase = ApiClient.BASE; }

    /** Idles the main looper until cond holds: worker threads are real. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void chatStoreKeepsUsersApartClearsOneUnreadAndClearAllWipes() throws Exception {
        ChatStore.writeExtra(app, 1, "favorites", "[1]");
        ChatStore.writeExtra(app, 2, "favorites", "[2]");
        ChatStore.writeList(app, 1, "[{\"kind\":\"user\",\"id\":5,\"unread\":3},"
                + "{\"kind\":\"group\",\"id\":5,\"unread\":4,\"manual_unread\":true}]");
        ChatStore.clearListUnread(app, 1, "group", 5);
        JSONArray l = new JSONArray(ChatStore.readList(app, 1));
        assertEquals(3, l.getJSONObject(0).getInt("unread"));
        assertEquals(0, l.getJSONObject(1).getInt("unread"));
        assertFalse(l.getJSONObject(1).getBoolean("manual_unread"));
        assertEquals("[1]", ChatStore.readExtra(app, 1, "favorites"));
        assertEquals("[2]", ChatStore.readExtra(app, 2, "favorites"));
        assertNull(ChatStore.readList(app, 2));

        ChatStore.clearAll(app);
        assertNull(ChatStore.readExtra(app, 1, "favorites"));
        assertNull(ChatStore.readExtra(app, 2, "favorites"));
        assertNull(ChatStore.readList(app, 1));
    }

    @Test public void chatStoreListenersRunOnMainOnceForABurst() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<Thread> on = new AtomicReference<>();
        Runnable l = () -> { runs.incrementAndGet(); on.set(Thread.currentThread()); };
        ChatStore.addListener(l);
        try {
            Thread t = new Thread(() -> { ChatStore.notifyChanged(); ChatStore.notifyChanged(); });
            t.start();
            t.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, runs.get());
            assertSame(Looper.getMainLooper().getThread(), on.get());
        } finally {
            ChatStore.removeListener(l);
        }
    }

    @Test public void siteExtrasCallGivesOkOnMainAndOnFailureOnlyAToast() throws Exception {
        new SessionPrefs(app).saveSession("tok", 7, "u");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<JSONObject> got = new AtomicReference<>();
        AtomicReference<Thread> on = new AtomicReference<>();
        SiteExtras.call(a, (api, token) -> new JSONObject().put("t", token),
                r -> { got.set(r); on.set(Thread.currentThread()); }, "Не удалось");
        await(() -> got.get() != null);
        assertEquals("tok", got.get().optString("t"));
        assertSame(Looper.getMainLooper().getThread(), on.get());

        AtomicInteger oks = new AtomicInteger();
        SiteExtras.call(a, (api, token) -> { throw new ApiClient.ApiException(404, "Альбома нет"); },
                r -> oks.incrementAndGet(), "Не удалилось");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалилось: Альбома нет", ShadowToast.getTextOfLatestToast());
        assertEquals(0, oks.get());
    }

    @Test public void pinsSyncFailureCallbackRunsOnMain() throws Exception {
        new SessionPrefs(app).saveSession("tok", 7, "u");
        ApiClient.apiBase = "http://127.0.0.1:1"; // nothing listens there
        AtomicReference<Thread> on = new AtomicReference<>();
        PinsSync.push(app, "group", 3, true, () -> on.set(Thread.currentThread()));
        await(() -> on.get() != null);
        assertSame(Looper.getMainLooper().getThread(), on.get());
    }

    @Test public void baseScreenWithoutSessionGoesToLoginAndBuildsNothing() {
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(a.content);
    }
}
