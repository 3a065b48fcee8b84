/*
 * Registers the chat-screen HTTP routes on a ChatServer, keeping all state in its Store: messages
 * as JSON objects in the store's message list, plus named areas (read marks, blocks, typing,
 * favorites, schedule, backgrounds, quick replies, child requests) that are fetched once in
 * register and shared by the handlers. Direct sends, forwards and reminder cards all go through
 * send, which applies the idempotent client_msg_id check, the group, block and child rules, then
 * stores the message and broadcasts it. The out method shapes every message returned or pushed:
 * the raw "reacted" user lists become per-emoji counts, and reply_to is filled in from the quoted
 * message. The member, admin, visible and own helpers guard access by throwing Fail with 404 or
 * 403, and pushes reach only the users that audience or the group's member_ids name.
 */
package stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): what the chat screen calls. Messages of a
 * person chat or a group (pages by before_id, the reader's mark in X-Last-Read-Id), sending with
 * client_msg_id (a repeat gives the same message), read marks, typing, blocks, a child's
 * permission asks, a user and a group as the header reads them; edit, delete, forward, reactions,
 * "needs reply", favorites, polls, reminders and their cards, the group's name, owner and avatar,
 * the chat background and quick replies.
 *
 * <p>Socket events to the members: {"type":"message"|"message_edited","message":{...}} (a reaction,
 * an edit or a "needs reply" mark sends the whole message again), {"type":"message_deleted","id",
 * "group_id","sender_id","receiver_id"}, {"type":"typing","chat_type","group_id","user_id","state"},
 * {"type":"seen","chat_type","group_id","user_id","last_read_id"} to the others when someone reads,
 * and chat_read / group_read to the reader's own devices; "bg_updated" and "reminder_card" as
 * ChatBg and Reminders read them.
 *
 * <p>Read state is the one ListRoutes counts: "seen" on a personal message, the area "group_read"
 * ("uid:gid" → last read id) for groups.
 */
final class ChatRoutes {

    private ChatRoutes() {}

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static void register(ChatServer s) {
        Store st = s.store;
        Map<String, Integer> reads = st.area("group_read", HashMap::new);
        Map<Integer, Set<Integer>> blocks = st.area("blocks", HashMap::new);
        Map<String, JSONObject> typing = st.area("typing", HashMap::new);
        Map<Integer, List<Integer>> favorites = st.area("favorites", HashMap::new);
        Map<Integer, JSONObject> schedule = st.area("schedule", LinkedHashMap::new);
        Map<String, JSONObject> bgs = st.area("chat_bg", HashMap::new);
        Map<Integer, JSONObject> quick = st.area("quick_replies", HashMap::new);
        List<JSONObject> asks = st.area("child_requests", ArrayList::new);

        // ─── лента ───
        s.route("GET", "/messages/{uid}", r -> {
            int peer = r.paramInt("uid");
            int me = r.uid, read = 0;
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject m : st.messages) {
                if (m.optBoolean("deleted") || !m.isNull("group_id")) continue;
                int a = m.optInt("sender_id"), b = m.optInt("receiver_id");
                if (!(a == me && b == peer) && !(a == peer && b == me)) continue;
                if (a == peer && b == me) {
                    m.put("delivered", 1);
                    if (m.optInt("seen") > 0) read = Math.max(read, m.getInt("id"));
                }
                l.add(m);
            }
            return page(st, l, r).header("X-Last-Read-Id", String.valueOf(read));
        });
        s.route("GET", "/groups/{gid}/messages", r -> {
            int gid = r.paramInt("gid");
            member(st, gid, r.uid);
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject m : st.messages) {
                if (!m.optBoolean("deleted") && !m.isNull("group_id") && m.getInt("group_id") == gid) l.add(m);
            }
            return page(st, l, r).header("X-Last-Read-Id", String.valueOf(reads.getOrDefault(r.uid + ":" + gid, 0)));
        });

        // ─── отправка ───
        s.route("POST", "/messages", r -> {
            JSONObject b = r.json();
            JSONObject extra = new JSONObject();
            JSONObject poll = b.optJSONObject("poll");
            if (poll != null) {
                JSONArray opts = new JSONArray();
                JSONArray in = poll.optJSONArray("options");
                for (int i = 0; in != null && i < in.length(); i++) {
                    opts.put(new JSONObject().put("text", in.optString(i)).put("votes", 0));
                }
                if (poll.optString("question").trim().isEmpty() || opts.length() < 2) {
                    throw new Fail(400, "В опросе нужны вопрос и два варианта");
                }
                extra.put("file_name", "__poll__").put("poll", new JSONObject().put("question", poll.optString("question"))
                        .put("options", opts).put("multiple", poll.optBoolean("multiple")));
            }
            String content = b.isNull("content") ? "" : b.optString("content").trim();
            if (content.isEmpty() && poll == null) throw new Fail(400, "Пустое сообщение");
            return send(s, r.uid, b.isNull("receiver_id") ? 0 : b.optInt("receiver_id"),
                    b.isNull("group_id") ? 0 : b.optInt("group_id"), content, b.optInt("reply_to_id"),
                    b.isNull("client_msg_id") ? null : b.optString("client_msg_id", null), extra);
        });

        // ─── прочтение и «печатает» ───
        s.route("POST", "/messages/ack", r -> {
            JSONObject b = r.json();
            int peer = b.optInt("user_id");
            boolean seen = "seen".equals(b.optString("status"));
            int last = 0;
            for (JSONObject m : st.messages) {
                if (!m.isNull("group_id") || m.optInt("sender_id") != peer || m.optInt("receiver_id") != r.uid) continue;
                m.put("delivered", 1);
                if (seen) { m.put("seen", 1); last = Math.max(last, m.getInt("id")); }
            }
            if (seen && last > 0) {
                s.push(r.uid, new JSONObject().put("type", "chat_read").put("kind", "user").put("id", peer));
                s.push(peer, new JSONObject().put("type", "seen").put("chat_type", "user")
                        .put("user_id", r.uid).put("last_read_id", last));
            }
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/groups/{gid}/read", r -> {
            int gid = r.paramInt("gid");
            JSONObject g = member(st, gid, r.uid);
            int last = r.json().optInt("last_read_id");
            if (last <= 0) for (JSONObject m : st.messages) if (m.optInt("group_id") == gid) last = Math.max(last, m.getInt("id"));
            reads.merge(r.uid + ":" + gid, last, Math::max);
            s.push(r.uid, new JSONObject().put("type", "group_read").put("group_id", gid));
            JSONObject ev = new JSONObject().put("type", "seen").put("chat_type", "group").put("group_id", gid)
                    .put("user_id", r.uid).put("last_read_id", reads.get(r.uid + ":" + gid));
            for (int u : ids(g)) if (u != r.uid) s.push(u, ev);
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/typing", r -> {
            JSONObject b = r.json();
            boolean grp = "group".equals(b.optString("chat_type"));
            int to = b.optInt(grp ? "group_id" : "to_user_id");
            String state = b.optString("state", "typing");
            typing.put((grp ? "g" : "u") + to + ":" + r.uid, new JSONObject().put("user_id", r.uid)
                    .put("state", state).put("at", System.currentTimeMillis()));
            JSONObject ev = new JSONObject().put("type", "typing").put("chat_type", grp ? "group" : "user")
                    .put("user_id", r.uid).put("state", state);
            if (grp) {
                ev.put("group_id", to);
                for (int u : ids(member(st, to, r.uid))) if (u != r.uid) s.push(u, ev);
            } else {
                s.push(to, ev);
            }
            return new JSONObject().put("ok", true);
        });
        s.route("GET", "/typing/{kind}/{id}", r -> {
            boolean grp = "group".equals(r.param("kind"));
            int id = r.paramInt("id");
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, JSONObject> e : typing.entrySet()) {
                JSONObject t = e.getValue();
                if (now - t.getLong("at") > 6000 || t.getInt("user_id") == r.uid) continue;
                // Личный: печатает собеседник мне; группа: кто угодно в ней.
                String want = grp ? "g" + id + ":" : "u" + r.uid + ":" + id;
                if (grp ? e.getKey().startsWith(want) : e.getKey().equals(want)) {
                    out.put(new JSONObject().put("user_id", t.getInt("user_id")).put("state", t.getString("state")));
                }
            }
            return new JSONObject().put("typing", out);
        });

        // ─── блокировки и детские просьбы ───
        s.route("GET", "/blocks", r -> {
            JSONArray by = new JSONArray();
            for (Map.Entry<Integer, Set<Integer>> e : blocks.entrySet()) if (e.getValue().contains(r.uid)) by.put(e.getKey());
            return new JSONObject().put("users", new JSONArray(blocks.getOrDefault(r.uid, new LinkedHashSet<>())))
                    .put("blocked_by", by);
        });
        s.route("POST", "/blocks", r -> {
            JSONObject b = r.json();
            Set<Integer> mine = blocks.computeIfAbsent(r.uid, k -> new LinkedHashSet<>());
            if (b.optBoolean("blocked")) mine.add(b.optInt("user_id")); else mine.remove(b.optInt("user_id"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/child-requests", r -> {
            JSONObject b = r.json();
            int child = b.has("username") ? st.userByName(b.optString("username")) : b.optInt("child_id");
            JSONObject u = st.users.get(child);
            if (u == null || !u.optBoolean("is_child")) throw new Fail(404, "Ребёнок не найден");
            JSONObject q = new JSONObject().put("id", st.nextId("child_requests")).put("child_id", child)
                    .put("from_id", r.uid).put("note", b.optString("note")).put("status", "pending");
            asks.add(q);
            // The parents' /me counts it at once, as the other child routes do.
            for (int p : toList(u.optJSONArray("parent_ids"))) SideRoutes.recount(st, asks, p);
            return q;
        });

        // ─── собеседник и группа для шапки ───
        s.route("GET", "/users/{id}", r -> {
            JSONObject u = st.userJson(r.paramInt("id"));
            if (u == null) throw new Fail(404, "Пользователь не найден");
            return u.put("can_message", canMessage(st, r.uid, u));
        });
        s.route("GET", "/groups", r -> {
            JSONArray out = new JSONArray();
            for (int gid : new ArrayList<>(st.groups.keySet())) {
                if (ids(st.groups.get(gid)).contains(r.uid) || st.groups.get(gid).optInt("created_by") == r.uid
                        && ids(st.groups.get(gid)).isEmpty()) out.put(groupView(st, gid, r.uid));
            }
            return out;
        });
        s.route("POST", "/groups", r -> {
            JSONObject b = r.json();
            int gid = st.nextId("groups");
            JSONArray members = new JSONArray();
            JSONArray want = b.optJSONArray("member_ids");
            for (int i = 0; want != null && i < want.length(); i++) if (want.getInt(i) != r.uid) members.put(want.getInt(i));
            // «Избранное» — группа без других участников; в ней только создатель.
            members.put(r.uid);
            st.groups.put(gid, new JSONObject().put("id", gid).put("name", b.optString("name", "Группа"))
                    .put("created_by", r.uid).put("admin_ids", new JSONArray().put(r.uid)).put("member_ids", members));
            return groupView(st, gid, r.uid);
        });
        s.route("GET", "/groups/{gid}", r -> {
            member(st, r.paramInt("gid"), r.uid);
            return groupView(st, r.paramInt("gid"), r.uid);
        });
        s.route("POST", "/groups/{gid}", r -> {
            int gid = r.paramInt("gid");
            JSONObject g = admin(st, gid, r.uid);
            JSONObject b = r.json();
            String name = b.optString("name").trim();
            if (name.isEmpty()) throw new Fail(400, "Введите название");
            g.put("name", name).put("description", b.optString("description"))
                    .put("admins_only_messages", b.optBoolean("admins_only_messages"));
            return groupView(st, gid, r.uid);
        });
        s.route("POST", "/groups/{gid}/owner", r -> {
            int gid = r.paramInt("gid");
            JSONObject g = member(st, gid, r.uid);
            if (g.optInt("created_by") != r.uid) throw new Fail(403, "Передать группу может только владелец");
            int to = r.json().optInt("user_id");
            if (!ids(g).contains(to)) throw new Fail(400, "Пользователь не в группе");
            g.put("created_by", to);
            JSONArray admins = g.optJSONArray("admin_ids");
            if (admins == null) g.put("admin_ids", admins = new JSONArray());
            if (!toList(admins).contains(to)) admins.put(to);
            return groupView(st, gid, r.uid);
        });
        s.route("POST", "/groups/{gid}/avatar", r -> {
            int gid = r.paramInt("gid");
            JSONObject g = admin(st, gid, r.uid);
            Req.Part f = r.part("file");
            if (f == null || f.data.length == 0) throw new Fail(400, "Нет файла");
            g.put("avatar_url", st.putFile(f.data, f.filename, f.mime));
            return groupView(st, gid, r.uid);
        });

        // ─── действия с сообщением ───
        s.route("PATCH", "/messages/{id}", r -> {
            JSONObject m = own(st, r.paramInt("id"), r.uid);
            String t = r.json().optString("content").trim();
            if (t.isEmpty()) throw new Fail(400, "Пустое сообщение");
            m.put("content", t).put("edited", true);
            broadcast(s, m, "message_edited");
            return out(st, m);
        });
        s.route("DELETE", "/messages/{id}", r -> {
            JSONObject m = visible(st, r.paramInt("id"), r.uid);
            if (m.optInt("sender_id") != r.uid) {
                JSONObject g = m.isNull("group_id") ? null : st.groups.get(m.getInt("group_id"));
                if (g == null || !isAdmin(g, r.uid)) throw new Fail(403, "Удалить можно только своё сообщение");
            }
            m.put("deleted", true);
            JSONObject ev = new JSONObject().put("type", "message_deleted").put("id", m.getInt("id"))
                    .put("group_id", m.opt("group_id")).put("sender_id", m.optInt("sender_id"))
                    .put("receiver_id", m.opt("receiver_id"));
            for (int u : audience(st, m)) s.push(u, ev);
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/messages/{id}/forward", r -> {
            JSONObject m = visible(st, r.paramInt("id"), r.uid);
            JSONObject b = r.json();
            JSONObject extra = new JSONObject().put("file_url", m.opt("file_url")).put("file_name", m.opt("file_name"))
                    .put("forwarded_from_id", m.optInt("sender_id"))
                    .put("forwarded_from_name", name(st, m.optInt("sender_id")));
            return send(s, r.uid, b.optInt("receiver_id"), b.optInt("group_id"),
                    m.isNull("content") ? "" : m.optString("content"), 0, null, extra);
        });
        s.route("POST", "/messages/{id}/reaction", r -> {
            JSONObject m = visible(st, r.paramInt("id"), r.uid);
            String e = r.form("emoji");
            if (e == null || e.isEmpty()) throw new Fail(400, "Нет реакции");
            JSONObject who = m.optJSONObject("reacted");
            if (who == null) m.put("reacted", who = new JSONObject());
            JSONArray l = who.optJSONArray(e);
            if (l == null) who.put(e, l = new JSONArray());
            List<Integer> ids = toList(l);
            if (ids.contains(r.uid)) l.remove(ids.indexOf(r.uid)); else l.put(r.uid);
            broadcast(s, m, "message_edited");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/messages/{id}/needs-reply", r -> {
            JSONObject m = visible(st, r.paramInt("id"), r.uid);
            m.put("needs_reply", r.json().optBoolean("needs_reply"));
            broadcast(s, m, "message_edited");
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/favorites", r -> {
            int id = r.json().optInt("message_id");
            visible(st, id, r.uid);
            List<Integer> l = favorites.computeIfAbsent(r.uid, k -> new ArrayList<>());
            if (!l.contains(id)) l.add(0, id);
            return new JSONObject().put("ok", true);
        });
        s.route("GET", "/favorites", r -> {
            JSONArray out = new JSONArray();
            for (int id : favorites.getOrDefault(r.uid, new ArrayList<>())) {
                JSONObject m = find(st, id);
                if (m == null || m.optBoolean("deleted")) continue;
                out.put(new JSONObject().put("message_id", id).put("content", m.opt("content"))
                        .put("file_name", m.opt("file_name")).put("sender_id", m.optInt("sender_id"))
                        .put("sender_name", name(st, m.optInt("sender_id"))).put("group_id", m.opt("group_id"))
                        .put("receiver_id", m.opt("receiver_id")).put("timestamp", m.opt("timestamp")));
            }
            return out;
        });

        // ─── напоминания: расписание и карточки в «Избранном» ───
        s.route("POST", "/schedule", r -> {
            JSONObject b = r.json();
            JSONObject ref = visible(st, b.optInt("ref_message_id"), r.uid);
            int id = st.nextId("schedule");
            JSONObject item = new JSONObject().put("id", id).put("owner", r.uid).put("kind", b.optString("kind"))
                    .put("content", "⏰ " + preview(ref)).put("send_at", b.optString("send_at"))
                    .put("ref_message_id", ref.getInt("id")).put("state", "");
            // Карточка ложится в «Избранное» владельца, если оно есть.
            for (JSONObject g : st.groups.values()) {
                if (g.optInt("created_by") == r.uid && ids(g).size() <= 1 && ids(g).stream().allMatch(u -> u == r.uid)) {
                    JSONObject card = send(s, r.uid, 0, g.getInt("id"), item.getString("content"), 0, null, new JSONObject());
                    item.put("card_message_id", card.getInt("id"));
                    break;
                }
            }
            schedule.put(id, item);
            return new JSONObject().put("id", id).put("content", item.getString("content"))
                    .put("send_at", item.getString("send_at"));
        });
        s.route("POST", "/schedule/{id}/snooze", r -> {
            JSONObject item = schedule.get(r.paramInt("id"));
            if (item == null || item.getInt("owner") != r.uid) throw new Fail(404, "Напоминание не найдено");
            Date at = new Date(System.currentTimeMillis() + r.json().optInt("minutes", 60) * 60000L);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            item.put("send_at", f.format(at)).put("state", "snoozed");
            s.push(r.uid, new JSONObject().put("type", "reminder_card").put("message_id", item.optInt("card_message_id"))
                    .put("state", "snoozed").put("snooze_at", item.getString("send_at")));
            return new JSONObject().put("send_at", item.getString("send_at"));
        });
        s.route("GET", "/reminders/cards", r -> {
            JSONArray out = new JSONArray();
            String q = r.query("ids");
            for (String p : (q == null ? "" : q).split(",")) {
                int mid;
                try { mid = Integer.parseInt(p.trim()); } catch (Exception e) { continue; }
                for (JSONObject item : schedule.values()) {
                    if (item.optInt("card_message_id") != mid || item.getInt("owner") != r.uid) continue;
                    JSONObject ref = find(st, item.getInt("ref_message_id"));
                    JSONObject rv = new JSONObject().put("ok", ref != null && !ref.optBoolean("deleted"));
                    if (ref != null) {
                        boolean grp = !ref.isNull("group_id");
                        int peer = ref.optInt("sender_id") == r.uid ? ref.optInt("receiver_id") : ref.optInt("sender_id");
                        rv.put("id", ref.getInt("id")).put("sender_name", name(st, ref.optInt("sender_id")))
                                .put("timestamp", ref.opt("timestamp")).put("group_id", ref.opt("group_id"))
                                .put("peer_id", grp ? JSONObject.NULL : peer)
                                .put("chat_title", grp ? st.groups.get(ref.getInt("group_id")).optString("name") : name(st, peer));
                    }
                    out.put(new JSONObject().put("message_id", mid).put("state", item.optString("state"))
                            .put("snooze_at", "snoozed".equals(item.optString("state")) ? item.opt("send_at") : JSONObject.NULL)
                            .put("alive", !"done".equals(item.optString("state"))).put("sched_id", item.getInt("id"))
                            .put("ref", rv));
                }
            }
            return out;
        });
        s.route("POST", "/reminders/cards/{mid}/done", r -> {
            int mid = r.paramInt("mid");
            for (JSONObject item : schedule.values()) {
                if (item.optInt("card_message_id") != mid || item.getInt("owner") != r.uid) continue;
                item.put("state", "done");
                s.push(r.uid, new JSONObject().put("type", "reminder_card").put("message_id", mid).put("state", "done"));
                return new JSONObject().put("ok", true);
            }
            throw new Fail(404, "Карточка не найдена");
        });

        // ─── оформление чата: «мой» и общий фон ───
        s.route("GET", "/chats/{kind}/{id}/bg", r -> bgState(st, bgs, r.param("kind"), r.paramInt("id"), r.uid));
        s.route("PUT", "/chats/{kind}/{id}/bg", r -> {
            JSONObject b = r.json();
            JSONObject layer = new JSONObject().put("bg", b.optString("bg", "theme")).put("dim", b.optInt("dim", 35));
            if (b.has("photo")) layer.put("photo", b.optString("photo"));
            return setBg(s, bgs, r.param("kind"), r.paramInt("id"), r.uid, b.optString("scope", "me"), layer);
        });
        s.route("DELETE", "/chats/{kind}/{id}/bg", r ->
                setBg(s, bgs, r.param("kind"), r.paramInt("id"), r.uid, r.query("scope") == null ? "me" : r.query("scope"), null));
        s.route("POST", "/chats/{kind}/{id}/bg/photo", r -> {
            Req.Part f = r.part("file");
            if (f == null || f.data.length == 0) throw new Fail(400, "Нет файла");
            JSONObject layer = new JSONObject().put("bg", "photo").put("dim", Integer.parseInt(r.form("dim") == null ? "35" : r.form("dim")))
                    .put("photo", st.putFile(f.data, f.filename, f.mime));
            return setBg(s, bgs, r.param("kind"), r.paramInt("id"), r.uid, r.form("scope") == null ? "me" : r.form("scope"), layer);
        });

        // ─── быстрые ответы ───
        s.route("GET", "/me/quick-replies", r -> quickReplies(quick, r.uid));
        s.route("PUT", "/me/quick-replies", r -> {
            JSONObject b = r.json();
            JSONObject q = quickReplies(quick, r.uid);
            if (b.has("items")) {
                JSONArray items = b.getJSONArray("items");
                if (items.length() > 10) throw new Fail(400, "Не больше 10 ответов");
                q.put("items", items);
            }
            // Without "enabled" the switch keeps its state (the app adds it only before the first ask).
            if (b.has("enabled")) q.put("enabled", b.optBoolean("enabled"));
            q.put("asked", true);
            return q;
        });
    }

    // ─── общее ───

    /** The last `limit` messages before before_id, oldest first. */
    static Resp page(Store st, List<JSONObject> l, Req r) throws Exception {
        int before = r.queryInt("before_id", 0), limit = Math.max(1, r.queryInt("limit", 50));
        List<JSONObject> keep = new ArrayList<>();
        for (JSONObject m : l) if (before <= 0 || m.getInt("id") < before) keep.add(m);
        JSONArray out = new JSONArray();
        for (JSONObject m : keep.subList(Math.max(0, keep.size() - limit), keep.size())) out.put(out(st, m));
        return Resp.json(out);
    }

    /** A new message from uid; a repeated client_msg_id gives the one already kept. */
    static JSONObject send(ChatServer s, int uid, int rid, int gid, String content, int replyTo, String clientId,
                           JSONObject extra) throws Exception {
        Store st = s.store;
        if (clientId != null) {
            for (JSONObject m : st.messages) {
                if (clientId.equals(m.optString("client_msg_id", null)) && m.optInt("sender_id") == uid) return out(st, m);
            }
        }
        JSONObject m = new JSONObject().put("id", st.nextId("messages")).put("sender_id", uid)
                .put("content", content).put("timestamp", now()).put("seen", 0).put("delivered", 0);
        if (gid > 0) {
            JSONObject g = member(st, gid, uid);
            if (g.optBoolean("admins_only_messages") && !isAdmin(g, uid)) {
                throw new Fail(403, "Писать в эту группу могут только администраторы");
            }
            m.put("group_id", gid).put("receiver_id", JSONObject.NULL);
        } else {
            JSONObject to = st.users.get(rid);
            if (to == null) throw new Fail(404, "Получатель не найден");
            Map<Integer, Set<Integer>> blocks = st.area("blocks", HashMap::new);
            if (blocks.getOrDefault(rid, Set.of()).contains(uid) || blocks.getOrDefault(uid, Set.of()).contains(rid)) {
                throw new Fail(403, "Пользователь ограничил переписку");
            }
            if (!canMessage(st, uid, st.userJson(rid))) throw new Fail(403, "Писать этому человеку пока нельзя");
            m.put("receiver_id", rid).put("group_id", JSONObject.NULL);
        }
        if (replyTo > 0 && find(st, replyTo) != null) m.put("reply_to_id", replyTo);
        if (clientId != null) m.put("client_msg_id", clientId);
        for (String k : extra.keySet()) m.put(k, extra.get(k));
        st.messages.add(m);
        broadcast(s, m, "message");
        return out(st, m);
    }

    /** The message as the app reads it: reply_to filled in, reactions as counts. */
    static JSONObject out(Store st, JSONObject m) throws Exception {
        JSONObject o = new JSONObject(m.toString());
        o.remove("reacted");
        JSONObject who = m.optJSONObject("reacted");
        JSONObject rx = new JSONObject();
        if (who != null) for (String k : who.keySet()) if (who.getJSONArray(k).length() > 0) rx.put(k, who.getJSONArray(k).length());
        o.put("reactions", rx);
        int rt = m.optInt("reply_to_id");
        JSONObject q = rt > 0 ? find(st, rt) : null;
        if (q != null) {
            o.put("reply_to", new JSONObject().put("id", rt).put("sender_id", q.optInt("sender_id"))
                    .put("username", name(st, q.optInt("sender_id"))).put("content", q.opt("content"))
                    .put("file_name", q.opt("file_name")).put("deleted", q.optBoolean("deleted")));
        }
        return o;
    }

    /** To everyone who sees the message, the sender's other devices included. */
    static void broadcast(ChatServer s, JSONObject m, String type) throws Exception {
        JSONObject ev = new JSONObject().put("type", type).put("message", out(s.store, m));
        for (int u : audience(s.store, m)) s.push(u, ev);
    }

    static List<Integer> audience(Store st, JSONObject m) {
        if (!m.isNull("group_id")) return ids(st.groups.get(m.optInt("group_id")));
        List<Integer> l = new ArrayList<>();
        l.add(m.optInt("sender_id"));
        if (m.optInt("receiver_id") != m.optInt("sender_id")) l.add(m.optInt("receiver_id"));
        return l;
    }

    static List<Integer> ids(JSONObject g) {
        return g == null ? new ArrayList<>() : toList(g.optJSONArray("member_ids"));
    }

    static List<Integer> toList(JSONArray a) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optInt(i));
        return l;
    }

    static JSONObject member(Store st, int gid, int uid) throws Fail {
        JSONObject g = st.groups.get(gid);
        if (g == null) throw new Fail(404, "Группа не найдена");
        if (!ids(g).contains(uid)) throw new Fail(403, "Вы не участник группы");
        return g;
    }

    static boolean isAdmin(JSONObject g, int uid) {
        return g.optInt("created_by") == uid || toList(g.optJSONArray("admin_ids")).contains(uid);
    }

    static JSONObject admin(Store st, int gid, int uid) throws Fail {
        JSONObject g = member(st, gid, uid);
        if (!isAdmin(g, uid)) throw new Fail(403, "Менять группу может только администратор");
        return g;
    }

    /** A group as the header reads it: members, my rights, the pinned message. */
    static JSONObject groupView(Store st, int gid, int uid) throws Exception {
        JSONObject g = st.groupJson(gid);
        JSONObject raw = st.groups.get(gid);
        boolean admin = isAdmin(raw, uid);
        g.put("i_am_admin", admin).put("my_perms", new JSONObject()
                .put("can_write", !raw.optBoolean("admins_only_messages") || admin)
                .put("can_invite", true).put("can_delete", admin));
        JSONObject p = raw.optInt("pinned_id") > 0 ? find(st, raw.optInt("pinned_id")) : null;
        if (p != null && !p.optBoolean("deleted")) g.put("pinned", out(st, p));
        return g;
    }

    static JSONObject find(Store st, int id) {
        for (JSONObject m : st.messages) if (m.optInt("id") == id) return m;
        return null;
    }

    /** A message the user may see, else 404. */
    static JSONObject visible(Store st, int id, int uid) throws Fail {
        JSONObject m = find(st, id);
        if (m == null || m.optBoolean("deleted") || !audience(st, m).contains(uid)) throw new Fail(404, "Сообщение не найдено");
        return m;
    }

    static JSONObject own(Store st, int id, int uid) throws Fail {
        JSONObject m = visible(st, id, uid);
        if (m.optInt("sender_id") != uid) throw new Fail(403, "Изменить можно только своё сообщение");
        return m;
    }

    static String name(Store st, int uid) {
        JSONObject u = st.users.get(uid);
        if (u == null) return "";
        String n = (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return n.isEmpty() ? u.optString("username") : n;
    }

    static String preview(JSONObject m) {
        String c = m.isNull("content") ? "" : m.optString("content");
        if (c.isEmpty()) c = m.isNull("file_name") ? "Вложение" : m.optString("file_name");
        return c.length() > 60 ? c.substring(0, 60) + "…" : c;
    }

    /** A child writes to, and is written by, only its parents and the people they allowed. */
    static boolean canMessage(Store st, int me, JSONObject other) throws Exception {
        JSONObject self = st.users.get(me);
        int oid = other.optInt("id");
        if (other.optBoolean("is_child") && !allowed(other, me)) return false;
        return self == null || !self.optBoolean("is_child") || allowed(self, oid);
    }

    private static boolean allowed(JSONObject child, int uid) {
        return toList(child.optJSONArray("parent_ids")).contains(uid) || toList(child.optJSONArray("allowed_ids")).contains(uid);
    }

    static JSONObject bgState(Store st, Map<String, JSONObject> bgs, String kind, int id, int uid) throws Exception {
        String chat = chatKey(kind, id, uid);
        JSONObject mine = bgs.get(chat + "|" + uid), shared = bgs.get(chat + "|all");
        JSONObject self = st.users.get(uid);
        return new JSONObject().put("mine", mine == null ? JSONObject.NULL : mine)
                .put("shared", shared == null ? JSONObject.NULL : shared)
                .put("can_shared", self == null || !self.optBoolean("is_child"));
    }

    /** One key per chat for both sides of a personal chat. */
    static String chatKey(String kind, int id, int uid) {
        return "group".equals(kind) ? "g" + id : "u" + Math.min(id, uid) + "_" + Math.max(id, uid);
    }

    static JSONObject setBg(ChatServer s, Map<String, JSONObject> bgs, String kind, int id, int uid, String scope,
                            JSONObject layer) throws Exception {
        String chat = chatKey(kind, id, uid);
        boolean all = "all".equals(scope);
        String key = chat + "|" + (all ? "all" : String.valueOf(uid));
        if (layer == null) bgs.remove(key); else bgs.put(key, layer);
        if (all) {
            boolean grp = "group".equals(kind);
            List<Integer> who = grp ? ids(s.store.groups.get(id)) : List.of(uid, id);
            for (int u : who) {
                s.push(u, new JSONObject().put("type", "bg_updated").put("kind", grp ? "group" : "user")
                        .put("chat_id", grp ? id : (u == uid ? id : uid)).put("scope", "all")
                        .put("bg", layer == null ? JSONObject.NULL : layer));
            }
        }
        return bgState(s.store, bgs, kind, id, uid);
    }

    static JSONObject quickReplies(Map<Integer, JSONObject> quick, int uid) throws Exception {
        return quick.computeIfAbsent(uid, k -> {
            try {
                // No "items" until the user sets them: the app keeps its standard chips (QuickReplyDefaults).
                return new JSONObject().put("enabled", false).put("asked", false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
