/*
 * Keeps one account's contact list and favourite ids in static fields and as a JSON string in
 * SharedPreferences under "u_" plus the user id. save fills both layers. apply reads memory first
 * and falls back to disk, refilling memory on a disk hit. clear empties both layers. Memory holds
 * a single user at a time, while disk keeps an entry per saved user until clear wipes the whole
 * file.
 */
package ru.cyrero.chat7ya;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Кэш списка контактов и «Избранных» для мгновенного показа на входе в мессенджер.
 *
 * Ключ — id пользователя: кэш одного аккаунта не подмешивается другому. Держим и в
 * памяти (мгновенно, в пределах процесса), и в SharedPreferences (переживает рестарт).
 */
final class ContactsCache {
    static final String PREFS = "7ya_contacts_cache";
    private ContactsCache() {}

    // Горячая копия — отдаёт контакты из памяти, пока процесс жив.
    private static int memUserId = 0;
    /**
     * These are shallow list copies: the lists belong to this class, but the UserDto objects
     * inside them are shared with callers.
     */
    private static List<ApiClient.UserDto> memPeople = null;
    private static List<Integer> memFavs = null;

    /** При выходе из аккаунта — забыть всё (иначе следующий вход покажет чужой список). */
    static void clear(Context c) {
        // Memory is reset even when the context is null, so a later apply for any user misses the
        // memory layer.
        memUserId = 0;
        memPeople = null;
        memFavs = null;
        if (c == null) return;
        Context app = c.getApplicationContext();
        // Clearing the whole file drops every user's entry, not only the current one; the
        // ContactsActivity favourites file is wiped as well.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        app.getSharedPreferences(ContactsActivity.FAVS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Сохранить свежий, ПОЛНЫЙ список контактов и «Избранных» (в памяти и на диск). */
    static void save(Context c, int userId, List<ApiClient.UserDto> people, List<Integer> favs) {
        // Nothing is cached for a missing context, a non-positive id or a null list; a null favs
        // list is stored as empty instead.
        if (c == null || userId <= 0 || people == null) return;
        // Memory is filled before the disk write, so the in-process copy is kept even when
        // serialization below fails.
        memUserId = userId;
        memPeople = copyPeople(people);
        memFavs = favs == null ? new ArrayList<>() : new ArrayList<>(favs);

        try {
            JSONObject o = new JSONObject();
            o.put("userId", userId);
            JSONArray fa = new JSONArray();
            for (int id : memFavs) fa.put(id);
            o.put("favs", fa);
            JSONArray pa = new JSONArray();
            for (ApiClient.UserDto u : memPeople) pa.put(toJson(u));
            o.put("people", pa);
            // apply() writes asynchronously; for user 42 the entry lands under "u_42" and replaces
            // any earlier one.
            c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(key(userId), o.toString()).apply();
        } catch (Exception ignored) {
            // запись на диск — best-effort, в памяти список всё равно сохранён
        }
    }

    /**
     * Подставить сохранённый список (для мгновенного показа). Возвращает true, если
     * кэш этого пользователя есть и применён (заполнены peopleOut/favsOut).
     */
    static boolean apply(Context c, int userId, List<ApiClient.UserDto> peopleOut, List<Integer> favsOut) {
        // On every false return the output lists are left untouched; they are cleared and refilled
        // only on success.
        if (userId <= 0 || peopleOut == null || favsOut == null) return false;

        // A memory hit needs the same user id; after another account has saved, the lookup falls
        // through to this user's disk entry.
        if (memUserId == userId && memPeople != null) {
            peopleOut.clear();
            peopleOut.addAll(copyPeople(memPeople));
            favsOut.clear();
            if (memFavs != null) favsOut.addAll(memFavs);
            return true;
        }

        if (c == null) return false;
        String raw = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key(userId), null);
        if (raw == null || raw.isEmpty()) return false;
        try {
            JSONObject o = new JSONObject(raw);
            // The stored id must match the requested one, so an entry that does not belong to this
            // user is rejected.
            if (o.optInt("userId", 0) != userId) return false;

            List<ApiClient.UserDto> list = new ArrayList<>();
            JSONArray pa = o.optJSONArray("people");
            if (pa != null) {
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject ju = pa.optJSONObject(i);
                    if (ju != null) list.add(fromJson(ju));
                }
            }
            List<Integer> favs = new ArrayList<>();
            JSONArray fa = o.optJSONArray("favs");
            if (fa != null) {
                // optInt yields 0 for an entry that is not a number, so such a value becomes
                // favourite id 0.
                for (int i = 0; i < fa.length(); i++) favs.add(fa.optInt(i));
            }
            // Refreshing memory here lets the next apply for this user skip JSON parsing.
            memUserId = userId;
            memPeople = copyPeople(list);
            memFavs = new ArrayList<>(favs);

            peopleOut.clear();
            peopleOut.addAll(list);
            favsOut.clear();
            favsOut.addAll(favs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String key(int userId) { return "u_" + userId; }

    private static JSONObject toJson(ApiClient.UserDto u) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        // A null username is written as an empty string, while other text fields get an explicit
        // JSON null; can_message is omitted when unknown, so it reads back as null.
        o.put("username", u.username != null ? u.username : "");
        o.put("first_name", u.firstName != null ? u.firstName : JSONObject.NULL);
        o.put("last_name", u.lastName != null ? u.lastName : JSONObject.NULL);
        o.put("avatar_url", u.avatarUrl != null ? u.avatarUrl : JSONObject.NULL);
        o.put("day_status", u.dayStatus != null ? u.dayStatus : JSONObject.NULL);
        o.put("day_status_until", u.dayStatusUntil != null ? u.dayStatusUntil : JSONObject.NULL);
        o.put("birthday", u.birthday != null ? u.birthday : JSONObject.NULL);
        if (u.canMessage != null) o.put("can_message", u.canMessage.booleanValue());
        return o;
    }

    private static ApiClient.UserDto fromJson(JSONObject o) {
        ApiClient.UserDto u = new ApiClient.UserDto();
        u.id = o.optInt("id", 0);
        u.username = o.optString("username", "");
        // isNull is true both for a missing key and for JSON null; emptyToNull also maps "" and
        // the text "null" to null, so those values do not survive a round trip. username skips it
        // and stays "" when missing.
        u.firstName = o.isNull("first_name") ? null : emptyToNull(o.optString("first_name", null));
        u.lastName = o.isNull("last_name") ? null : emptyToNull(o.optString("last_name", null));
        u.avatarUrl = o.isNull("avatar_url") ? null : emptyToNull(o.optString("avatar_url", null));
        u.dayStatus = o.isNull("day_status") ? null : emptyToNull(o.optString("day_status", null));
        u.dayStatusUntil = o.isNull("day_status_until") ? null : emptyToNull(o.optString("day_status_until", null));
        u.birthday = o.isNull("birthday") ? null : emptyToNull(o.optString("birthday", null));
        // The flag stays null unless a non-null value was stored, which keeps its three states.
        if (o.has("can_message") && !o.isNull("can_message")) {
            u.canMessage = o.optBoolean("can_message", true);
        }
        return u;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    private static List<ApiClient.UserDto> copyPeople(List<ApiClient.UserDto> in) {
        List<ApiClient.UserDto> out = new ArrayList<>();
        if (in != null) out.addAll(in);
        return out;
    }
}
