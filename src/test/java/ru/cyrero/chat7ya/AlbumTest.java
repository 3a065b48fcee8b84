/*
 * Drives AlbumActivity against the server's "albums" store area. seed logs a user in and stores
 * album 7, which holds two uploaded JPEG items, and each test opens the screen with the same
 * intent extras. photos finds thumbnails by their content description, and serverItems reads the
 * stored item count while holding the store lock, so every step is checked both on screen and on
 * the server. The tests cover viewing, adding and deleting a photo, deleting the album, an album
 * that does not exist, and an oversized upload that must be refused.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends SideScreensTest {
    /**
     * Id of the logged-in user, set as the seeded album's created_by so the album belongs to that
     * user.
     */
    private int uid;
    /**
     * Map from album id to album, taken from the store; this class touches it only while holding
     * server.store's lock.
     */
    private Map<Integer, JSONObject> albums;

    @Before public void seed() throws Exception {
        uid = login("anna", "anna-pass-1").getUserId();
        synchronized (server.store) {
            albums = server.store.area("albums", LinkedHashMap::new);
            JSONArray items = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                // Two items with ids 101 and 102, each uploaded by user 2 and pointing at a stored
                // JPEG named p1.jpg or p2.jpg; the fullscreen step later expects the first URL to
                // end in /p1.jpg.
                items.put(new JSONObject().put("id", 100 + i).put("uploaded_by", 2)
                        .put("file_url", server.store.putFile(ChatActivityMediaTest.jpeg(), "p" + i + ".jpg", "image/jpeg")));
            }
            // Only album 7 is stored, so open(99) meets an album that is not there.
            albums.put(7, new JSONObject().put("id", 7).put("title", "Дача").put("created_by", uid)
                    .put("group_id", 1).put("items", items));
        }
    }

    /** As MoreActivity opens an album. */
    private AlbumActivity open(int id) {
        return start(AlbumActivity.class, new Intent(app, AlbumActivity.class)
                .putExtra(AlbumActivity.EXTRA_ID, id).putExtra(AlbumActivity.EXTRA_TITLE, "Дача"));
    }

    private static List<View> photos(Activity a) {
        // String.valueOf turns a missing description into "null", so views without one never
        // match.
        return all(root(a), v -> "Фото".contentEquals(String.valueOf(v.getContentDescription())));
    }

    private int serverItems() {
        // Counts the items stored on the server, independent of what the screen shows.
        synchronized (server.store) { return albums.get(7).optJSONArray("items").length(); }
    }

    @Test public void gridAddOpenDeletePhotoThenDeleteAlbum() throws Exception {
        AlbumActivity a = open(7);
        // One thumbnail for each of the two seeded items.
        waitFor(() -> photos(a).size() == 2);
        // The thumbnails come from the server with the session's token, before any chat was opened.
        waitFor(() -> photos(a).stream().allMatch(v -> ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null));

        // Фото во весь экран.
        photos(a).get(0).performClick();
        // Tapping the first thumbnail starts FullscreenImageActivity with that item's file URL.
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("image_url").endsWith("/p1.jpg"));

        // Добавить: галерея отвечает снимком.
        Uri pic = Uri.parse("content://gallery/photo/9");
        // The gallery returns four arbitrary bytes; only the item count is checked afterwards, not
        // the picture.
        shadowOf(app.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream(new byte[]{9, 8, 7, 6}));
        text(root(a), "Добавить фото").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker's intent is answered as if the user had chosen pic.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pic));
        waitFor(() -> photos(a).size() == 3);
        // The upload reached the store: 2 seeded items plus 1 makes 3.
        assertEquals(3, serverItems());

        // Удалить фото — с подтверждением; ответ сервера — весь альбом.
        all(root(a), v -> "Удалить фото".contentEquals(String.valueOf(v.getContentDescription()))).get(0).performClick();
        confirm();
        waitFor(() -> photos(a).size() == 2);
        assertEquals(2, serverItems());

        text(root(a), "Удалить альбом").performClick();
        confirm();
        // Deleting the album finishes the screen, and the album is removed from the store.
        waitFor(a::isFinishing);
        synchronized (server.store) { assertFalse(albums.containsKey(7)); }
    }

    @Test public void anAlbumThatIsGoneClosesTheScreen() {
        // No album 99 exists, so the screen shows a toast and closes.
        AlbumActivity a = open(99);
        waitFor(a::isFinishing);
        assertEquals("Альбом не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aPhotoOver20MbIsRefusedNotSentCut() throws Exception {
        AlbumActivity a = open(7);
        waitFor(() -> photos(a).size() == 2);
        // A 3000×2500 picture of noise: its PNG is about 22 MB.
        BufferedImage big = new BufferedImage(3000, 2500, BufferedImage.TYPE_INT_RGB);
        // Writing straight into the int pixel buffer fills the 7.5 million pixels quickly.
        int[] px = ((DataBufferInt) big.getRaster().getDataBuffer()).getData();
        // A fixed seed gives the same noise on every run, and noise keeps PNG compression from
        // shrinking the file below the limit.
        Random r = new Random(7);
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(big, "png", png);
        Uri pic = Uri.parse("content://gallery/photo/10");
        shadowOf(app.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream(png.toByteArray()));
        text(root(a), "Добавить фото").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pic));
        // The refusal arrives as a toast, and the store still holds only the two seeded items, so
        // no cut-down file was sent.
        waitFor(() -> "Файл больше 20 МБ. Выберите фото поменьше.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, serverItems());
    }
}
