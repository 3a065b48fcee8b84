/*
 * Stores unsent outgoing messages as a JSON array string, one SharedPreferences key per user and
 * conversation. list parses one key back into Item objects, and save serialises a whole list and
 * writes it with apply. add, remove and setStop each read, change and rewrite one conversation
 * while holding a class-wide lock, so these sequences run one at a time across instances. all
 * scans the user's keys and merges their lists; attachment files live in the cache directory
 * returned by dir.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Неотправленные сообщения, хранятся в SharedPreferences по одному ключу на беседу.
 */
final class PendingSends {

    /**
     * all() treats any key in this file that starts with "p_<myId>_" as one conversation's list.
     */
    private static final String PREFS = "7ya_pending_sends";
    /** Общий для всех экземпляров: чтение-правка-запись одной беседы идут по одному. */
    private static final Object LOCK = new Object();

    /**
     * Application context, used by dir() to find the cache directory.
     */
    private final Context app;
    private final SharedPreferences prefs;

    PendingSends(Context context) {
        this.app = context.getApplicationContext();
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Каталог для файлов вложений в кэше приложения. */
    File dir() {
        // The mkdirs result is ignored; it is also false when the directory already exists, and
        // the File is returned either way.
        File d = new File(app.getCacheDir(), "pending");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /**
     * Example: myId 5, kind "group", peer 12 gives "p_5_g_12"; any kind other than "group", null
     * included, maps to "u".
     */
    private static String key(int myId, String kind, int peer) {
        return "p_" + myId + "_" + ("group".equals(kind) ? "g" : "u") + "_" + peer;
    }

    synchronized List<Item> list(int myId, String kind, int peer) {
        List<Item> out = new ArrayList<>();
        // A missing key reads as an empty array, so an untouched conversation yields an empty
        // list.
        String raw = prefs.getString(key(myId, kind, peer), "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                it.id = o.optString("id");
                // kind and peer fall back to the values the key was built from when the stored
                // object lacks them.
                it.kind = o.optString("kind", kind);
                it.peer = o.optInt("peer", peer);
                // An explicit JSON null becomes Java null before optString is consulted; the same
                // pattern repeats for each nullable string.
                it.text = o.isNull("text") ? null : o.optString("text", null);
                it.filePath = o.isNull("filePath") ? null : o.optString("filePath", null);
                it.fileName = o.isNull("fileName") ? null : o.optString("fileName", null);
                it.mime = o.isNull("mime") ? null : o.optString("mime", null);
                it.media = o.isNull("media") ? null : o.optString("media", null);
                it.afterId = o.optInt("afterId", 0);
                it.replyToId = o.optInt("replyToId", 0);
                it.createdAt = o.optLong("createdAt", 0);
                it.mediaGroup = o.isNull("mediaGroup") ? null : o.optString("mediaGroup", null);
                // An empty media group is turned into null, so readers only need to test for null.
                if (it.mediaGroup != null && it.mediaGroup.isEmpty()) it.mediaGroup = null;
                it.mediaIndex = o.optInt("mediaIndex", 0);
                it.mediaCount = o.optInt("mediaCount", 0);
                // 0: запись активна; иначе код отказа сервера.
                it.stop = o.optInt("stop", 0);
                it.stopNote = o.isNull("stopNote") ? null : o.optString("stopNote", null);
                // Файл вложения пропал: запись пропускаем.
                if (it.filePath == null || new File(it.filePath).exists()) out.add(it);
            }
        } catch (Exception ignore) {
            // битые данные: возвращаем то, что успели разобрать
        }
        return out;
    }

    /**
     * Writes the whole list under the conversation key; every caller here holds LOCK while calling
     * it.
     */
    private void save(int myId, String kind, int peer, List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items) {
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("kind", it.kind);
                o.put("peer", it.peer);
                // Nulls are written as JSONObject.NULL, so list's isNull checks restore them as
                // null.
                o.put("text", it.text == null ? JSONObject.NULL : it.text);
                o.put("filePath", it.filePath == null ? JSONObject.NULL : it.filePath);
                o.put("fileName", it.fileName == null ? JSONObject.NULL : it.fileName);
                o.put("mime", it.mime == null ? JSONObject.NULL : it.mime);
                o.put("media", it.media == null ? JSONObject.NULL : it.media);
                o.put("afterId", it.afterId);
                o.put("replyToId", it.replyToId);
                o.put("createdAt", it.createdAt);
                o.put("mediaGroup", it.mediaGroup == null ? JSONObject.NULL : it.mediaGroup);
                o.put("mediaIndex", it.mediaIndex);
                o.put("mediaCount", it.mediaCount);
                o.put("stop", it.stop);
                o.put("stopNote", it.stopNote == null ? JSONObject.NULL : it.stopNote);
                arr.put(o);
            }
        } catch (Exception ignore) {
            // для наших типов не ожидается
        }
        // An empty list is stored as "[]" rather than deleting the key, so all() still visits that
        // conversation and gets nothing from it.
        prefs.edit().putString(key(myId, kind, peer), arr.toString()).apply();
    }

    synchronized void add(int myId, Item item) {
        synchronized (LOCK) {
        List<Item> items = list(myId, item.kind, item.peer);
        items.add(item);
        save(myId, item.kind, item.peer, items);
        }
    }

    synchronized void remove(int myId, String kind, int peer, String id, boolean deleteFile) {
        synchronized (LOCK) {
        List<Item> items = list(myId, kind, peer);
        List<Item> keep = new ArrayList<>();
        for (Item it : items) {
            // it.id comes from optString, which gives a string even when "id" is absent, so the
            // comparison needs no null check.
            if (it.id.equals(id)) {
                // Every entry with this id is dropped; its file is deleted only when deleteFile is
                // set.
                if (deleteFile && it.filePath != null) //noinspection ResultOfMethodCallIgnored
                    new File(it.filePath).delete();
            } else keep.add(it);
        }
        save(myId, kind, peer, keep);
        }
    }

    /**
     * Остановить запись с кодом и пояснением или снять остановку ({@code code == 0}).
     * Сохраняет только при изменении.
     */
    synchronized void setStop(int myId, String kind, int peer, String id, int code, String note) {
        synchronized (LOCK) {
        List<Item> items = list(myId, kind, peer);
        boolean hit = false;
        for (Item it : items) {
            if (!it.id.equals(id)) continue;
            // Example: stored stop 404 with note "gone"; setStop with 404 and "gone", or with 404
            // and null, changes nothing, and neither does code 0 on an active item.
            if (it.stop == code && (code == 0 || note == null || note.equals(it.stopNote))) continue;
            it.stop = code;
            // Clearing the stop also clears the note.
            it.stopNote = code == 0 ? null : note;
            hit = true;
        }
        // Nothing is written when no entry changed.
        if (hit) save(myId, kind, peer, items);
        }
    }

    /** Все записи пользователя по всем беседам. */
    synchronized List<Item> all(int myId) {
        List<Item> out = new ArrayList<>();
        String pre = "p_" + myId + "_";
        // The key set is copied before iterating, and list() is called for each key inside the
        // loop.
        for (String k : new ArrayList<>(prefs.getAll().keySet())) {
            if (!k.startsWith(pre)) continue;
            // Ключ вида "p_<my>_<u|g>_<peer>".
            String rest = k.substring(pre.length());
            // Example: "p_5_g_12" leaves "g_12"; charAt(1) is '_' and the peer parses as 12. A
            // rest of "u_" is too short and is skipped.
            if (rest.length() < 3 || rest.charAt(1) != '_') continue;
            int peer;
            try { peer = Integer.parseInt(rest.substring(2)); }
            catch (NumberFormatException e) { continue; }
            // Any type letter other than 'g' is read as a user conversation.
            out.addAll(list(myId, rest.charAt(0) == 'g' ? "group" : "user", peer));
        }
        return out;
    }

    /** Одна отложенная отправка. */
    static final class Item {
        String id, kind, text, filePath, fileName, mime, media, mediaGroup, stopNote;
        int peer, afterId, replyToId, mediaIndex, mediaCount, stop;
        long createdAt;
    }
}
