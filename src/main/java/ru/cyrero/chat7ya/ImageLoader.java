/*
 * Loads bitmaps for URLs through an in-memory LRU cache and an optional disk directory of
 * downloaded bytes, which is enabled by initDisk. load answers from memory when it can; otherwise
 * a three-thread pool tries the disk file, then a local path, then an HTTP GET, and posts the
 * result to the main thread. bind wraps load for an ImageView and uses a view tag so that a reused
 * view ignores results for a URL it no longer shows. For thumbnails, decoding downsamples by
 * powers of two so the longest side comes out at most 600 px.
 */
package ru.cyrero.chat7ya;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader get() {
        return INSTANCE;
    }

    private static final int MAX_THUMB_PX = 600;

    private final LruCache<String, Bitmap> memory;
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private File diskDir;

    private ImageLoader() {
        // The budget in KB is one eighth of the maximum heap, so a 256 MB heap gives 32768 KB; it
        // never goes below 2048 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memory = new LruCache<String, Bitmap>(Math.max(maxKb, 2048)) {
            @Override protected int sizeOf(String key, Bitmap b) {
                // Sizes are counted in KB so they use the same unit as the budget passed to the
                // constructor.
                return b.getByteCount() / 1024;
            }
        };
    }

    public void initDisk(File cacheDir) {
        // The first non-null directory wins and later calls do nothing, so the disk location
        // cannot change while loads are running.
        if (diskDir != null || cacheDir == null) return;
        diskDir = new File(cacheDir, "img_thumbs");
        //noinspection ResultOfMethodCallIgnored
        diskDir.mkdirs();
    }

    public void clearAll() {
        memory.evictAll();
        if (diskDir == null) return;
        File[] files = diskDir.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /**
     * Сбросить кэш превью для URL (включая варианты с ?thumb=1/2).
     * Вызывается, когда сервер отвечает 401/403/404/410 — дальше грузить бессмысленно.
     */
    public void evict(String url) {
        if (url == null || url.isEmpty()) return;
        // Strips the query to get the base URL, then clears the base, both thumb variants and the
        // exact URL under both thumb flags: eight memory keys and eight disk files.
        int q = url.indexOf('?');
        String base = q >= 0 ? url.substring(0, q) : url;
        String[] variants = new String[] { base, base + "?thumb=1", base + "?thumb=2", url };
        for (String v : variants) {
            for (boolean thumb : new boolean[] { true, false }) {
                String key = cacheKey(v, thumb);
                memory.remove(key);
                File f = diskFile(v, thumb);
                if (f != null) f.delete();
            }
        }
    }

    /** Сразу кладёт в кэш локальный файл (без HTTP). */
    public void primeFromFile(String url, boolean thumb, File f) {
        if (url == null || f == null || !f.exists()) return;
        try {
            Bitmap b = decodeFile(f.getAbsolutePath(), thumb);
            if (b != null) memory.put(cacheKey(url, thumb), b);
        } catch (Throwable ignored) {}
    }

    public interface Callback {
        void onLoaded(Bitmap bitmap);
        void onError();
    }

    public void bind(final ImageView view, final String url, final boolean thumb) {
        if (view == null) return;
        // The tag is set before any early return, even for an empty URL, so a pending callback for
        // an earlier URL sees a mismatch and does nothing.
        view.setTag(R.id.tag_image_url, url);
        if (url == null || url.isEmpty()) {
            view.setImageBitmap(null);
            return;
        }
        Bitmap hit = memory.get(cacheKey(url, thumb));
        if (hit != null && !hit.isRecycled()) {
            view.setImageBitmap(hit);
            return;
        }
        // Clears the stale image so the view stays blank while loading.
        view.setImageBitmap(null);
        // A weak reference keeps a queued load from holding on to a view that has been discarded.
        final WeakReference<ImageView> ref = new WeakReference<>(view);
        load(url, thumb, new Callback() {
            @Override public void onLoaded(Bitmap bitmap) {
                ImageView v = ref.get();
                if (v == null) return;
                Object tag = v.getTag(R.id.tag_image_url);
                // Applies the bitmap only if the view is still bound to this exact URL.
                if (tag != null && tag.equals(url)) {
                    v.setImageBitmap(bitmap);
                }
            }
            // On failure the view simply stays blank.
            @Override public void onError() {}
        });
    }

    public Bitmap peek(String url, boolean thumb) {
        if (url == null || url.isEmpty()) return null;
        Bitmap b = memory.get(cacheKey(url, thumb));
        return (b != null && !b.isRecycled()) ? b : null;
    }

    public void load(final String url, final boolean thumb, final Callback cb) {
        if (url == null || url.isEmpty() || cb == null) return;
        final String key = cacheKey(url, thumb);
        Bitmap hit = memory.get(key);
        if (hit != null && !hit.isRecycled()) {
            // A cache hit is still posted rather than delivered directly, so the callback always
            // runs later on the main thread.
            main.post(() -> cb.onLoaded(hit));
            return;
        }
        io.execute(() -> {
            try {
                Bitmap b = loadSync(url, thumb);
                if (b != null) {
                    // Only the decoded bitmap goes into memory; loadSync has already written the
                    // raw bytes to disk.
                    memory.put(key, b);
                    main.post(() -> cb.onLoaded(b));
                } else {
                    main.post(cb::onError);
                }
            } catch (Exception ex) {
                main.post(cb::onError);
            }
        });
    }

    private Bitmap loadSync(String url, boolean thumb) throws Exception {
        File disk = diskFile(url, thumb);
        // An empty file counts as missing, and a file that fails to decode falls through to the
        // other sources.
        if (disk != null && disk.exists() && disk.length() > 0) {
            Bitmap fromDisk = decodeFile(disk.getAbsolutePath(), thumb);
            if (fromDisk != null) return fromDisk;
        }

        // For local:, the rest of the string is used as a raw path; for file:, the URI path is
        // used. Neither case writes to the disk cache.
        if (url.startsWith("local:") || url.startsWith("file:")) {
            String path = url.startsWith("local:")
                    ? url.substring("local:".length())
                    : Uri.parse(url).getPath();
            return path != null ? decodeFile(path, thumb) : null;
        }

        // Any URL that starts with "http" is used as is; anything else is treated as relative to
        // the API base.
        String full = url.startsWith("http")
                ? url
                : ApiClient.apiBase + url;

        MainThreadGuard.check("image");
        HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        MediaAuth.apply(conn, full);

        int code = conn.getResponseCode();
        byte[] data;
        if (code < 200 || code >= 300) {
            conn.disconnect();
            // ресурса нет или нужна авторизация; повторно грузить бессмысленно
            if (code == 404 || code == 401 || code == 403 || code == 410) evict(url);
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            data = readAll(in);
        }
        conn.disconnect();
        if (data == null || data.length == 0) return null;

        // The original bytes are stored, not the downsampled bitmap, so the thumb and full
        // variants of one URL keep separate copies.
        if (disk != null) {
            try (FileOutputStream fos = new FileOutputStream(disk)) {
                fos.write(data);
            } catch (Exception ignored) {}
        }
        return decodeBytes(data, thumb);
    }

    /**
     * A thumb decode takes two passes: the first reads only the dimensions, and the second decodes
     * using the sample size worked out from them.
     */
    private static Bitmap decodeFile(String path, boolean thumb) {
        if (!thumb) return BitmapFactory.decodeFile(path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return BitmapFactory.decodeFile(path, decodeOptions(bounds.outWidth, bounds.outHeight));
    }

    private static Bitmap decodeBytes(byte[] data, boolean thumb) {
        if (!thumb) return BitmapFactory.decodeByteArray(data, 0, data.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions(bounds.outWidth, bounds.outHeight));
    }

    private static BitmapFactory.Options decodeOptions(int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = Math.max(1, sampleSize(w, h, MAX_THUMB_PX));
        return opts;
    }

    private static int sampleSize(int w, int h, int maxPx) {
        // If the bounds pass failed to read dimensions, sampling falls back to 1.
        if (w <= 0 || h <= 0) return 1;
        int sample = 1;
        int largest = Math.max(w, h);
        while (largest / sample > maxPx) sample *= 2;
        return sample;
    }

    private File diskFile(String url, boolean thumb) {
        if (diskDir == null) return null;
        // The name is the hex String.hashCode of the URL plus a thumb or full suffix, so each URL
        // variant maps to its own file.
        String name = Integer.toHexString(url.hashCode()) + (thumb ? "_t" : "_f") + ".bin";
        return new File(diskDir, name);
    }

    private static String cacheKey(String url, boolean thumb) {
        // The prefix keeps the thumb and full bitmaps of one URL under separate keys.
        return (thumb ? "t:" : "f:") + url;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
