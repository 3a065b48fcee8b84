/*
 * Tests how the chat screen sends and shows media: gallery photos sent as an album, camera photos,
 * recorded voice with its playback speed, circle videos, and video and file rows. Each test drives
 * the activity through Robolectric shadows by clicking views, delivering activity results and
 * running the main looper. It then checks both the server store and the row views built by the
 * adapter. Some tests hold the store lock so the server stalls mid-upload, then wait for the
 * PendingSends queue to empty.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Фото, файлы, видео, голосовые и кружки. */
public class ChatActivityMediaTest extends ChatActivityBaseTest {

    /**
     * Encodes a real 64×48 RGB image with ImageIO, so uploads carry decodable JPEG bytes rather
     * than arbitrary data.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Writes the bytes into the app cache directory under the given name, replacing any earlier
     * file of that name, and returns the file for use as a Uri or a path.
     */
    File file(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /** Первая строка ленты, нарисованная списком. */
    View row(ChatActivity a, int i) {
        ListView l = a.findViewById(R.id.chat_messages);
        // Passing null as convertView makes the adapter inflate a new view, so each call returns a
        // separate view rather than one recycled by the list.
        return a.adapter.getView(i, null, l);
    }

    /** Вложение → «Фото» → в галерее выбраны a.jpg и b.jpg. */
    void pickTwoPhotos(ChatActivity a) throws Exception {
        a.findViewById(R.id.chat_attach).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The gallery request is captured so the picked result can be delivered back against that
        // exact intent.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // newRawUri holds the first file and the second is added as another item, so the result
        // carries two Uris the way a multi-select gallery returns them.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file("a.jpg", jpeg())));
        clip.addItem(new ClipData.Item(Uri.fromFile(file("b.jpg", jpeg()))));
        Intent got = new Intent();
        got.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, got);
    }

    @Test public void twoPickedPhotosGoAsOneAlbum() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        pickTwoPhotos(a);
        // Both rows must have server ids, meaning both uploads finished, before the store is read.
        waitFor(() -> a.rows.size() == 2 && a.rows.get(0).id > 0 && a.rows.get(1).id > 0);
        JSONObject m0, m1;
        synchronized (server.store) { m0 = server.store.messages.get(0); m1 = server.store.messages.get(1); }
        // A shared media_group ties the two uploads into one album, and media_count gives its size
        // of 2.
        assertEquals(m0.getString("media_group"), m1.getString("media_group"));
        assertEquals(2, m1.getInt("media_count"));
        // The second row is folded into the first row, whose album view therefore holds both
        // thumbnails.
        assertTrue(a.hiddenInAlbum(a.rows.get(1)));
        LinearLayout album = row(a, 0).findViewById(R.id.message_album);
        assertEquals(2, album.getChildCount());
        // Thumbnails load asynchronously, so the test waits for the second one's drawable.
        waitFor(() -> ((ImageView) album.getChildAt(1)).getDrawable() != null);
    }

    @Test public void albumSentWhileTheServerIsSlowGoesOncePerPhotoInOrder() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        synchronized (server.store) { // сервер медлит, пока тест держит его хранилище
            pickTwoPhotos(a);
            // One main task at a time, as on a phone where a frame comes between the two photos.
            for (int i = 0; i < 500 && PendingSendWorker.busy.isEmpty(); i++) {
                // Runs at most one queued main-thread task per pass, then sleeps so worker threads
                // can move. This repeats until PendingSendWorker reports busy work or about 10
                // seconds pass (500 × 20 ms).
                if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
                Thread.sleep(20);
            }
            settle();
        }
        // Waits for this chat's queue to empty and for the second row to receive its server id.
        waitFor(() -> new PendingSends(app).list(1, "user", 2).isEmpty() && a.rows.size() == 2 && a.rows.get(1).id > 0);
        settle();
        synchronized (server.store) {
            // Two stored files for two photos shows that neither photo was uploaded twice. The
            // first stored message being a.jpg shows the order was kept.
            assertEquals(2, server.store.files.size());
            assertEquals("a.jpg", server.store.messages.get(0).getString("file_name"));
        }
        ((LinearLayout) row(a, 0).findViewById(R.id.message_album)).getChildAt(0).performClick();
        // Tapping the first album thumbnail opens the fullscreen viewer on the first photo.
        assertEquals("a.jpg", shadowOf(a).getNextStartedActivity().getStringExtra(FullscreenImageActivity.EXTRA_NAME));
    }

    @Test public void albumStoredSecondPhotoFirstShowsInMediaIndexOrder() throws Exception {
        for (String n : new String[] { "b.jpg", "a.jpg" }) {
            // Sent in reverse order: b.jpg first with media index 1, then a.jpg with index 0. Both
            // are in group g1 with a count of 2.
            new ApiClient().sendFile(boris, 1, null, jpeg(), n, "image/jpeg", null, null, null, null, "g1",
                    "a.jpg".equals(n) ? 0 : 1, 2);
        }
        ChatActivity a = open("user", 2);
        // The row stored first (b.jpg) is hidden in the album, which is drawn on row 1. Its first
        // thumbnail is a.jpg, because thumbnails follow the media index and not the storage order.
        assertTrue(a.hiddenInAlbum(a.rows.get(0)));
        ((LinearLayout) row(a, 1).findViewById(R.id.message_album)).getChildAt(0).performClick();
        assertEquals("a.jpg", shadowOf(a).getNextStartedActivity().getStringExtra(FullscreenImageActivity.EXTRA_NAME));
    }

    @Test public void photoIsUploadedOnceWhenTheNetworkReturnsBeforeTheScreenTakesTheAnswer() throws Exception {
        online();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ChatActivity a = open("user", 2);
        a.openCamera();
        synchronized (server.store) { // the upload starts and waits for the server
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("kind", "photo").putExtra("path", file("photo_1.jpg", jpeg()).getAbsolutePath()));
            // Running the main looper lets the camera result start the upload, which then blocks
            // on the held store.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The main looper is not run: the answer waits for the screen while PendingSendWorker makes its pass.
        for (int i = 0; i < 500 && stored("") == null; i++) Thread.sleep(20);
        // The pauses around onNetworkBack let the worker's retry pass overlap the moment before
        // the screen handles the server's answer.
        Thread.sleep(200);
        PendingSendWorker.onNetworkBack(app);
        Thread.sleep(200);
        waitFor(() -> new PendingSends(app).list(1, "user", 2).isEmpty());
        settle();
        // One stored file shows the retry did not upload the photo a second time.
        synchronized (server.store) { assertEquals(1, server.store.files.size()); }
    }

    @Test public void cameraPhotoIsSent() throws Exception {
        online();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ChatActivity a = open("user", 2);
        a.openCamera();
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        // openCamera launches the app's own CameraActivity, which returns the kind and path of
        // what it captured.
        assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
        File photo = file("photo_1.jpg", jpeg());
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK,
                new Intent().putExtra("kind", "photo").putExtra("path", photo.getAbsolutePath()));
        // A file_url under /uploads/ shows the upload finished, not just that the message was
        // created.
        waitFor(() -> stored("") != null && stored("").optString("file_url").startsWith("/uploads/"));
        assertEquals("photo_1.jpg", stored("").getString("file_name"));
    }

    @Test public void recordedVoiceIsSentAndPlaysAtTheChosenSpeed() throws Exception {
        online();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity a = open("user", 2);
        a.findViewById(R.id.chat_mic).performClick();
        assertNotNull(a.recorder);
        // The recorder's output file is filled with 4000 zero bytes, so the stop step has data to
        // send.
        try (FileOutputStream o = new FileOutputStream(a.recFile)) { o.write(new byte[4000]); }
        // Advances the main looper clock by two seconds before the second click stops the
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(R.id.chat_mic).performClick();
        waitFor(() -> a.rows.size() == 1 && a.rows.get(0).id > 0);
        assertEquals("voice", ChatActivity.mediaKind(a.rows.get(0)));
        // One cycle from the starting rate is expected to give 1.5×.
        a.cycleVoiceRate();
        assertEquals(1.5f, VoicePlayback.rate(a), 0.01f);
        // Robolectric's MediaPlayer needs media info to prepare any data source; this gives a 5000
        // ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(a, 0).findViewById(R.id.message_voice_play).performClick();
        waitFor(() -> a.player != null && a.player.isPlaying());
        // The player is tied to the URL of the voice row that was tapped.
        assertEquals(ChatActivity.urlOf(a.rows.get(0)), a.playingUrl);
    }

    @Test public void circleOpensThePlayer() throws Exception {
        new ApiClient().sendFile(boris, 1, null, new byte[2000], "circle_1.mp4", "video/mp4", null);
        ChatActivity a = open("user", 2);
        row(a, 0).findViewById(R.id.message_circle).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CirclePlayerActivity.class.getName(), i.getComponent().getClassName());
        // The circle player receives the file URL, which ends in the uploaded name.
        assertTrue(i.getStringExtra("circle_url").endsWith("/circle_1.mp4"));
    }

    @Test public void videoRowStartsThePlayerWithItsSize() throws Exception {
        // The video cache is switched on for this test only and switched back off at its end.
        VideoCache.allowInTests = true;
        new ApiClient().sendFile(boris, 1, null, new byte[3000], "clip.mp4", "video/mp4", null);
        ChatActivity a = open("user", 2);
        row(a, 0).findViewById(R.id.message_file).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The player gets the size of the uploaded file, 3000 bytes here.
        assertEquals(3000L, i.getLongExtra("video_size", -1));
        VideoCache.allowInTests = false;
    }

    @Test public void fileRowDownloadsAndOffersAnApp() throws Exception {
        new ApiClient().sendFile(boris, 1, null, "%PDF-1.4".getBytes(), "doc.pdf", "application/pdf", null);
        ChatActivity a = open("user", 2);
        row(a, 0).findViewById(R.id.message_file).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Tapping downloads the file and then starts a chooser that wraps a view intent.
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent view = i.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped view intent carries the MIME type given at upload.
        assertEquals("application/pdf", view.getType());
    }

    @Test public void aReusedRowDropsTheVoiceResumeLink() throws Exception {
        new ApiClient().sendFile(boris, 1, null, new byte[2000], "voice_1.m4a", "audio/mp4", null);
        new ApiClient().sendFile(boris, 1, null, jpeg(), "p.jpg", "image/jpeg", null);
        ChatActivity a = open("user", 2);
        // Saves a resume point of 30 s out of 60 s for the voice message, so its row shows the
        // resume link found by the vsp1res tag.
        VoicePlayback.save(a, 1, a.rows.get(0).id, 30000, 60000);
        View voice = row(a, 0), link = voice.findViewWithTag("vsp1res");
        assertEquals(View.VISIBLE, link.getVisibility());
        // Rebinding the same view to row 1, the photo, must hide the link, so a recycled view does
        // not keep another row's link.
        a.adapter.getView(1, voice, a.findViewById(R.id.chat_messages));
        assertEquals(View.GONE, link.getVisibility());
    }
}
