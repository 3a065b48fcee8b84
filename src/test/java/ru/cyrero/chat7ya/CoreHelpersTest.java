/*
 * Checks the app's small shared helpers, each test on its own: ChatStore's per-user storage and
 * listeners, main-thread delivery of callbacks from SiteExtras, PinsSync and Presence, the
 * redirect to login without a session, authenticated file download and opening, path masking in
 * ActionLog, MediaCache trimming under concurrent reads, PendingSends under two threads, and WsHub
 * reconnect timing. Thread checks compare the thread a callback ran on with MAIN, and work done
 * off the main thread is awaited with waitFor.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /**
     * The main looper's thread, captured once for the assertSame checks of where callbacks ran.
     */
    private static final Thread MAIN = Looper.getMainLooper().getThread();

    @Test public void chatStoreKeepsUsersApartClearsOneUnreadAndClearAllWipes() throws Exception {
        ChatStore.writeExtra(app, 1, "favorites", "[1]");
        ChatStore.writeExtra(app, 2, "favorites", "[2]");
        ChatStore.writeList(app, 1, "[{\"kind\":\"user\",\"id\":5,\"unread\":3},"
                + "{\"kind\":\"group\",\"id\":5,\"unread\":4,\"manual_unread\":true}]");
        // User 1 has a user chat and a group chat that share id 5, so clearing must match kind as
        // well as id: the user entry keeps its 3 unread while the group drops to 0 and loses
        // manual_unread.
        ChatStore.clearListUnread(app, 1, "group", 5);
        JSONArray l = new JSONArray(ChatStore.readList(app, 1));
        assertEquals(3, l.getJSONObject(0).getInt("unread"));
        assertEquals(0, l.getJSONObject(1).getInt("unread"));
        assertFalse(l.getJSONObject(1).getBoolean("manual_unread"));
        assertEquals("[1]", ChatStore.readExtra(app, 1, "favorites"));
        assertEquals("[2]", ChatStore.readExtra(app, 2, "favorites"));
        // Extras and lists are kept per user id: user 2 has favourites but no list.
        assertNull(ChatStore.readList(app, 2));

        // One call wipes the stored data of both users.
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
            // Two notifyChanged calls from a background thread must collapse into a single
            // listener run.
            Thread t = new Thread(() -> { ChatStore.notifyChanged(); ChatStore.notifyChanged(); });
            t.start();
            t.join();
            // Runs whatever was posted to the main looper, which is where the listener must run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, runs.get());
            assertSame(MAIN, on.get());
        } finally {
            // The listener is registered statically, so it is removed even when an assertion
            // fails.
            ChatStore.removeListener(l);
        }
    }

    @Test public void siteExtrasCallGivesOkOnMainAndOnFailureOnlyAToast() throws Exception {
        login("anna", "anna-pass-1");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<JSONObject> got = new AtomicReference<>();
        AtomicReference<Thread> on = new AtomicReference<>();
        // The task fetches /me with the session token, and the ok callback must get the JSON on
        // main.
        SiteExtras.call(a, (api, token) -> api.callJson(token, "GET", "/me", null),
                r -> { got.set(r); on.set(Thread.currentThread()); }, "Не удалось");
        waitFor(() -> got.get() != null);
        assertEquals("anna", got.get().optString("username"));
        assertSame(MAIN, on.get());

        AtomicInteger oks = new AtomicInteger();
        // A thrown ApiException must become a toast of the form "<prefix>: <message>", with the ok
        // callback never run.
        SiteExtras.call(a, (api, token) -> { throw new ApiClient.ApiException(404, "Альбома нет"); },
                r -> oks.incrementAndGet(), "Не удалилось");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Не удалилось: Альбома нет", ShadowToast.getTextOfLatestToast());
        assertEquals(0, oks.get());
    }

    @Test public void pinsSyncFailureCallbackRunsOnMain() throws Exception {
        login("anna", "anna-pass-1");
        // The connection is refused, so the push fails and only the failure callback is left to
        // run.
        ApiClient.apiBase = "http://127.0.0.1:1"; // nothing listens there
        AtomicReference<Thread> on = new AtomicReference<>();
        PinsSync.push(app, "group", 1, true, () -> on.set(Thread.currentThread()));
        waitFor(() -> on.get() != null);
        assertSame(MAIN, on.get());
    }

    @Test public void baseScreenWithoutSessionGoesToLoginAndBuildsNothing() {
        // Started with no login, the screen must open LoginActivity, finish itself and leave
        // content null.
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
            // Without a session no token is sent, so the server must refuse with a code that
            // refused() accepts.
            FileOpener.download(FileOpener.absolute(path), dest); // no session: no token
            fail();
        } catch (FileOpener.HttpError e) {
            assertTrue(FileOpener.refused(e.code));
        }
        login("anna", "anna-pass-1");
        // Media headers are empty for another host, so the session token goes only to the app's
        // own server.
        assertTrue(MediaAuth.headers("https://other.example" + path).isEmpty());
        assertEquals("PDF-1", new String(Files.readAllBytes(
                FileOpener.download(FileOpener.absolute(path), dest).toPath())));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The cached copy is named from the 9 and the file name, giving cache/files/9_a.pdf as
        // checked below.
        FileOpener.downloadAndOpen(a, 9, path, "a.pdf", true);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The VIEW intent wrapped in the chooser carries the file's mime type and a content uri.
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
        // Setting up an activity starts the presence polling that reports anna online.
        waitFor(() -> Presence.isOnline(anna));

        // Closing the hub's socket makes anna go offline on the server.
        WsHub.resetForTests();
        waitFor(() -> !server.online().contains(anna));
        Presence.addListener(l);
        try {
            c.stop();
            c.start();  // back on screen: asked again at once
            waitFor(() -> on.get() != null);
            assertFalse(Presence.isOnline(anna));
            // The poll after start must report anna offline and tell the listener on main.
            assertSame(MAIN, on.get());
        } finally {
            Presence.removeListener(l);
        }
    }

    @Test public void actionLogHidesAUuidThatBeginsWithDigits() {
        // The segment begins with digits, yet the whole UUID must become {id}, not only its
        // leading number.
        assertEquals("/files/{id}/meta", ActionLog.safePath("/files/123e4567-e89b-12d3-a456-426614174000/meta"));
    }

    @Test public void mediaCacheTrimsWhileAnotherThreadOpensCachedFiles() throws Exception {
        MediaCache.init(app);
        File src = new File(app.getCacheDir(), "one.jpg");
        Files.write(src.toPath(), new byte[]{1});
        // Each put adds a one-byte entry, 500 in all, for the viewer thread to read at random.
        for (int i = 0; i < 500; i++) MediaCache.put("/uploads/" + i + "/a.jpg", src);
        // big.bin sits in the same directory as the cached entries, so a trim sees it with them.
        File big = new File(MediaCache.cached("/uploads/0/a.jpg").getParentFile(), "big.bin");
        AtomicBoolean done = new AtomicBoolean();
        Thread viewer = new Thread(() -> {
            java.util.Random r = new java.util.Random();
            while (!done.get()) MediaCache.cached("/uploads/" + r.nextInt(500) + "/a.jpg");
        });
        viewer.start();
        try {
            for (int i = 0; i < 20; i++) {
                // the oldest file, and with it the cache is over its limit
                try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(MediaCache.LIMIT_BYTES); }
                // A modified time of 1000 ms after the epoch makes it older than every real entry.
                big.setLastModified(1000);
                MediaCache.put("/uploads/new" + i + ".jpg", src);
                // Each of the 20 puts must trim big.bin away while the viewer keeps opening cached
                // files.
                assertFalse(big.exists());
            }
        } finally {
            done.set(true);
            viewer.join();
        }
    }

    @Test public void pendingSendsKeepsWhatTheScreenQueuesWhileTheBackgroundPassRemoves() throws Exception {
        // The background instance adds and then removes each of its own items on user 1's queue to
        // user 2.
        Thread pass = new Thread(() -> {
            PendingSends ps = new PendingSends(app);
            for (int i = 0; i < 200; i++) {
                ps.add(1, pending("sent" + i));
                ps.remove(1, "user", 2, "sent" + i, false);
            }
        });
        pass.start();
        PendingSends ui = new PendingSends(app);
        for (int i = 0; i < 200; i++) ui.add(1, pending("q" + i));
        pass.join();
        // All 200 items queued by the UI instance must survive the other instance's removes.
        assertEquals(200, ui.list(1, "user", 2).size());
    }

    private static PendingSends.Item pending(String id) {
        // Builds an item for user 2 whose id and text are the given string.
        PendingSends.Item it = new PendingSends.Item();
        it.id = id; it.kind = "user"; it.peer = 2; it.text = id;
        return it;
    }

    @Test public void wsHubReconnectsSoonAfterEachDropOfAnAuthorizedSession() throws Exception {
        int anna = login("anna", "anna-pass-1").getUserId();
        WsHub.add(app, ev -> {});
        for (int i = 1; i <= 3; i++) {
            // A copy is needed because the lambda can only capture an effectively final value.
            int n = i;
            waitFor(() -> WsHub.authOks == n);
            // Drops anna's socket after each of the first three authorized sessions.
            server.dropSockets(anna);
        }
        long dropped = System.currentTimeMillis();
        waitFor(() -> WsHub.authOks == 4);
        // every session was authorized, so the backoff starts again at 1 s each time
        assertTrue(System.currentTimeMillis() - dropped < 3000);
    }
}
