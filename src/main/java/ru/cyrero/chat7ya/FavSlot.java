package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Группа «Избранное» пользователя: её id и флаг отключения хранятся локально
 * отдельно для каждого пользователя.
 */
final class FavSlot {

    private FavSlot() {}

    /**
     * One file for all users; key suffixes from uid separate them.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("7ya_fav1", Context.MODE_PRIVATE);
    }

    /** Суффикс ключей — id текущего пользователя. */
    private static String uid(Context c) {
        // Example key for user 7: "gid_7". Switching accounts reads different entries.
        return String.valueOf(new SessionPrefs(c).getUserId());
    }

    /** gid группы-избранного; 0 — не задан, -1 — сброшен. */
    static int gid(Context c) { return prefs(c).getInt("gid_" + uid(c), 0); }

    /**
     * Non-positive values are stored as -1 to tell "reset" apart from "never set" (0). Neither
     * matches in isFavGroup.
     */
    static void setGid(Context c, int g) { prefs(c).edit().putInt("gid_" + uid(c), g > 0 ? g : -1).apply(); }

    /** Отключено ли избранное пользователем. */
    static boolean off(Context c) { return prefs(c).getBoolean("off_" + uid(c), false); }

    static void setOff(Context c, boolean v) { prefs(c).edit().putBoolean("off_" + uid(c), v).apply(); }

    /** Группа-избранное: kind «group» и совпавший gid, независимо от отключения. */
    static boolean isFavGroup(Context c, String kind, int groupId) {
        // groupId > 0 keeps the stored 0 and -1 from ever matching.
        return "group".equals(kind) && groupId > 0 && groupId == gid(c);
    }

    /** {@link #isFavGroup} и избранное не отключено. */
    static boolean slotOn(Context c, String kind, int groupId) {
        return isFavGroup(c, kind, groupId) && !off(c);
    }

    /** Имя группы, под которым живёт избранное. */
    static boolean isSavedName(String name) {
        return "Сохранённые".equals(name) || "Избранное".equals(name);
    }

    /**
     * Группа-избранное в списке групп сервера: подходящее имя и единственный
     * участник — я (без списка участников — создатель я). При нескольких —
     * с наименьшим id. {@code null}, если такой нет.
     */
    static JSONObject pick(JSONArray groups, int myId) {
        JSONObject best = null;
        if (groups == null) return null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            // A missing name defaults to "", which fails isSavedName.
            if (g == null || !isSavedName(g.optString("name", ""))) continue;
            JSONArray mem = g.optJSONArray("members");
            // Exactly one member object whose id equals myId. Two members, or a single other user,
            // do not qualify.
            boolean onlyMe = mem != null && mem.length() == 1 && mem.optJSONObject(0) != null
                    && mem.optJSONObject(0).optInt("id") == myId;
            // Если members пуст или отсутствует — решает created_by.
            if (mem == null || mem.length() == 0) onlyMe = g.optInt("created_by") == myId;
            if (!onlyMe) continue;
            // The smallest id wins, so the choice does not depend on the server's list order.
            if (best == null || g.optInt("id") < best.optInt("id")) best = g;
        }
        return best;
    }
}
