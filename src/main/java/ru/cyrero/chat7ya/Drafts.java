/*
 * Keeps unsent text per dialog in a private SharedPreferences file, keyed by user id, dialog kind
 * and dialog id, so each account's drafts stay separate. key returns null for bad input, and then
 * get returns "" while set and clear do nothing. set deletes the entry for blank text, so has and
 * get agree on an empty draft. listPreview turns a stored draft into one short line for a list
 * row.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Черновики неотправленного текста по диалогам, по учётке пользователя.
 */
final class Drafts {

    private static final String PREFS = "7ya_drafts";

    private Drafts() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Ключ диалога {@code uid:group|user:id}. Битый/пустой контекст → {@code null}
     * (черновика нет).
     */
    static String key(int uid, String kind, int id) {
        if (uid <= 0 || id <= 0 || kind == null || kind.isEmpty()) return null;
        // Any kind other than "group" becomes "user": key(5, "dm", 9) gives "5:user:9", and key(5,
        // "group", 9) gives "5:group:9".
        return uid + ":" + ("group".equals(kind) ? "group" : "user") + ":" + id;
    }

    static String get(Context c, int uid, String kind, int id) {
        String k = key(uid, kind, id);
        if (k == null) return "";
        String s = prefs(c).getString(k, "");
        return s != null ? s : "";
    }

    static boolean has(Context c, int uid, String kind, int id) {
        return !get(c, uid, kind, id).trim().isEmpty();
    }

    static void set(Context c, int uid, String kind, int id, String text) {
        String k = key(uid, kind, id);
        if (k == null) return;
        if (text == null || text.trim().isEmpty()) {
            // Пустой черновик не храним — удаляем ключ.
            prefs(c).edit().remove(k).apply();
        } else {
            prefs(c).edit().putString(k, text).apply();
        }
    }

    static void clear(Context c, int uid, String kind, int id) {
        set(c, uid, kind, id, "");
    }

    /** Превью черновика под строкой списка: одна строка, схлопнутые пробелы, кап. */
    static String listPreview(String draft) {
        if (draft == null) return "";
        String t = draft.replace('\n', ' ').replace('\r', ' ').trim();
        while (t.contains("  ")) t = t.replace("  ", " ");
        if (t.isEmpty()) return "";
        if (t.length() > 80) t = t.substring(0, 80) + "…";
        return "Черновик: " + t;
    }
}
