package ru.cyrero.chat7ya;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальное хранилище мессенджера по учётке: последний список чатов (чтобы показать его сразу
 * при входе) и снимки экранов («favorites», «kids», хвосты диалогов…).
 *
 * Лежит в files/chatstore/u&lt;id&gt;/ — у каждого аккаунта своя папка; при выходе стирается
 * целиком ({@link #clearAll}). Писать можно из любого потока.
 */
final class ChatStore {

    private static final String DIR = "chatstore";
    private static final Object LOCK = new Object();

    /** Слушатели «что-то в чатах поменялось»; вызываются на главном потоке. */
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean POSTED = new AtomicBoolean();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ChatStore() {}

    // ─── снимки ─────────────────────────────────────────────────────────────

    /** Сохранённый снимок под ключом или null. */
    static String readExtra(Context c, int userId, String key) {
        return read(c, userId, "x_" + safe(key));
    }

    /** Сохранить снимок; null — удалить. */
    static void writeExtra(Context c, int userId, String key, String value) {
        write(c, userId, "x_" + safe(key), value);
    }

    // ─── список чатов ───────────────────────────────────────────────────────

    /** Последний ответ /chats/summary (как есть) или null. */
    static String readList(Context c, int userId) {
        return read(c, userId, "list");
    }

    static void writeList(Context c, int userId, String json) {
        write(c, userId, "list", json);
    }

    /**
     * Чат прочитан (здесь или на другом устройстве): в сохранённом списке (массив строк
     * {kind, id, unread, manual_unread}) обнулить его непрочитанные и снять отметку «непрочитано».
     */
    static void clearListUnread(Context c, int userId, String kind, int id) {
        if (id <= 0 || kind == null) return;
        String k = "group".equals(kind) ? "group" : "user";
        synchronized (LOCK) {
            String raw = readList(c, userId);
            if (raw == null) return;
            try {
                JSONArray rows = new JSONArray(raw);
                boolean changed = false;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject r = rows.optJSONObject(i);
                    if (r == null || !k.equals(r.optString("kind")) || r.optInt("id") != id) continue;
                    if (r.optInt("unread") != 0 || r.optBoolean("manual_unread")) {
                        r.put("unread", 0);
                        // Reading a chat also drops the user's own "unread" mark, as the server does.
                        r.put("manual_unread", false);
                        changed = true;
                    }
                }
                if (changed) writeList(c, userId, rows.toString());
            } catch (Exception ignored) {
                // A list that does not parse is left as it is; the next load replaces it.
            }
        }
    }

    // ─── слушатели ──────────────────────────────────────────────────────────

    static void addListener(Runnable l) {
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void removeListener(Runnable l) {
        LISTENERS.remove(l);
    }

    /**
     * Сообщить слушателям, что список чатов стоит перерисовать. Из любого потока; слушатели
     * вызываются на главном, несколько вызовов подряд сливаются в один.
     */
    static void notifyChanged() {
        if (!POSTED.compareAndSet(false, true)) return;
        MAIN.post(() -> {
            POSTED.set(false);
            for (Runnable l : LISTENERS) {
                try { l.run(); } catch (Exception ignored) {}
            }
        });
    }

    // ─── очистка ────────────────────────────────────────────────────────────

    /** Выход из аккаунта: стереть данные всех учёток. */
    static void clearAll(Context c) {
        synchronized (LOCK) {
            deleteTree(root(c));
        }
    }

    /** Удалить файл или папку со всем содержимым; отсутствующий путь — не ошибка. */
    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ─── файлы ──────────────────────────────────────────────────────────────

    private static File root(Context c) {
        return new File(c.getApplicationContext().getFilesDir(), DIR);
    }

    private static String read(Context c, int userId, String name) {
        if (c == null || userId <= 0) return null;
        synchronized (LOCK) {
            try {
                File f = new File(new File(root(c), "u" + userId), name + ".json");
                if (!f.isFile()) return null;
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static void write(Context c, int userId, String name, String value) {
        if (c == null || userId <= 0) return;
        synchronized (LOCK) {
            try {
                File dir = new File(root(c), "u" + userId);
                File f = new File(dir, name + ".json");
                if (value == null) { f.delete(); return; }
                dir.mkdirs();
                // Written to a temp file and renamed, so a reader never sees half a file.
                File tmp = new File(dir, name + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(value.getBytes(StandardCharsets.UTF_8));
                }
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
            } catch (Exception ignored) {
            }
        }
    }

    /** Ключ — в имя файла: только буквы, цифры, точка, дефис и подчёркивание. */
    private static String safe(String key) {
        return key == null ? "" : key.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
