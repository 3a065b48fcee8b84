/*
 * Fetches a server-rendered poster image for an uploaded video and records the video's duration,
 * which the server sends in a response header. fetch does a GET for the poster bytes, and
 * fetchDuration does a HEAD only when no duration is stored yet. Both save the header through
 * saveDuration, keyed by MediaCache.key of the file URL in a private preferences file. durationMs
 * reads the value back, format turns milliseconds into a clock string, and isVideoUrl gates both
 * network calls.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Постер видео в пузыре: запрос файла с ?poster=1, длительность из заголовка
// X-7ya-Duration сохраняется в SharedPreferences.
final class VideoPoster {
    private VideoPoster() {}

    private static final String PREFS = "th1_poster";
    /**
     * This is the size cap of the duration store: once it holds more than this many entries, it is
     * wiped on the next write.
     */
    private static final int MAX_PREFS = 800;
    /**
     * This is the largest poster body accepted, 2 MiB. Anything bigger is dropped rather than
     * decoded.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * The query is cut off before the check, so /uploads/clip.MP4?t=3 counts as video. The path
     * must contain /uploads/ and end in one of four extensions.
     */
    static boolean isVideoUrl(String fileUrl) {
        if (fileUrl == null) return false;
        String u = fileUrl;
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        u = u.toLowerCase(Locale.US);
        return u.contains("/uploads/") && (u.endsWith(".mp4") || u.endsWith(".mov")
                || u.endsWith(".webm") || u.endsWith(".m4v"));
    }

    /** Загружает и декодирует постер видео; null при ошибке, пустом или слишком большом ответе. */
    static Bitmap fetch(Context ctx, String absUrl, String fileUrl) {
        if (!isVideoUrl(fileUrl) || absUrl == null || absUrl.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(absUrl + "?poster=1").openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            MediaAuth.apply(conn, absUrl);
            // Any non-200 status gives null. The duration is saved before the body is read, so it
            // is kept even if the image then proves too big or undecodable.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Длительность берётся из заголовка этого же ответа.
            saveDuration(ctx, fileUrl, conn.getHeaderField("X-7ya-Duration"));
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int total = 0, n;
                // The running total is checked after every read, so a body just over 2 MiB stops
                // the loop and returns null without decoding anything.
                while ((n = in.read(buf)) >= 0) {
                    total += n;
                    // Ограничиваем размер ответа.
                    if (total > MAX_BYTES) return null;
                    bos.write(buf, 0, n);
                }
                data = bos.toByteArray();
            }
            if (data.length == 0) return null;
            // decodeByteArray returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** HEAD-запрос постера ради заголовка длительности, если она ещё не сохранена. */
    static void fetchDuration(Context ctx, String absUrl, String fileUrl) {
        if (!isVideoUrl(fileUrl) || absUrl == null || absUrl.isEmpty()) return;
        // A stored positive duration skips the request. A stored zero, like a missing entry, leads
        // to a new HEAD.
        if (durationMs(ctx, fileUrl) > 0) return;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(absUrl + "?poster=1").openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("HEAD");
            MediaAuth.apply(conn, absUrl);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                saveDuration(ctx, fileUrl, conn.getHeaderField("X-7ya-Duration"));
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void saveDuration(Context ctx, String fileUrl, String header) {
        if (ctx == null || header == null) return;
        try {
            // The header is read as seconds, possibly fractional, so 12.5 becomes 12500 ms. A
            // non-number throws and is ignored, and a negative value is dropped.
            long ms = Math.round(Double.parseDouble(header.trim()) * 1000.0);
            if (ms < 0) return;
            SharedPreferences p = prefs(ctx);
            SharedPreferences.Editor e = p.edit();
            // Clear and the new put go into the same editor, and an editor applies clear before
            // its puts, so the new value survives the wipe.
            if (p.getAll().size() > MAX_PREFS) e.clear();
            e.putLong(MediaCache.key(fileUrl), ms).apply();
        } catch (Exception ignored) {}
    }

    static long durationMs(Context ctx, String fileUrl) {
        if (ctx == null || fileUrl == null) return -1;
        // -1 means unknown. A missing entry and any error while reading both give -1.
        try { return prefs(ctx).getLong(MediaCache.key(fileUrl), -1); } catch (Exception e) { return -1; }
    }

    static String format(long ms) {
        // The value is rounded to whole seconds: 3725000 ms gives 1:02:05, 65400 ms gives 1:05,
        // and a negative value gives 0:00.
        long s = Math.max(0, Math.round(ms / 1000.0));
        long h = s / 3600, m = (s % 3600) / 60, r = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, r)
                : String.format(Locale.US, "%d:%02d", m, r);
    }
}
