package ru.cyrero.chat7ya;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Кэш видео-вложений: файл скачивается целиком в каталог кэша, и плеер идёт по
 * локальному файлу, а не тянет удалёнку.
 *
 * ?lite=1: для наших .mp4/.mov из /uploads/ запрашивается ужатая версия. Если сервер
 * ответил X-7ya-Lite:pending (ужатой версии ещё нет), отдаётся оригинал — берём его из
 * кэша или кладём под именем оригинального адреса.
 */
final class VideoCache {
    /** сколько самых свежих видео держим в кэше */
    static final int KEEP = 8;
    /** не качаем видео крупнее этого (110 МБ) */
    static final long MAX_BYTES = 110L << 20;
    /** под Robolectric сеть не трогаем, пока тест это явно не разрешит */
    static volatile boolean allowInTests = false;

    private VideoCache() {}

    static File dir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "video");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** стабильное имя по адресу: повторная загрузка того же видео ложится в один файл */
    static File fileFor(Context ctx, String url) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The first 12 hash bytes give a 24-character hex name.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", h[i]));
            return new File(dir(ctx), sb + ".mp4");
        } catch (Exception e) { return null; }
    }

    /** адрес → адрес с ?lite=1 (только наш и только .mp4/.mov); с якорём/запросом не трогаем */
    static String liteUrl(String url) {
        if (url == null || !MediaAuth.isOurServer(url)) return url;
        // Appending "?lite=1" to an address that already has a query or fragment would produce a
        // malformed address.
        if (url.indexOf('?') >= 0 || url.indexOf('#') >= 0) return url;
        String low = url.toLowerCase(Locale.ROOT);
        if (low.contains("/uploads/") && (low.endsWith(".mp4") || low.endsWith(".mov")))
            return url + "?lite=1";
        return url;
    }

    static boolean isLite(String url) {
        return url != null && url.endsWith("?lite=1");
    }

    /** обратный путь: ?lite=1 → оригинал */
    static String originalOf(String url) {
        // Strips the seven characters of "?lite=1", e.g. "/uploads/a.mp4?lite=1" becomes
        // "/uploads/a.mp4".
        return isLite(url) ? url.substring(0, url.length() - 7) : url;
    }

    /** размер по Content-Range/Content-Length: сначала HEAD, затем GET с Range.
     *  -1 — неизвестно (сеть/сервер/тест). */
    static long sizeOf(String url) {
        if (url == null || url.isEmpty()) return -1;
        if (!allowInTests && "robolectric".equals(Build.FINGERPRINT)) return -1;
        long n = headLength(url, false);
        return n > 0 ? n : headLength(url, true);
    }

    private static long headLength(String url, boolean ranged) {
        HttpURLConnection c = null;
        try {
            MainThreadGuard.check("video");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(ranged ? "GET" : "HEAD");
            c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000);
            // A redirect reply is not 200 or 206, so it yields -1.
            c.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> h : MediaAuth.headers(url).entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            if (ranged) c.setRequestProperty("Range", "bytes=0-0");
            int code = c.getResponseCode();
            // Returning -1 here lets sizeOf fall back to the ranged GET.
            if (!ranged && (code == HttpURLConnection.HTTP_BAD_METHOD
                    || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED)) return -1; // HEAD не поддержан — sizeOf попробует Range-GET
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return -1;
            String cr = c.getHeaderField("Content-Range"); // «bytes 0-0/104857600»
            if (cr != null && cr.contains("/")) {
                try {
                    // In a ranged reply Content-Length is 1, so the total after the slash is used:
                    // "bytes 0-0/104857600" gives 104857600.
                    long total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                    if (total > 0) return total;
                } catch (NumberFormatException ignored) {}
            }
            long len = c.getContentLengthLong();
            return len > 0 ? len : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** уже скачанный файл по адресу, иначе null */
    static File cached(Context ctx, String url) {
        File f = fileFor(ctx, url);
        // An empty file does not count as cached.
        return (f != null && f.isFile() && f.length() > 0) ? f : null;
    }

    /** прогресс скачивания: done/total в байтах */
    interface Progress { void on(long done, long total); }

    /** тянет видео в кэш с лимитом MAX_BYTES; прогресс-коллбэк идёт в фоновом потоке;
     *  если cancel стал true — обрываем и стираем .part.
     *  null=ошибка/неизвестный размер/больше лимита/отменено. */
    static File download(Context ctx, String url, Progress progress, AtomicBoolean cancel) {
        return download(ctx, url, progress, cancel, MAX_BYTES);
    }

    /** то же, но лимит — меньшее из MAX_BYTES и maxBytes */
    static File download(Context ctx, String url, Progress progress, AtomicBoolean cancel, long maxBytes) {
        if (!allowInTests && "robolectric".equals(Build.FINGERPRINT)) return null;
        File hit = cached(ctx, url);
        // Touching the timestamp makes trim() treat a reused video as recent and keep it.
        if (hit != null) { hit.setLastModified(System.currentTimeMillis()); return hit; }
        File dst = fileFor(ctx, url);
        if (dst == null) return null;
        File part = new File(dst.getPath() + ".part");
        HttpURLConnection c = null;
        try {
            MainThreadGuard.check("video");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12_000);
            c.setReadTimeout(30_000);
            for (Map.Entry<String, String> h : MediaAuth.headers(url).entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            c.setRequestProperty("Accept-Encoding", "identity"); // размер файла должен совпасть с Content-Length
            // Only a full 200 reply is accepted; 206 and redirects give null.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            long total = c.getContentLengthLong();
            // The cap is the smaller limit; a maxBytes above MAX_BYTES (115343360 bytes) still
            // caps at MAX_BYTES.
            if (total <= 0 || total > Math.min(MAX_BYTES, maxBytes)) return null;
            // In the pending case the file is stored under the original address, so a later
            // request for either address finds it through cached().
            if (isLite(url) && "pending".equals(c.getHeaderField("X-7ya-Lite"))) {
                // ужатой версии ещё нет, сервер отдаёт оригинал — кладём его под именем оригинала
                File orig = cached(ctx, originalOf(url));
                if (orig != null) return orig;
                dst = fileFor(ctx, originalOf(url));
                if (dst == null) return null;
                part = new File(dst.getPath() + ".part");
            }
            long done = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n); done += n;
                    if (progress != null) progress.on(done, total);
                    // Cancel is ignored once the last byte has arrived, so a finished download is
                    // kept rather than deleted.
                    if (cancel != null && cancel.get() && done != total) { part.delete(); return null; }
                    // Stops at Content-Length instead of waiting for end of stream; extra bytes
                    // from the server are never written.
                    if (done == total) break;
                }
            }
            // Only a complete file is renamed to the .mp4 name, so cached() and trim() never see a
            // partial download.
            if (done != total || !part.renameTo(dst)) { part.delete(); return null; }
            trim(ctx);
            return dst;
        } catch (Exception e) {
            part.delete(); return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** оставляем KEEP самых свежих по времени изменения, остальное — на выкид */
    static void trim(Context ctx) {
        File[] fs = dir(ctx).listFiles((d, n) -> n.endsWith(".mp4"));
        if (fs == null || fs.length <= KEEP) return;
        // Newest first, so everything from index KEEP on is the oldest.
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = KEEP; i < fs.length; i++) fs[i].delete();
    }
}
