package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Удалённые флаги типов медиа: серверный блок `MEDIA_FLAGS = { images: true,
 * files: false, voice: true, circles: false }` в HTML основной страницы.
 *
 * При любом сбое парсинга/сети остаётся последнее известное состояние (или
 * дефолты: картинки и голосовые включены, файлы и кружки выключены).
 */
final class MediaFlags {
    private static final String PREFS = "7ya_media_flags";
    static volatile String urlChat = "https://messenger.example/chat";
    /** Перепроверка не чаще 1 раза в полчаса. */
    private static final long REFRESH_MS = 30L * 60 * 1000;
    /**
     * Set before the request, so callers inside the window skip even while a fetch runs. Reset to
     * 0 on failure to allow an immediate retry.
     */
    private static volatile long lastFetchAt = 0;

    // Формат намеренно простой, чтобы парсился без JSON-зависимости:
    // строки вида `images:true` внутри MEDIA_FLAGS = {…}.
    private static final Pattern BLOCK = Pattern.compile(
            "MEDIA_FLAGS\\s*=\\s*\\{([^}]*)\\}");
    /**
     * A single thread runs fetches one at a time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private MediaFlags() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * These defaults must match the ones in parse and in the comparison in refresh.
     */
    static boolean circles(Context c) { return prefs(c).getBoolean("circles", false); }
    static boolean files(Context c) { return prefs(c).getBoolean("files", false); }
    static boolean images(Context c) { return prefs(c).getBoolean("images", true); }
    static boolean voice(Context c) { return prefs(c).getBoolean("voice", true); }

    /** Разбирает MEDIA_FLAGS из HTML. Возвращает массив 4 значений в порядке
     *  [images, files, voice, circles] или null, если блока нет. Берёт ТОЛЬКО
     *  `:true`/`:false`, прочие поля игнорирует; отсутствующий флаг получает дефолт. */
    static boolean[] parse(String html) {
        if (html == null) return null;
        Matcher m = BLOCK.matcher(html);
        // No block means null; the stored values stay.
        if (!m.find()) return null;
        String inside = m.group(1);
        return new boolean[]{
                flag(inside, "images", true),
                flag(inside, "files", false),
                flag(inside, "voice", true),
                flag(inside, "circles", false)
        };
    }

    private static boolean flag(String inside, String key, boolean dflt) {
        // \b stops a longer name ending in the key from matching. Only the first occurrence
        // counts.
        Matcher f = Pattern.compile("\\b" + key + "\\s*:\\s*(true|false)").matcher(inside);
        return f.find() ? "true".equals(f.group(1)) : dflt;
    }

    /** Обновляет флаги с сервера. Реальная сеть не чаще раза в {@link #REFRESH_MS}.
     *  Колбэк (если задан) зовётся на фоновом потоке, когда значения изменились. */
    static void refresh(final Context ctx, final Runnable onChanged) {
        long now = System.currentTimeMillis();
        if (now - lastFetchAt < REFRESH_MS) return;
        lastFetchAt = now;
        final Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            HttpURLConnection c = null;
            try {
                MainThreadGuard.check("flags");
                c = (HttpURLConnection) new URL(urlChat).openConnection();
                c.setConnectTimeout(10_000);
                c.setReadTimeout(15_000);
                // Range ограничивает объём, но потолок на чтение держим всё равно.
                c.setRequestProperty("Range", "bytes=0-65535");
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) { lastFetchAt = 0; return; }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192]; int r;
                    // The size is checked before each write, so the buffer can reach 400000 plus
                    // one 8192-byte read.
                    while ((r = in.read(buf)) >= 0 && bo.size() < 400_000) {
                        bo.write(buf, 0, r);
                    }
                }
                boolean[] v = parse(new String(bo.toByteArray(), StandardCharsets.UTF_8));
                // Unlike a failure, a missing block keeps lastFetchAt, so the next attempt waits
                // the full 30 minutes.
                if (v == null) return;
                SharedPreferences p = prefs(app);
                // The contains check makes the first successful fetch count as a change even when
                // the values equal the defaults.
                boolean changed = !(p.getBoolean("images", true) == v[0]
                        && p.getBoolean("files", false) == v[1]
                        && p.getBoolean("voice", true) == v[2]
                        && p.getBoolean("circles", false) == v[3] && p.contains("circles"));
                p.edit().putBoolean("images", v[0]).putBoolean("files", v[1])
                        .putBoolean("voice", v[2]).putBoolean("circles", v[3]).apply();
                // Runs on the executor thread, not the main thread.
                if (changed && onChanged != null) onChanged.run();
            } catch (Exception ignored) {
                lastFetchAt = 0; // сбой — следующий вызов попробует снова
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

}
