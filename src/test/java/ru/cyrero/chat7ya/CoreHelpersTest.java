package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The small core helpers: the rules the screens rest on. */
public class CoreHelpersTest extends AppTest {

    private static final Thread MAIN = Looper.getMainLooper().getThread();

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
            assertSame(MAIN, on.get());
        } finally {
            ChatStore.removeListener(l);
        }
    }

    @Test public void siteExtrasCallGivesOkOnMainAndOnFailureOnlyAToast() throws Exception {
        login("anna", "anna-pass-1");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<JSONObject> got = new AtomicReference<>();
        AtomicReference<Thread> on = new AtomicReference<>();
        SiteExtras.call(a, (api, token) -> api.callJson(token, "GET", "/me", null),
                r -> { got.set(r); on.set(Thread.currentThread()); }, "Не удалось");
        waitFor(() -> got.get() != null);
        assertEquals("anna", got.get().optString("username"));
        assertSame(MAIN, on.get());

        AtomicInteger oks = new AtomicInteger();
        SiteExtras.call(a, (api, token) -> { throw new ApiClient.ApiException(404, "Альбома нет"); },
                r -> oks.incrementAndGet(), "Не удалилось");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалилось: Альбома нет", ShadowToast.getTextOfLatestToast());
        assertEquals(0, oks.get());
    }

    @Test public void pinsSyncFailureCallbackRunsOnMain() throws Exception {
        login("anna", "anna-pass-1");
        ApiClient.apiBase = "http://127.0.0.1:1"; // nothing listens there
        AtomicReference<Thread> on = new AtomicReference<>();
        PinsSync.push(app, "group", 1, true, () -> on.set(Thread.currentThread()));
        waitFor(() -> on.get() != null);
        assertSame(MAIN, on.get());
    }

    @Test public void baseScreenWithoutSessionGoesToLoginAndBuildsNothing() {
        FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(a.content);
    }

    @Test public void fileOpenerDownloadsWithTheSessionTokenOnlyAndOffersAnAppForTheFile() throws Exception {
        String path;
        synchronized (server.store) { path = server.store.putFile("PDF-1".getBytes(), "a.pdf", "application/pdf"); }
        MediaAuth.init(app);
        File dest = new File(app.getCacheDir(), "t.pdf");
        try {
            FileOpener.download(FileOpener.absolute(path), dest); // no session: no token
            fail();
        } catch (FileOpener.HttpError e) {
            assertTrue(FileOpener.refused(e.code));
        }
        login("anna", "anna-pass-1");
        assertTrue(MediaAuth.headers("https://other.example" + path).isEmpty());
        assertEquals("PDF-1", new String(Files.readAllBytes(
                FileOpener.download(FileOpener.absolute(path), dest).toPath())));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.downloadAndOpen(a, 9, path, "a.pdf", true);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(new File(new File(app.getCacheDir(), "files"), "9_a.pdf").isFile());
    }

    @Test public void presencePollsWhileOnScreenAndTellsListenersOnMain() throws Exception {
        AtomicReference<Thread> on = new AtomicReference<>();
        Runnable l = () -> on.set(Thread.currentThread());
        int anna = login("anna", "anna-pass-1").getUserId();
        WsHub.add(app, ev -> {});  // an open socket is what makes anna online on the server
        waitFor(() -> server.online().contains(anna));
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        waitFor(() -> Presence.isOnline(anna));

        WsHub.resetForTests();
        waitFor(() -> !server.online().contains(anna));
        Presence.addListener(l);
        try {
            c.stop();
            c.start();  // back on screen: asked again at once
            waitFor(() -> on.get() != null);
            assertFalse(Presence.isOnline(anna));
            assertSame(MAIN, on.get());
        } finally {
            Presence.removeListener(l);
        }
    }
}
