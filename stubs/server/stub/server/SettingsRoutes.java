package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): the own profile (/me/profile, which also posts
 * the day status's line into a group and answers X-St1-Line; /me/avatar),
 * phone verification by SMS code (/me/phone/*), the contact list (/contacts), the phonebook match
 * (/contacts/phonebook: SHA-256 fingerprints of verified phones, made as the app's Phonebook makes
 * them), the family albums and boards a user sees (/albums, /boards: lists of the areas "albums"
 * and "boards", shared with a group by "group_id") and the user's waiting reminders (GET
 * /schedule, DELETE /schedule/{id}, over the area "schedule" that POST /schedule fills).
 */
final class SettingsRoutes {
    private SettingsRoutes() {}

    /** Profile fields a user may change on their own. */
    private static final String[] PROFILE = {
            "first_name", "last_name", "birthday", "city", "organization", "position",
            "day_status", "day_status_until"
    };

    static void register(ChatServer s) {
        Store st = s.store;
        Map<Integer, JSONObject> schedule = st.area("schedule", LinkedHashMap::new);
        Map<String, Long> lines = st.area("status_lines", HashMap::new);

        // Свой профиль: присланные поля; пустое значение или null стирает поле.
        s.route("POST", "/me/profile", r -> {
            JSONObject b = r.json();
            JSONObject u = r.user();
            for (String k : PROFILE) {
                if (!b.has(k)) continue;
                String v = b.isNull(k) ? "" : b.optString(k).trim();
                if (k.equals("birthday") && !v.isEmpty() && !v.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    throw new Fail(422, "День рождения — в виде ГГГГ-ММ-ДД");
                }
                if (u.optBoolean("is_child") && (k.endsWith("_name") || k.equals("birthday"))
                        && !v.equals(u.optString(k))) {
                    throw new Fail(403, "Имя и день рождения ребёнка меняют родители");
                }
                if (v.isEmpty()) u.remove(k); else u.put(k, v);
            }
            // The user's own devices hear of the change (the day status chip among them).
            s.push(r.uid, new JSONObject().put("type", "me_updated").put("user", st.meJson(r.uid)));
            JSONObject line = b.optJSONObject("status_line");
            if (line == null) return st.meJson(r.uid);
            return Resp.json(st.meJson(r.uid)).header("X-St1-Line", statusLine(s, lines, r.uid, line.optInt("group_id")));
        });

        // Фото профиля: multipart "file", только картинка.
        s.route("POST", "/me/avatar", r -> {
            Req.Part f = r.part("file");
            if (f == null || f.data.length == 0) throw new Fail(400, "Нет файла");
            if (f.mime == null || !f.mime.startsWith("image/")) throw new Fail(415, "Нужна картинка");
            r.user().put("avatar_url", st.putFile(f.data, f.filename, f.mime));
            return st.meJson(r.uid);
        });

        // Подтверждение номера: код по SMS, затем номер с кодом.
        s.route("POST", "/me/phone/start", r -> {
            JSONObject b = r.json();
            if (!b.optBoolean("consent")) throw new Fail(400, "Нужно согласие на SMS с кодом");
            String phone = freePhone(st, r.uid, b.optString("phone"));
            st.sendCode("phone", phone);
            return new JSONObject().put("message", "Мы отправили SMS с кодом на " + Store.maskPhone(phone))
                    .put("code_minutes", Store.CODE_MINUTES).put("resend_after", Store.RESEND_AFTER);
        });
        s.route("POST", "/me/phone/confirm", r -> {
            JSONObject b = r.json();
            String phone = freePhone(st, r.uid, b.optString("phone"));
            st.checkCode("phone", phone, b.optString("code"));
            r.user().put("phone", phone).put("phone_verified", true);
            return st.meJson(r.uid);
        });

        // Контакты: все, с кем есть общая группа или личная переписка.
        s.route("GET", "/contacts", r -> {
            Set<Integer> ids = new LinkedHashSet<>();
            for (JSONObject g : st.groups.values()) {
                JSONArray m = g.optJSONArray("member_ids");
                if (!contains(m, r.uid)) continue;
                for (int i = 0; i < m.length(); i++) ids.add(m.getInt(i));
            }
            for (JSONObject m : st.messages) {
                if (!m.isNull("group_id")) continue;
                int from = m.optInt("sender_id"), to = m.optInt("receiver_id");
                if (from == r.uid) ids.add(to);
                if (to == r.uid) ids.add(from);
            }
            ids.remove(r.uid);
            JSONArray out = new JSONArray();
            for (int id : ids) {
                JSONObject u = st.userJson(id);
                if (u != null) out.put(u);
            }
            return out;
        });

        // Телефонная книга: из присланных отпечатков — те, чей номер подтверждён.
        s.route("POST", "/contacts/phonebook", r -> {
            JSONArray hs = r.json().optJSONArray("hashes");
            if (hs == null) throw new Fail(422, "Нет hashes");
            if (hs.length() > 2000) throw new Fail(413, "Не больше 2000 за раз");
            Set<String> asked = new LinkedHashSet<>();
            for (int i = 0; i < hs.length(); i++) asked.add(hs.getString(i));
            JSONObject me = r.user();
            JSONArray matches = new JSONArray();
            for (JSONObject u : st.users.values()) {
                int id = u.optInt("id");
                if (id == r.uid || !u.optBoolean("phone_verified")) continue;
                String h = hash(u.optString("phone"));
                if (asked.contains(h)) matches.put(new JSONObject().put("hash", h).put("user", st.userJson(id)));
            }
            return new JSONObject().put("matches", matches).put("self_hash",
                    me.optBoolean("phone_verified") ? hash(me.optString("phone")) : JSONObject.NULL);
        });

        // Альбомы и доски, которые видит пользователь: свои и своих групп.
        s.route("GET", "/albums", r -> shared(st, st.area("albums", LinkedHashMap::new), r.uid));
        s.route("GET", "/boards", r -> shared(st, st.area("boards", LinkedHashMap::new), r.uid));

        // Ждущие напоминания пользователя; отмеченные «Готово» уже не ждут.
        s.route("GET", "/schedule", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject item : schedule.values()) {
                if (item.optInt("owner") != r.uid || "done".equals(item.optString("state"))) continue;
                out.put(new JSONObject(item.toString()).put("sent_at", item.opt("sent_at")));
            }
            return out;
        });
        s.route("DELETE", "/schedule/{id}", r -> {
            JSONObject item = schedule.get(r.paramInt("id"));
            if (item == null || item.optInt("owner") != r.uid) throw new Fail(404, "Напоминание не найдено");
            schedule.remove(r.paramInt("id"));
            return new JSONObject().put("ok", true);
        });
    }

    /** The items its creator or a member of its group sees, with the group's name for the share line. */
    private static JSONArray shared(Store st, Map<Integer, JSONObject> all, int uid) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : all.values()) {
            JSONObject g = st.groups.get(a.optInt("group_id"));
            if (a.optInt("created_by") != uid && (g == null || !contains(g.optJSONArray("member_ids"), uid))) {
                continue;
            }
            JSONObject o = new JSONObject(a.toString());
            if (g != null) o.put("group_name", g.optString("name"));
            out.put(o);
        }
        return out;
    }

    /** A normalised phone that no other account has verified; else 400 or 409. */
    private static String freePhone(Store st, int uid, String raw) throws Fail {
        String phone = Store.normalizePhone(raw);
        if (phone == null) throw new Fail(400, "Нужен номер мобильного телефона России");
        int owner = st.userByPhone(phone);
        if (owner != 0 && owner != uid) throw new Fail(409, "Этот номер уже привязан к другому аккаунту");
        return phone;
    }

    /** SHA-256("7ya-phonebook-v1:" + number), lower-case hex. */
    private static String hash(String number) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("7ya-phonebook-v1:" + number).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean contains(JSONArray a, int v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) == v) return true;
        return false;
    }

    /**
     * Строка статуса в группу от сервера: сообщение с маркером DayStatus в имени файла, без URL, всем
     * участникам по сокету. "denied" — писать туда нельзя, "rate" — не чаще раза в 5 минут на группу.
     */
    private static String statusLine(ChatServer s, Map<String, Long> lines, int uid, int gid) throws Exception {
        JSONObject g = s.store.groups.get(gid);
        if (g == null || !ChatRoutes.ids(g).contains(uid)
                || g.optBoolean("admins_only_messages") && !ChatRoutes.isAdmin(g, uid)) return "denied";
        long now = System.currentTimeMillis();
        Long last = lines.get(uid + ":" + gid);
        if (last != null && now - last < 5 * 60_000L) return "rate";
        lines.put(uid + ":" + gid, now);
        String text = ChatRoutes.name(s.store, uid) + ": " + s.store.users.get(uid).optString("day_status");
        ChatRoutes.send(s, uid, 0, gid, text, 0, null, new JSONObject().put("file_name", "__status__"));
        return "sent";
    }
}
