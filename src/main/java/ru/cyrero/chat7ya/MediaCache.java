package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;

/**
 * Дисковый кэш медиа и миниатюр в cache-каталоге приложения.
 * Общий объём держится под LIMIT_BYTES (см. trim()).
 */
final class MediaCache {
    /** Лимит общего объёма. При превышении сносим самые давно
     *  открывавшиеся файлы (по lastModified). */
    static final long LIMIT_BYTES = 200L * 1024 * 1024;
    /** Файлы больше этого в кэш не кладутся. */
    static final long MAX_FILE_BYTES = 40L * 1024 * 1024;

    /** Кэш-каталог; задаётся в init(). */
    private static volatile java.io.File dir;
    /** Общий монитор для trim и clearAll. */
    private static final Object LOCK = new Object();
    /** Кто сейчас качает ключ: второй читатель того же медиа ждёт и берёт
     *  готовое из кэша, а не стартует вторую загрузку. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Object> INFLIGHT =
            new java.util.concurrent.ConcurrentHashMap<>();

    private MediaCache() {}

    static void init(Context ctx) {
        if (dir != null || ctx == null) return;
        java.io.File d = new java.io.File(ctx.getApplicationContext().getCacheDir(), "media");
        d.mkdirs();
        dir = d;
    }

    /** Ключ по URL без query и без адреса сервера, чтобы один и тот же файл
     *  находился при любых параметрах в строке. */
    static String key(String url) {
        String c = url == null ? "" : url;
        int q = c.indexOf('?');
        if (q >= 0) c = c.substring(0, q);
        // Strips the host so an absolute URL and its relative path share one key. fetchNow
        // prepends this same host to relative URLs.
        if (c.startsWith(ApiClient.apiBase)) c = c.substring(ApiClient.apiBase.length());
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(c.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 12 of the 20 SHA-1 bytes are used, giving a 24-char hex name.
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            // Fallback name is the hex of String.hashCode, at most 8 chars.
            return Integer.toHexString(c.hashCode());
        }
    }

    private static String ext(String url) {
        String c = url == null ? "" : url;
        int q = c.indexOf('?');
        if (q >= 0) c = c.substring(0, q);
        int dot = c.lastIndexOf('.');
        int slash = c.lastIndexOf('/');
        // Keeps the suffix only if the dot comes after the last slash and the suffix is at most 6
        // chars with the dot. "/a/b.jpeg" gives ".jpeg"; "/v1.2/file" gives ".bin".
        if (dot > slash && (c.length() - dot) <= 6) return c.substring(dot);
        return ".bin";
    }

    private static java.io.File fileFor(String url) {
        java.io.File d = dir;
        if (d == null) return null;
        // Recreates the directory, since clearAll may have renamed it away after init.
        d.mkdirs();
        return new java.io.File(d, key(url) + ext(url));
    }

    private static java.io.File thumbFor(String url) {
        java.io.File d = dir;
        if (d == null) return null;
        return new java.io.File(d, key(url) + "_thumb.jpg");
    }

    /** Мгновенный путь к реальному файлу медиа из кэша (и «трогает» его
     *  по времени — чтобы trim() вычищал редко открываемое). Без сети. */
    static java.io.File cached(String url) {
        java.io.File f = fileFor(url);
        if (f != null && f.exists() && f.length() > 0) {
            // mtime serves as last-access time; trim deletes in ascending mtime order.
            f.setLastModified(System.currentTimeMillis()); // «открыт недавно»: самый дешёвый трекинг
            return f;
        }
        return null;
    }

    /** Блокирующая загрузка в кэш (зовётся в фоновом потоке).
     *  Возвращает файл или null. */
    static java.io.File fetch(String url) {
        if (url == null || url.isEmpty()) return null;
        java.io.File hit = cached(url);
        if (hit != null) return hit;
        // Повторная проверка кэша уже внутри лока: файл мог скачать другой поток.
        Object lock = INFLIGHT.computeIfAbsent(key(url), k -> new Object());
        synchronized (lock) {
            try {
                hit = cached(url);
                if (hit != null) return hit;
                return fetchNow(url);
            } finally {
                // Two-argument remove drops the entry only if it still maps to this lock.
                INFLIGHT.remove(key(url), lock);
            }
        }
    }

    private static java.io.File fetchNow(String url) {
        java.io.File out = fileFor(url);
        if (out == null) return null;
        String full = url.startsWith("http") ? url : ApiClient.apiBase + url;
        // Уникальный tmp на поток: параллельные загрузки не пишут в один файл.
        java.io.File tmp = new java.io.File(out.getParentFile(),
                out.getName() + ".part" + Thread.currentThread().getId());
        HttpURLConnection conn = null;
        try {
            MainThreadGuard.check("media");
            conn = (HttpURLConnection) new java.net.URL(full).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(30000);
            MediaAuth.apply(conn, full);
            int code = conn.getResponseCode();
            // Мёртвые/запретные ссылки не кэшируем и убираем их следы из кэша.
            if (code == 401 || code == 403 || code == 404 || code == 410) {
                evict(url);
                return null;
            }
            if (code < 200 || code >= 300) return null;
            long len = conn.getContentLengthLong();
            // An unknown length (-1) passes; the loop below enforces the cap.
            if (len > MAX_FILE_BYTES) {
                return null;
            }
            long total = 0;
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.OutputStream o = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[32 * 1024];
                int r;
                while ((r = in.read(buf)) >= 0) {
                    o.write(buf, 0, r);
                    total += r;
                    // страховка на случай неверного Content-Length
                    if (total > MAX_FILE_BYTES) throw new Exception("too big");
                }
            }
            // An empty body or a failed rename returns whatever the cache already holds, possibly
            // null.
            if (total <= 0 || !tmp.renameTo(out)) {
                tmp.delete();
                return cached(url); // берём то, что уже лежит в кэше
            }
            // Runs after every successful write, so the limit is checked per added file.
            trim();
            return out;
        } catch (Exception e) {
            tmp.delete();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Кладёт имеющийся локально файл в кэш под ключом url — без сетевой
     *  загрузки. Если файл уже в кэше, ничего не делает. */
    static void put(String url, java.io.File src) {
        if (url == null || src == null || !src.exists() || src.length() > MAX_FILE_BYTES) return;
        java.io.File out = fileFor(url);
        // An existing cache file is never overwritten.
        if (out == null || out.exists()) return;
        java.io.File tmp = new java.io.File(out.getParentFile(),
                out.getName() + ".put");
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream o = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[32 * 1024];
            int r;
            while ((r = in.read(buf)) >= 0) o.write(buf, 0, r);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(out)) tmp.delete();
        trim();
    }

    // ---- миниатюры (рядом, та же политика чистки) ----

    static Bitmap cachedThumb(String url) {
        java.io.File f = thumbFor(url);
        if (f == null || !f.exists() || f.length() == 0) return null;
        // Catching Throwable also covers OutOfMemoryError from decoding.
        try { return BitmapFactory.decodeFile(f.getAbsolutePath()); }
        catch (Throwable t) { return null; }
    }

    static void putThumb(String url, Bitmap bmp) {
        java.io.File f = thumbFor(url);
        if (f == null || bmp == null) return;
        try {
            // Масштабируем вниз до 320 px по большей стороне.
            Bitmap small = bmp;
            // 1280x720 gives s = 0.25 and 320x180. Math.max(1, …) keeps very thin images at least
            // 1 px wide.
            int max = Math.max(bmp.getWidth(), bmp.getHeight());
            if (max > 320) {
                float s = 320f / max;
                small = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(bmp.getWidth() * s)),
                        Math.max(1, Math.round(bmp.getHeight() * s)), true);
            }
            java.io.File tmp = new java.io.File(f.getParentFile(), f.getName() + ".tmp");
            try (java.io.OutputStream o = new java.io.FileOutputStream(tmp)) {
                small.compress(Bitmap.CompressFormat.JPEG, 82, o);
            }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Throwable ignored) {}
    }

    /** Удалить закэшированный файл и миниатюру по URL, а также
     *  сбросить картинку в ImageLoader. */
    static void evict(String url) {
        if (url == null || url.isEmpty()) return;
        java.io.File f = fileFor(url);
        java.io.File t = thumbFor(url);
        if (f != null) f.delete();
        if (t != null) t.delete();
        // Also drops the in-memory copy, so a revoked image is not shown from ImageLoader.
        ImageLoader.get().evict(url);
    }

    /** Чистка по LRU-mtime: держимся под LIMIT_BYTES, сносим с запасом
     *  до 80%, чтобы не дёргать trim на каждом файле. */
    static void trim() {
        java.io.File d = dir;
        if (d == null) return;
        synchronized (LOCK) {
        // Every file in the directory counts, including thumbnails and leftover .part/.tmp files.
        java.io.File[] files = d.listFiles();
        if (files == null) return;
        long total = 0;
        for (java.io.File f : files) total += f.length();
        if (total <= LIMIT_BYTES) return;
        // mtime is read once per file: cached() may touch a file during the sort.
        final java.util.Map<java.io.File, Long> mtime = new java.util.HashMap<>();
        for (java.io.File f : files) mtime.put(f, f.lastModified());
        java.util.Arrays.sort(files, (a, b)
                -> Long.compare(mtime.get(a), mtime.get(b)));
        // 80% of 200 MiB is 160 MiB. A 210 MiB total deletes the oldest files until at most 160
        // MiB remains.
        long target = (long)(LIMIT_BYTES * 0.8);
        for (java.io.File f : files) {
            if (total <= target) break;
            long sz = f.length();
            f.delete();
            total -= sz;
        }
        }
    }

    /** «Очистить кэш»: каталог переименовывается в media_gone_* и удаляется
     *  фоновым потоком; если переименовать не вышло — удаляется сразу. */
    static void clearAll(Context ctx) {
        // ctx must be non-null; unlike init there is no null check.
        java.io.File d = new java.io.File(ctx.getApplicationContext().getCacheDir(), "media");
        synchronized (LOCK) {
            if (d.exists()) {
                java.io.File gone = new java.io.File(d.getParentFile(),
                        "media_gone_" + System.currentTimeMillis());
                // The rename is quick, so the tree is deleted off this thread while a fresh empty
                // directory is made below.
                if (d.renameTo(gone)) {
                    new Thread(() -> { ChatStore.deleteTree(gone); }).start();
                } else {
                    ChatStore.deleteTree(d);
                }
            }
            // Recreates the directory under the same LOCK as trim, so it exists again on return.
            d.mkdirs();
        }
    }
}
