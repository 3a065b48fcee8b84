/*
 * Shows GIFs, animated WebP and stickers in image views. A static thumbnail comes from
 * ImageLoader, and on API 28+ the full file is fetched through MediaCache on a two-thread pool,
 * decoded with ImageDecoder and started on the main thread. The R.id.tag_anim_url tag links each
 * request to its view: play sets it, stop clears it, and a finished decode is applied only if the
 * tag still matches. bind stops any previous animation before starting a new one.
 */
package ru.cyrero.chat7ya;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GIF, анимированный WebP и стикеры в чате: статичное превью,
 * а настоящая анимация — только на API 28+ ([AnimatedImageDrawable]).
 */
final class AnimatedMedia {

    private AnimatedMedia() {}

    /** Предельная сторона декода анимации: крупнее — уменьшаем степенью двойки. */
    static final int MAX_SIDE_PX = 720;

    // --- диагностика ---------------------------------------------------------
    static volatile int shown;
    static volatile int started;

    /**
     * Shared by play for fetch and decode work, so at most two files load at once.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** "sticker", "gif" или null по имени файла в url. */
    static String kindOfUrl(String url) {
        // Drops the query and the path, lowercases the name, then checks its ending. The sticker
        // check runs first, so b.sticker.gif counts as a sticker, while clip.gif.webp counts as a
        // gif.
        if (url == null) return null;
        String n = url;
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        int s = n.lastIndexOf('/');
        if (s >= 0) n = n.substring(s + 1);
        n = n.toLowerCase(Locale.ROOT);
        if (n.contains(".sticker.") && (n.endsWith(".webp") || n.endsWith(".png")
                || n.endsWith(".gif"))) return "sticker";
        if (n.endsWith(".gif") || n.endsWith(".gif.webp")) return "gif";
        return null;
    }

    /** Короткая подпись на бейдже. */
    static String label(String url) {
        String k = kindOfUrl(url);
        return "sticker".equals(k) ? "Стикер" : "gif".equals(k) ? "GIF" : null;
    }

    static boolean canAnimate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Остановить анимацию и отвязать url анимации от картинки. */
    static void stop(ImageView iv) {
        if (iv == null) return;
        Drawable d = iv.getDrawable();
        if (d instanceof Animatable) {
            try {
                ((Animatable) d).stop();
            } catch (Exception ignored) {}
        }
        // Clearing the tag makes any decode still in flight discard its result.
        iv.setTag(R.id.tag_anim_url, null);
    }

    /** Показать статичное превью и при play запустить анимацию. */
    static void bind(ImageView iv, String url, boolean play) {
        if (iv == null || url == null || url.isEmpty()) return;
        // Stopping first halts the old animation and detaches its pending url before the new
        // thumbnail binds.
        stop(iv);
        ImageLoader.get().bind(iv, ChatActivity.thumbUrl(url), true);
        if (play) play(iv, url);
    }

    /** Скачать файл в фоне, декодировать и запустить анимацию, если картинка всё ещё ждёт этот url. */
    static void play(ImageView iv, String url) {
        if (iv == null || url == null || !canAnimate()) return;
        // Set on the calling thread before the work is queued, so a later stop, or another play on
        // this view, replaces it.
        iv.setTag(R.id.tag_anim_url, url);
        // Held weakly so that queued work does not keep a discarded view alive.
        WeakReference<ImageView> ref = new WeakReference<>(iv);
        Resources res = iv.getResources();
        IO.execute(() -> {
            Drawable drawable = null;
            File f = null;
            try {
                f = MediaCache.fetch(url);
                // файлы больше 9 МБ не декодируем как анимацию
                if (f != null && f.length() <= 9L * 1024 * 1024) {
                    drawable = decode(ImageDecoder.createSource(ByteBuffer.wrap(Files.readAllBytes(f.toPath()))));
                }
            } catch (Throwable ignored) {}
            // Falls back to a full-size static bitmap; if both decodes fail, nothing is posted and
            // the thumbnail stays.
            if (drawable == null && f != null) {
                // декод упал — хотя бы статичная картинка
                try {
                    Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (bm != null) drawable = new BitmapDrawable(res, bm);
                } catch (Throwable ignored) {}
            }
            final Drawable result = drawable;
            if (result == null) return;
            MAIN.post(() -> {
                ImageView v = ref.get();
                if (v == null || !url.equals(v.getTag(R.id.tag_anim_url))) return;
                // Records the shown image under an anim: key, which differs from the plain url.
                v.setTag(R.id.tag_image_url, "anim:" + url);
                v.setImageDrawable(result);
                shown++;
                if (result instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) result).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    ((AnimatedImageDrawable) result).start();
                    started++;
                }
            });
        });
    }

    /** Декод байтов в (возможно анимированный) Drawable; до API 28 или при ошибке — null. */
    static Drawable decodeBytes(byte[] bytes) {
        // Returns null below API 28, on null bytes or on any decode error, so a null result means
        // no drawable was produced.
        if (!canAnimate() || bytes == null) return null;
        try {
            return decode(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Декод с даунскейлом под MAX_SIDE_PX. */
    private static Drawable decode(ImageDecoder.Source src) throws Exception {
        return ImageDecoder.decodeDrawable(src, (decoder, info, s) -> {
            Size size = info.getSize();
            int w = size.getWidth(), h = size.getHeight();
            int sample = 1;
            int longest = Math.max(w, h);
            while (longest / (sample * 2) >= MAX_SIDE_PX) sample *= 2;
            if (sample > 1) decoder.setTargetSampleSize(sample);
        });
    }
}
