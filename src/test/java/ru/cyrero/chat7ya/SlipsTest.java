/*
 * Small independent regression checks, each on ordinary input. They cover parsing a push target,
 * relative media paths, a deep link already on screen, gallery dragging, favourites drawn from a
 * kept answer, and the kids screen's offline line. The tests seed the server's store directly
 * under its lock and find views with SideScreensTest's helpers.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plain slips, each seen on ordinary input. */
public class SlipsTest extends SideScreensTest {

    @Test public void bareKidsTargetParses() {
        // A target with just a kind and an id: "kids:5" gives kind "kids" and id 5.
        FcmRegistrar.OpenTarget t = FcmRegistrar.parseOpen("kids:5");
        assertEquals("kids", t.kind);
        assertEquals(5, t.id);
    }

    @Test public void relativeMediaComesFromTheApiHost() throws Exception {
        login("anna", "anna-pass-1");
        String path;
        // putFile returns a relative path, not one that includes the host.
        synchronized (server.store) { path = server.store.putFile(new byte[]{1, 2, 3}, "c.mp4", "video/mp4"); }
        MediaCache.init(app);
        // Each media source reports a 10,000 ms duration and no preparation delay, so the
        // Robolectric player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // The circle player resolves the path and caches it on a thread of its own.
        CirclePlayerActivity c = start(CirclePlayerActivity.class, new Intent(app, CirclePlayerActivity.class)
                .putExtra(CirclePlayerActivity.EXTRA_URL, path));
        TextureView v = c.findViewById(R.id.circle_player_video);
        SurfaceTexture st = new SurfaceTexture(false);
        v.setSurfaceTexture(st);
        // No real surface appears in Robolectric, so the listener is called by hand to start
        // playback.
        v.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 300, 300);
        waitFor(() -> MediaCache.cached(path) != null);
        // The relative path and its absolute form share one cache key, hence one cached file.
        assertEquals(MediaCache.key(path), MediaCache.key(ApiClient.apiBase + path));
        assertEquals(3, MediaCache.fetch(path).length());

        String img;
        synchronized (server.store) { img = server.store.putFile(png(), "p.png", "image/png"); }
        // A one-element array lets the anonymous callback hand the bitmap back to the polling
        // lambda.
        android.graphics.Bitmap[] got = new android.graphics.Bitmap[1];
        ImageLoader.get().load(img, false, new ImageLoader.Callback() {
            @Override public void onLoaded(android.graphics.Bitmap b) { got[0] = b; }
            @Override public void onError() {}
        });
        waitFor(() -> got[0] != null);
    }

    @Test public void aDeepLinkAlreadyOnScreenIsNotLoadedAgain() {
        MainActivity a = start(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_URL, "/privacy"));
        WebView w = a.findViewById(R.id.webview);
        String url = "https://messenger.example/privacy";
        assertEquals(url, w.getUrl());
        // The same page, marked: a load by the app clears the mark.
        w.loadUrl(url, java.util.Collections.singletonMap("X-Mark", "1"));
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        // Advances the main looper by two seconds so any delayed reload would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The marked headers are still the last ones, so the app made no load of its own.
        assertNotNull(shadowOf(w).getLastAdditionalHttpHeaders());
    }

    @Test public void aGalleryDragThatTurnsBackDropsTheOtherNeighbour() throws Exception {
        login("anna", "anna-pass-1");
        // This path is never stored, so its picture never arrives.
        String first = "/uploads/not-yet.png", shown, next;
        synchronized (server.store) {
            shown = server.store.putFile(png(), "1.png", "image/png");
            next = server.store.putFile(png(), "2.png", "image/png");
        }
        FullscreenImageActivity f = start(FullscreenImageActivity.class, new Intent(app, FullscreenImageActivity.class)
                .putExtra(FullscreenImageActivity.EXTRA_URL, shown).putExtra(FullscreenImageActivity.EXTRA_INDEX, 1)
                .putStringArrayListExtra(FullscreenImageActivity.EXTRA_URLS,
                        new java.util.ArrayList<>(java.util.Arrays.asList(first, shown, next))));
        // The next page's picture must be cached before the drag, so it can be shown at once.
        waitFor(() -> ImageLoader.get().peek(next, false) != null);
        android.widget.ImageView page = f.findViewById(R.id.fullscreen_image);
        android.widget.ImageView alt = f.findViewById(R.id.fullscreen_image_alt);
        // Toward the next page, then back toward the first, whose picture has not come yet.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 500, 500, 0));
        // Moving from x=500 to 400 drags toward the next page, which puts its picture in the
        // alternate view.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 400, 500, 0));
        assertNotNull(alt.getDrawable());
        // Moving to x=600 drags back past the start toward the first page, whose picture is
        // missing, so the alternate view is cleared.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, 600, 500, 0));
        assertNull(alt.getDrawable());
    }

    @Test public void favoritesShowTheGroupOnceItsNameIsKnown() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        synchronized (server.store) {
            int id = server.store.nextId("messages");
            // A group message from user 3 with no receiver, so it belongs to group 1 only.
            server.store.messages.add(new org.json.JSONObject().put("id", id).put("sender_id", 3)
                    .put("content", "Фото с дачи").put("group_id", 1).put("receiver_id", org.json.JSONObject.NULL)
                    .put("timestamp", "2026-12-15T10:00:00.000Z"));
            // The favourites area maps a user id to the ids of the messages that user has saved.
            server.store.area("favorites", java.util.HashMap<Integer, java.util.List<Integer>>::new)
                    .put(uid, new java.util.ArrayList<>(java.util.Collections.singletonList(id)));
        }
        // The first visit keeps the answer; the second draws it from there before the same answer comes.
        FavoritesActivity first = start(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        // The line joins the sender's name with the group's name, which is known only after the
        // group is loaded.
        waitFor(() -> text(root(first), "Вера Орлова · группа «Семья»") != null);
        FavoritesActivity a = start(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        waitFor(() -> text(root(a), "Вера Орлова · группа «Семья»") != null);
    }

    @Test public void kidsHideTheNoConnectionLineOnceTheServerAnswers() throws Exception {
        // The child is created with anna, the signed-in user, as its only parent.
        kid("masha", "Маша", login("anna", "anna-pass-1").getUserId());
        KidsActivity a = start(KidsActivity.class, new Intent(app, KidsActivity.class));
        waitFor(() -> text(root(a), "Маша") != null);
        // Port 1 on localhost refuses connections, so this load fails.
        ApiClient.apiBase = "http://127.0.0.1:1";
        a.load();
        waitFor(() -> text(root(a), "Нет связи с сервером") != null);
        // The same view is kept, so the check below sees it hidden rather than replaced.
        android.widget.TextView status = text(root(a), "Нет связи с сервером");
        // Restores the real server address, so the next load succeeds.
        ApiClient.apiBase = server.base();
        a.load();
        waitFor(() -> status.getVisibility() == android.view.View.GONE);
    }

    private static byte[] png() {
        // A 2×2 bitmap encoded as PNG gives valid image bytes that the image loader can decode.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }
}
