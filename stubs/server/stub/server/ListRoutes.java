package stub.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): what the Chats tab calls. The chat list
 * (/chats/summary) built from the stored groups and messages, mutes, pins, the manual "unread"
 * mark, message search, today's and tomorrow's birthdays, who is online and joining a group by
 * its link code (codes in stubs/server/data/list.json).
 *
 * <p>Read state: a personal message is unread while its "seen" is 0; a group message is unread
 * while its id is above the reader's mark in the area "group_read" ("uid:gid" → last read id).
 */
final class ListRoutes {

    private ListRoutes() {}

    static void register(ChatServer s) {
        Store st = s.store;
        Map<Integer, JSONObject> mutes = st.area("mutes", HashMap::new);
        Map<Integer, JSONObject> pins = st.area("pins", HashMap::new);
        Set<String> manual = st.area("manual_unread", HashSet::new);
        Map<String, Integer> joinCodes = new HashMap<>();
        try {
            JSONObject codes = Store.readData("list.json").getJSONObject("join_codes");
            for (String c : codes.keySet()) joinCodes.put(c, codes.getInt(c));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.route("GET", "/chats/summary", r -> summary(st, manual, r.uid));

        s.route("GET", "/mutes", r -> lists(mutes, r.uid));
        s.route("POST", "/mutes", r -> {
            JSONObject b = r.json();
            toggle(lists(mutes, r.uid), b, b.optBoolean("muted"), false);
            return lists(mutes, r.uid);
        });

        s.route("GET", "/pins", r -> lists(pins, r.uid));
        s.route("POST", "/pins", r -> {
            JSONObject b = r.json();
            toggle(lists(pins, r.uid), b, b.optBoolean("pinned"), true);
            return lists(pins, r.uid);
        });
        // Merge once: the server's pins stay in their order, the device's new ones follow.
        s.route("POST", "/pins/merge", r -> {
            JSONObject b = r.json(), p = lists(pins, r.uid);
            for (String k : new String[] {"users", "groups"}) {
                JSONArray local = b.optJSONArray(k);
                for (int i = 0; local != null && i < local.length(); i++) {
                    if (!contains(p.getJSONArray(k), local.getInt(i))) p.getJSONArray(k).put(local.getInt(i));
                }
            }
            return p;
        });

        s.route("POST", "/chats/{kind}/{id}/unread", r -> {
            String kind = "group".equals(r.param("kind")) ? "group" : "user";
            int id = r.paramInt("id");
            String key = r.uid + ":" + kind + ":" + id;
            if (r.json().optBoolean("on")) {
                manual.add(key);
            } else {
                manual.remove(key);
                markRead(st, r.uid, kind, id);
            }
            return new JSONObject().put("ok", true);
        });

        s.route("GET", "/search/messages", r -> search(st, r.uid, r.query("q"), r.query("kind"),
                r.query("from_ts"), r.queryInt("before_id", 0), Math.max(1, Math.min(50, r.queryInt("limit", 20)))));

        s.route("GET", "/birthdays/today", r -> birthdays(st, r.uid, r.queryInt("tz_offset_min", 0)));

        s.route("GET", "/online", r -> {
            JSONArray ids = new JSONArray(), profiles = new JSONArray();
            for (int uid : s.online()) {
                JSONObject u = st.users.get(uid);
                if (u == null) continue;
                ids.put(uid);
                profiles.put(new JSONObject().put("user_id", uid).put("username", u.optString("username"))
                        .put("first_name", u.opt("first_name")).put("last_name", u.opt("last_name")));
            }
            return new JSONObject().put("online", ids).put("profiles", profiles);
        });

        s.route("POST", "/groups/join", r -> {
            Integer gid = joinCodes.get(r.json().optString("code"));
            JSONObject g = gid == null ? null : st.groups.get(gid);
            if (g == null) throw new Fail(404, "Ссылка на группу устарела");
            JSONArray ids = g.getJSONArray("member_ids");
            if (!contains(ids, r.uid)) ids.put(r.uid);
            return st.groupJson(gid);
        });
    }

    // --- the chat list ---

    /** One row per group of the user and per person they exchanged messages with; newest first. */
    static JSONArray summary(Store st, Set<String> manual, int uid) throws Exception {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject g : st.groups.values()) {
            if (!contains(g.optJSONArray("member_ids"), uid)) continue;
            rows.put("group:" + g.getInt("id"), new JSONObject().put("kind", "group").put("id", g.getInt("id"))
                    .put("title", g.optString("name", "Группа")).put("avatar_url", g.opt("avatar_url"))
                    .put("last", JSONObject.NULL).put("unread", 0));
        }
        Map<String, Integer> reads = st.area("group_read", HashMap::new);
        for (JSONObject m : st.messages) {
            if (m.optBoolean("deleted")) continue;
            String key;
            boolean unread;
            if (!m.isNull("group_id") && m.optInt("group_id") > 0) {
                key = "group:" + m.getInt("group_id");
                unread = m.optInt("sender_id") != uid
                        && m.getInt("id") > reads.getOrDefault(uid + ":" + m.getInt("group_id"), 0);
            } else {
                int s = m.optInt("sender_id"), to = m.optInt("receiver_id");
                if (s != uid && to != uid) continue;
                int peer = s == uid ? to : s;
                key = "user:" + peer;
                if (!rows.containsKey(key)) {
                    JSONObject u = st.users.get(peer);
                    if (u == null) continue;
                    rows.put(key, new JSONObject().put("kind", "user").put("id", peer).put("title", displayName(u))
                            .put("avatar_url", u.opt("avatar_url")).put("last", JSONObject.NULL).put("unread", 0));
                }
                unread = to == uid && m.optInt("seen") == 0;
            }
            JSONObject row = rows.get(key);
            if (row == null) continue;
            row.put("last", m);
            if (unread) row.put("unread", row.getInt("unread") + 1);
        }
        List<JSONObject> out = new ArrayList<>(rows.values());
        out.sort((a, b) -> Integer.compare(lastId(b), lastId(a)));
        JSONArray arr = new JSONArray();
        for (JSONObject row : out) {
            row.put("manual_unread", manual.contains(uid + ":" + row.getString("kind") + ":" + row.getInt("id")));
            arr.put(row);
        }
        return arr;
    }

    private static int lastId(JSONObject row) {
        JSONObject m = row.optJSONObject("last");
        return m == null ? 0 : m.optInt("id");
    }

    /** Everything in the chat read by uid. */
    static void markRead(Store st, int uid, String kind, int id) {
        Map<String, Integer> reads = st.area("group_read", HashMap::new);
        for (JSONObject m : st.messages) {
            try {
                if ("group".equals(kind)) {
                    if (m.optInt("group_id") == id) reads.merge(uid + ":" + id, m.getInt("id"), Math::max);
                } else if (m.isNull("group_id") && m.optInt("sender_id") == id && m.optInt("receiver_id") == uid) {
                    m.put("seen", 1);
                }
            } catch (Exception ignored) {}
        }
    }

    // --- search ---

    /** Messages the user can see whose text holds q (lower case, ё as е); newest first. */
    static JSONObject search(Store st, int uid, String q, String kind, String fromTs, int beforeId, int limit)
            throws Exception {
        String nq = norm(q);
        JSONArray items = new JSONArray();
        boolean more = false;
        for (int i = st.messages.size() - 1; i >= 0; i--) {
            JSONObject m = st.messages.get(i);
            if (m.optBoolean("deleted") || (beforeId > 0 && m.optInt("id") >= beforeId)) continue;
            if (fromTs != null && m.optString("timestamp").compareTo(fromTs) < 0) continue;
            boolean group = !m.isNull("group_id") && m.optInt("group_id") > 0;
            if (kind != null && !kind.isEmpty() && !kind.equals(group ? "group" : "user")) continue;
            if (!nq.isEmpty() && !norm(m.isNull("content") ? "" : m.optString("content")).contains(nq)) continue;
            JSONObject hit = new JSONObject(m.toString());
            if (group) {
                JSONObject g = st.groups.get(m.getInt("group_id"));
                if (g == null || !contains(g.optJSONArray("member_ids"), uid)) continue;
                hit.put("chat_kind", "group").put("chat_id", g.getInt("id")).put("chat_title", g.optString("name"));
            } else {
                int s = m.optInt("sender_id"), to = m.optInt("receiver_id");
                if (s != uid && to != uid) continue;
                int peer = s == uid ? to : s;
                JSONObject u = st.users.get(peer);
                hit.put("chat_kind", "user").put("chat_id", peer).put("chat_title", u == null ? "" : displayName(u));
            }
            if (items.length() == limit) { more = true; break; }
            items.put(hit);
        }
        return new JSONObject().put("items", items).put("has_more", more);
    }

    static String norm(String s) {
        return s == null ? "" : s.toLowerCase(new Locale("ru")).replace('ё', 'е').replaceAll("\\s+", " ").trim();
    }

    // --- birthdays ---

    /** The other users whose birthday is today or tomorrow at the caller's UTC offset. */
    static JSONArray birthdays(Store st, int uid, int offsetMin) throws Exception {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.add(Calendar.MINUTE, offsetMin);
        String today = mmdd(now);
        now.add(Calendar.DATE, 1);
        String tomorrow = mmdd(now);
        JSONArray out = new JSONArray();
        for (JSONObject u : st.users.values()) {
            String bd = u.isNull("birthday") ? "" : u.optString("birthday");
            if (u.optInt("id") == uid || bd.length() < 10) continue;
            String md = bd.substring(5, 10);
            String when = md.equals(today) ? "today" : md.equals(tomorrow) ? "tomorrow" : null;
            if (when != null) out.put(new JSONObject().put("username", u.optString("username"))
                    .put("birthday", bd).put("when", when));
        }
        return out;
    }

    private static String mmdd(Calendar c) {
        return String.format(Locale.US, "%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // --- helpers ---

    /** The user's {users:[], groups:[]} in an area, made on first use. */
    private static JSONObject lists(Map<Integer, JSONObject> area, int uid) {
        return area.computeIfAbsent(uid, k -> {
            try {
                return new JSONObject().put("users", new JSONArray()).put("groups", new JSONArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Adds (at the front or the end) or removes the user_id / group_id of the body. */
    private static void toggle(JSONObject lists, JSONObject body, boolean on, boolean front) throws Exception {
        boolean group = body.has("group_id");
        int id = body.optInt(group ? "group_id" : "user_id");
        if (id <= 0) throw new Fail(400, "Не указан чат");
        String k = group ? "groups" : "users";
        JSONArray old = lists.getJSONArray(k), now = new JSONArray();
        if (on && front) now.put(id);
        for (int i = 0; i < old.length(); i++) if (old.getInt(i) != id) now.put(old.getInt(i));
        if (on && !front) now.put(id);
        lists.put(k, now);
    }

    static boolean contains(JSONArray a, int id) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) == id) return true;
        return false;
    }

    static String displayName(JSONObject u) {
        String n = ((u.isNull("first_name") ? "" : u.optString("first_name")) + " "
                + (u.isNull("last_name") ? "" : u.optString("last_name"))).trim();
        return n.isEmpty() ? u.optString("username") : n;
    }
}
