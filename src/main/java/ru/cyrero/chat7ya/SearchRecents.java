/*
 * Stores recent search queries per account as a JSON array of strings in SharedPreferences. add,
 * remove and clear all work on the current account's key through load and save, so the list is
 * rebuilt from storage each time and stays trimmed, deduplicated and capped.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Недавние поисковые запросы — локально, на устройстве, у каждого
 * пользователя свои. До [MAX] запросов, самый свежий — наверху, повторный
 * запрос не дублируется, а поднимается наверх.
 */
final class SearchRecents {

    static final int MAX = 8;
    private static final String PREFS = "7ya_search_recents";
    private static final String KEY = "items";

    private SearchRecents() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** ключ по пользователю: у каждого свои недавние запросы. */
    private static String key(Context c) {
        // Falls back to 0 when there is no session or reading it fails, so signed-out searches
        // share the "items_0" key.
        int me = 0;
        try { me = new SessionPrefs(c).getUserId(); } catch (Exception ignore) {}
        return KEY + "_" + me;
    }

    static List<String> load(Context c) {
        List<String> out = new ArrayList<>();
        String raw = prefs(c).getString(key(c), "[]");
        try {
            JSONArray a = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < a.length(); i++) {
                // Trims each entry, skips empty and duplicate ones, and stops at MAX, so stored
                // junk never reaches callers.
                String q = a.optString(i, "").trim();
                if (!q.isEmpty() && !out.contains(q)) out.add(q);
                if (out.size() >= MAX) break;
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** Положить [q] самым свежим (или поднять уже знакомый наверх). */
    static void add(Context c, String q) {
        if (q == null) return;
        String s = q.trim();
        if (s.isEmpty()) return;
        List<String> cur = load(c);
        // load already trims, so removing s moves an existing entry: adding "b" to [a, b, c] gives
        // [b, a, c]. The loop then cuts the list back to MAX.
        cur.remove(s);
        cur.add(0, s);
        while (cur.size() > MAX) cur.remove(cur.size() - 1);
        save(c, cur);
    }

    /** Убрать один запрос. */
    static void remove(Context c, String q) {
        if (q == null) return;
        List<String> cur = load(c);
        cur.remove(q.trim());
        save(c, cur);
    }

    static void clear(Context c) {
        // Clears only the current account's list.
        prefs(c).edit().putString(key(c), "[]").apply();
    }

    private static void save(Context c, List<String> items) {
        JSONArray a = new JSONArray();
        for (String s : items) a.put(s);
        prefs(c).edit().putString(key(c), a.toString()).apply();
    }
}
