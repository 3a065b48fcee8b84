package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): what the side screens call. One family album
 * and one board (/albums/{id}, /boards/{id} over the areas "albums" and "boards" that GET /albums
 * and /boards list: {id, title, created_by, group_id?, items[] | notes[]}; every change answers the
 * whole updated object); child accounts (/children...: a child is a user with is_child,
 * parent_ids, allowed_ids, blocked_ids, creator_id) and the requests to write to a child
 * (/child-requests over the area "child_requests"); user search (/users/search).
 */
final class SideRoutes {
    private SideRoutes() {}

    static final int MAX_ITEMS = 50;
    static final int MAX_BYTES = 20 * 1024 * 1024;
    static final int MAX_PARENTS = 2;

    static void register(ChatServer s) {
        Store st = s.store;
        Map<Integer, JSONObject> albums = st.area("albums", LinkedHashMap::new);
        Map<Integer, JSONObject> boards = st.area("boards", LinkedHashMap::new);
        List<JSONObject> asks = st.area("child_requests", ArrayList::new);

        // ─── альбом: фото группы или своего ───
        s.route("GET", "/albums/{id}", r -> view(st, seen(st, albums, r, "Альбом не найден")));
        s.route("DELETE", "/albums/{id}", r -> {
            owned(seen(st, albums, r, "Альбом не найден"), r.uid);
            albums.remove(r.paramInt("id"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/albums/{id}/items", r -> {
            JSONObject a = seen(st, albums, r, "Альбом не найден");
            Req.Part f = r.part("file");
            if (f == null || f.data.length == 0) throw new Fail(400, "Нет файла");
            if (f.data.length > MAX_BYTES) throw new Fail(413, "Файл больше 20 МБ");
            JSONArray items = list(a, "items");
            if (items.length() >= MAX_ITEMS) throw new Fail(400, "В альбоме уже 50 фото — это максимум.");
            items.put(new JSONObject().put("id", st.nextId("album_items"))
                    .put("file_url", st.putFile(f.data, f.filename, f.mime)).put("uploaded_by", r.uid));
            return view(st, a);
        });
        s.route("DELETE", "/albums/{id}/items/{item}", r -> {
            JSONObject a = seen(st, albums, r, "Альбом не найден");
            drop(a, "items", r.paramInt("item"), "uploaded_by", r.uid);
            return view(st, a);
        });

        // ─── доска записок ───
        s.route("GET", "/boards/{id}", r -> view(st, seen(st, boards, r, "Доска не найдена")));
        s.route("DELETE", "/boards/{id}", r -> {
            owned(seen(st, boards, r, "Доска не найдена"), r.uid);
            boards.remove(r.paramInt("id"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/boards/{id}/notes", r -> {
            JSONObject b = seen(st, boards, r, "Доска не найдена");
            String text = r.json().optString("text").trim();
            if (text.isEmpty() || text.length() > 2000) throw new Fail(400, "Записка: от 1 до 2000 символов");
            list(b, "notes").put(new JSONObject().put("id", st.nextId("board_notes"))
                    .put("author", ChatRoutes.name(st, r.uid)).put("text", text).put("created_by", r.uid));
            return view(st, b);
        });
        s.route("DELETE", "/boards/{id}/notes/{note}", r -> {
            JSONObject b = seen(st, boards, r, "Доска не найдена");
            drop(b, "notes", r.paramInt("note"), "created_by", r.uid);
            return view(st, b);
        });

        // ─── поиск людей: ребёнка не найдёт тот, кого родители заблокировали ───
        s.route("GET", "/users/search", r -> {
            String q = r.query("q") == null ? "" : r.query("q").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            if (q.isEmpty()) return out;
            for (JSONObject u : st.users.values()) {
                String hay = (u.optString("username") + " " + u.optString("first_name") + " "
                        + u.optString("last_name")).toLowerCase(Locale.ROOT);
                if (!hay.contains(q) || ids(u, "blocked_ids").contains(r.uid)) continue;
                out.put(st.userJson(u.getInt("id")).put("can_message", ChatRoutes.canMessage(st, r.uid, u)));
            }
            return out;
        });

        // ─── детские аккаунты ───
        s.route("GET", "/children", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject u : st.users.values()) {
                if (ids(u, "parent_ids").contains(r.uid)) out.put(child(st, u.getInt("id"), r.uid));
            }
            return out;
        });
        s.route("POST", "/children", r -> {
            JSONObject me = r.user();
            if (!me.optBoolean("can_have_children") || me.optBoolean("is_child")) {
                throw new Fail(403, "Этому аккаунту нельзя заводить детские аккаунты");
            }
            JSONObject b = r.json();
            String login = b.optString("username").trim();
            if (b.optString("first_name").trim().isEmpty()) throw new Fail(400, "Напишите имя ребёнка");
            if (!login.matches("[A-Za-z0-9_.\\-]{3,32}")) throw new Fail(400, "Неверный логин");
            if (st.userByName(login) != 0) throw new Fail(409, "Этот логин уже занят");
            if (b.optString("password").length() < 6) throw new Fail(400, "Пароль — минимум 6 символов");
            int id = st.nextId("users");
            JSONArray allowed = new JSONArray();
            // Братья и сёстры — другие дети того же родителя, им можно писать друг другу.
            if (b.optBoolean("allow_siblings")) {
                for (JSONObject sib : st.users.values()) {
                    if (!ids(sib, "parent_ids").contains(r.uid)) continue;
                    allowed.put(sib.getInt("id"));
                    list(sib, "allowed_ids").put(id);
                }
            }
            st.users.put(id, new JSONObject().put("id", id).put("username", login)
                    .put("first_name", b.optString("first_name").trim()).put("last_name", b.optString("last_name").trim())
                    .put("birthday", b.optString("birthday")).put("is_child", true).put("can_have_children", false)
                    .put("creator_id", r.uid).put("parent_ids", new JSONArray().put(r.uid))
                    .put("allowed_ids", allowed).put("blocked_ids", new JSONArray()));
            st.passwords.put(id, b.getString("password"));
            recount(st, asks, r.uid);
            return child(st, id, r.uid);
        });
        s.route("GET", "/children/{id}", r -> child(st, mine(st, r).getInt("id"), r.uid));
        s.route("POST", "/children/{id}/name", r -> {
            JSONObject c = mine(st, r);
            JSONObject b = r.json();
            if (b.optString("first_name").trim().isEmpty()) throw new Fail(400, "Напишите имя ребёнка");
            c.put("first_name", b.optString("first_name").trim()).put("last_name", b.optString("last_name").trim());
            return child(st, c.getInt("id"), r.uid);
        });
        s.route("POST", "/children/{id}/allowed", r -> {
            JSONObject c = mine(st, r);
            int who = r.json().optInt("user_id");
            if (!st.users.containsKey(who) || who == c.getInt("id")) throw new Fail(404, "Пользователь не найден");
            if (!ids(c, "allowed_ids").contains(who)) list(c, "allowed_ids").put(who);
            return child(st, c.getInt("id"), r.uid);
        });
        s.route("POST", "/children/{id}/allowed/{uid}/remove", r -> {
            JSONObject c = mine(st, r);
            remove(c, "allowed_ids", r.paramInt("uid"));
            return child(st, c.getInt("id"), r.uid);
        });
        s.route("POST", "/children/{id}/password", r -> {
            JSONObject c = mine(st, r);
            String pass = r.json().optString("new_password");
            if (pass.length() < 6) throw new Fail(400, "Пароль — минимум 6 символов");
            st.passwords.put(c.getInt("id"), pass);
            signOut(s, c.getInt("id"));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/children/{id}/logout-all", r -> {
            signOut(s, mine(st, r).getInt("id"));
            return new JSONObject().put("ok", true);
        });
        // Удаление: по паролю родителя; при двух родителях — когда согласятся оба.
        s.route("POST", "/children/{id}/delete", r -> {
            JSONObject c = mine(st, r);
            if (!r.json().optString("password").equals(st.passwords.get(r.uid))) throw new Fail(403, "Неверный пароль");
            if (!ids(c, "delete_votes").contains(r.uid)) list(c, "delete_votes").put(r.uid);
            List<Integer> parents = ids(c, "parent_ids");
            if (!ids(c, "delete_votes").containsAll(parents)) return new JSONObject().put("deleted", false);
            int id = c.getInt("id");
            signOut(s, id);
            st.users.remove(id);
            st.passwords.remove(id);
            for (JSONObject u : st.users.values()) remove(u, "allowed_ids", id);
            asks.removeIf(q -> q.optInt("child_id") == id);
            for (int p : parents) recount(st, asks, p);
            return new JSONObject().put("deleted", true);
        });
        s.route("POST", "/children/{id}/parents", r -> {
            JSONObject c = mine(st, r);
            int who = st.userByName(r.json().optString("username"));
            JSONObject u = st.users.get(who);
            if (u == null || u.optBoolean("is_child")) throw new Fail(404, "Взрослый с таким логином не найден");
            List<Integer> parents = ids(c, "parent_ids");
            if (!parents.contains(who)) {
                if (parents.size() >= MAX_PARENTS) throw new Fail(400, "У ребёнка уже " + MAX_PARENTS + " родителя");
                list(c, "parent_ids").put(who);
                recount(st, asks, who);
            }
            return child(st, c.getInt("id"), r.uid);
        });
        s.route("POST", "/children/{id}/parents/{pid}/remove", r -> {
            JSONObject c = mine(st, r);
            int pid = r.paramInt("pid");
            if (pid == c.optInt("creator_id")) throw new Fail(403, "Создателя аккаунта убрать нельзя");
            remove(c, "parent_ids", pid);
            remove(c, "delete_votes", pid);
            recount(st, asks, pid);
            return child(st, c.getInt("id"), r.uid);
        });

        // ─── запросы на переписку с ребёнком: входящие родителю, исходящие спросившему ───
        s.route("GET", "/child-requests", r -> {
            JSONArray in = new JSONArray(), out = new JSONArray();
            for (JSONObject q : asks) {
                JSONObject c = st.users.get(q.optInt("child_id"));
                if (c == null) continue;
                JSONObject item = new JSONObject().put("id", q.getInt("id")).put("status", q.optString("status"))
                        .put("note", q.optString("note")).put("child", st.userJson(c.getInt("id")));
                if (ids(c, "parent_ids").contains(r.uid)) in.put(new JSONObject(item.toString())
                        .put("from_user", st.userJson(q.optInt("from_id"))));
                if (q.optInt("from_id") == r.uid) out.put(item);
            }
            recount(st, asks, r.uid);
            return new JSONObject().put("incoming", in).put("outgoing", out);
        });
        s.route("POST", "/child-requests/{id}/{action}", r -> {
            JSONObject q = null;
            for (JSONObject x : asks) if (x.getInt("id") == r.paramInt("id")) q = x;
            JSONObject c = q == null ? null : st.users.get(q.optInt("child_id"));
            if (c == null || !ids(c, "parent_ids").contains(r.uid)) throw new Fail(404, "Запрос не найден");
            int from = q.optInt("from_id");
            switch (r.param("action")) {
                case "approve":
                    if (!ids(c, "allowed_ids").contains(from)) list(c, "allowed_ids").put(from);
                    q.put("status", "approved");
                    break;
                case "decline":
                    q.put("status", "declined");
                    break;
                case "block":
                    // Заблокированный видит отказ и больше не находит ребёнка.
                    list(c, "blocked_ids").put(from);
                    q.put("status", "declined");
                    break;
                default:
                    throw new Fail(400, "Неизвестное действие");
            }
            for (int p : ids(c, "parent_ids")) recount(st, asks, p);
            return q;
        });
    }

    /** The album or board of the path, if the user made it or is in its group; else 404. */
    private static JSONObject seen(Store st, Map<Integer, JSONObject> all, Req r, String missing) throws Exception {
        JSONObject o = all.get(r.paramInt("id"));
        JSONObject g = o == null ? null : st.groups.get(o.optInt("group_id"));
        if (o == null || o.optInt("created_by") != r.uid && (g == null || !ids(g, "member_ids").contains(r.uid))) {
            throw new Fail(404, missing);
        }
        return o;
    }

    private static void owned(JSONObject o, int uid) throws Fail {
        if (o.optInt("created_by") != uid) throw new Fail(403, "Удалить может только автор");
    }

    /** Removes an entry by id: the object's owner may, and so may the entry's own author. */
    private static void drop(JSONObject o, String key, int id, String authorKey, int uid) throws Exception {
        JSONArray a = list(o, key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.getJSONObject(i);
            if (e.optInt("id") != id) continue;
            if (o.optInt("created_by") != uid && e.optInt(authorKey) != uid) throw new Fail(403, "Удалить может только автор");
            a.remove(i);
            return;
        }
        throw new Fail(404, "Не найдено");
    }

    /** The whole object as the screens read it, with its group's name. */
    private static JSONObject view(Store st, JSONObject o) throws Exception {
        JSONObject out = new JSONObject(o.toString());
        JSONObject g = st.groups.get(o.optInt("group_id"));
        if (g != null) out.put("group_name", g.optString("name"));
        return out;
    }

    /** The child of the path, if the user is one of its parents; else 404. */
    private static JSONObject mine(Store st, Req r) throws Fail {
        JSONObject c = st.users.get(r.paramInt("id"));
        if (c == null || !c.optBoolean("is_child") || !ids(c, "parent_ids").contains(r.uid)) {
            throw new Fail(404, "Ребёнок не найден");
        }
        return c;
    }

    /** A child for its parent: the user with parents and allowed people as users. */
    private static JSONObject child(Store st, int id, int uid) throws Exception {
        JSONObject c = st.users.get(id);
        JSONObject out = st.userJson(id);
        JSONArray parents = new JSONArray(), allowed = new JSONArray();
        for (int p : ids(c, "parent_ids")) if (st.users.containsKey(p)) parents.put(st.userJson(p));
        for (int a : ids(c, "allowed_ids")) if (st.users.containsKey(a)) allowed.put(st.userJson(a));
        List<Integer> votes = ids(c, "delete_votes");
        return out.put("parents", parents).put("allowed", allowed).put("max_parents", MAX_PARENTS)
                .put("waiting_other_parents", votes.contains(uid) && !votes.containsAll(ids(c, "parent_ids")));
    }

    /** The parent's counters as GET /me gives them. */
    static void recount(Store st, List<JSONObject> asks, int parent) throws Exception {
        JSONObject p = st.users.get(parent);
        if (p == null) return;
        int kids = 0, waiting = 0;
        for (JSONObject u : st.users.values()) if (ids(u, "parent_ids").contains(parent)) kids++;
        for (JSONObject q : asks) {
            JSONObject c = st.users.get(q.optInt("child_id"));
            if (c != null && "pending".equals(q.optString("status")) && ids(c, "parent_ids").contains(parent)) waiting++;
        }
        p.put("children_count", kids).put("child_requests_pending", waiting);
    }

    private static void signOut(ChatServer s, int uid) {
        s.store.revokeTokens(uid);
        s.dropSockets(uid);
    }

    /** The array under the key, made if missing. */
    private static JSONArray list(JSONObject o, String key) throws Exception {
        if (o.optJSONArray(key) == null) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    private static List<Integer> ids(JSONObject o, String key) {
        return ChatRoutes.toList(o == null ? null : o.optJSONArray(key));
    }

    private static void remove(JSONObject o, String key, int id) {
        JSONArray a = o.optJSONArray(key);
        for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) if (a.optInt(i) == id) a.remove(i);
    }
}
