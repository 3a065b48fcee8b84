package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): all its data, in memory. Users are kept as
 * the JSON the app reads (UserDto fields: id, username, first_name, ..., phone, phone_verified);
 * groups as JSON with "member_ids"; messages as MessageDto JSON; files by their /uploads path. An
 * area keeps its own maps in {@link #area}. Guarded by its own lock (handlers already hold it).
 */
public final class Store {

    /** A stored upload. */
    public static final class StoredFile {
        public final byte[] data;
        public final String name;
        public final String mime;

        public StoredFile(byte[] data, String name, String mime) {
            this.data = data;
            this.name = name;
            this.mime = mime;
        }
    }

    /** How long an SMS code holds, and the wait before another. */
    static final int CODE_MINUTES = 10;
    static final int RESEND_AFTER = 60;

    public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    public final Map<Integer, String> passwords = new HashMap<>();
    /** Session token → user id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    public final List<JSONObject> messages = new ArrayList<>();
    /** "/uploads/..." path → file. */
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Invite code → {code, inviter_id, uses_left}. */
    public final Map<String, JSONObject> invites = new LinkedHashMap<>();
    /** Every SMS "sent": {phone, code, purpose, at (ms), used}. */
    public final List<JSONObject> sms = new ArrayList<>();
    private final Map<String, Object> areas = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(JSONObject seed) throws Exception {
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = new JSONObject(us.getJSONObject(i).toString());
            int id = u.getInt("id");
            passwords.put(id, (String) u.remove("password"));
            users.put(id, u);
            noteId("users", id);
        }
        JSONArray gs = seed.optJSONArray("groups");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject g = gs.getJSONObject(i);
            groups.put(g.getInt("id"), g);
            noteId("groups", g.getInt("id"));
        }
        JSONArray is = seed.optJSONArray("invites");
        for (int i = 0; is != null && i < is.length(); i++) {
            invites.put(is.getJSONObject(i).getString("code"), is.getJSONObject(i));
        }
    }

    /** A JSON file from stubs/server/data (the test resource root). */
    public static JSONObject readData(String name) throws Exception {
        try (InputStream in = Store.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IllegalStateException("no " + name + " on the test class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int k; (k = in.read(buf)) > 0; ) out.write(buf, 0, k);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /** An area's own data, made on first use: {@code Map<Integer, JSONArray> pins = store.area("pins", HashMap::new)}. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T area(String name, Supplier<T> make) {
        return (T) areas.computeIfAbsent(name, k -> make.get());
    }

    /** The next free id of a kind ("users", "groups", "messages", ...), above every id seen. */
    public synchronized int nextId(String kind) {
        int id = lastIds.getOrDefault(kind, 0) + 1;
        lastIds.put(kind, id);
        return id;
    }

    /** Records an id given elsewhere (seed data), so nextId never repeats it. */
    public synchronized void noteId(String kind, int id) {
        lastIds.merge(kind, id, Math::max);
    }

    // --- users and sessions ---

    String newToken(int uid) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder("st.");
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), uid);
        return t.toString();
    }

    /** Ends every session of the user. */
    void revokeTokens(int uid) {
        tokens.values().removeIf(v -> v == uid);
    }

    /** The id of a user by name (any case), 0 if none. */
    int userByName(String username) {
        if (username == null) return 0;
        for (JSONObject u : users.values()) {
            if (u.optString("username").equalsIgnoreCase(username.trim())) return u.optInt("id");
        }
        return 0;
    }

    /** The id of the user whose verified phone this is, 0 if none. */
    int userByPhone(String phone) {
        String n = normalizePhone(phone);
        if (n == null) return 0;
        for (JSONObject u : users.values()) {
            if (n.equals(u.optString("phone")) && u.optBoolean("phone_verified")) return u.optInt("id");
        }
        return 0;
    }

    /** The user's own view (GET /me): everything kept. */
    public JSONObject meJson(int uid) throws Exception {
        JSONObject u = users.get(uid);
        return u == null ? null : new JSONObject(u.toString());
    }

    /** A user as others see them: without the phone. */
    public JSONObject userJson(int uid) throws Exception {
        JSONObject u = meJson(uid);
        if (u != null) {
            u.remove("phone");
            u.remove("phone_verified");
        }
        return u;
    }

    /** A group as the app reads it: its fields plus "members" as users. */
    public JSONObject groupJson(int gid) throws Exception {
        JSONObject g = groups.get(gid);
        if (g == null) return null;
        JSONObject out = new JSONObject(g.toString());
        JSONArray ids = out.optJSONArray("member_ids");
        JSONArray members = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject u = userJson(ids.getInt(i));
            if (u != null) members.put(u);
        }
        out.put("members", members);
        return out;
    }

    /** Keeps an upload; returns its path ("/uploads/N/name"), served with HEAD and Range. */
    public String putFile(byte[] data, String name, String mime) {
        String safe = (name == null || name.isEmpty() ? "file" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/uploads/" + nextId("files") + "/" + safe;
        files.put(path, new StoredFile(data, name, mime));
        return path;
    }

    // --- SMS codes ---

    /** "79XXXXXXXXX" from any way of writing a Russian mobile number, else null (as the app's PhoneSms). */
    static String normalizePhone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        String n;
        if (d.length() == 10 && d.startsWith("9")) n = "7" + d;
        else if (d.length() == 11 && (d.charAt(0) == '7' || d.charAt(0) == '8')) n = "7" + d.substring(1);
        else return null;
        return n.charAt(1) == '9' ? n : null;
    }

    /** "+7 912 ***-**-89". */
    static String maskPhone(String n) {
        return "+7 " + n.substring(1, 4) + " ***-**-" + n.substring(9);
    }

    /** "Sends" a new six-digit code for a purpose ("register", "reset", "phone") to a normalised phone. */
    String sendCode(String purpose, String phone) throws Exception {
        String code = String.format("%06d", random.nextInt(1_000_000));
        sms.add(new JSONObject().put("phone", phone).put("code", code).put("purpose", purpose)
                .put("at", System.currentTimeMillis()).put("used", false));
        return code;
    }

    /** Accepts the last unused code sent for the purpose to the phone, once; else 400. */
    void checkCode(String purpose, String phone, String code) throws Exception {
        for (int i = sms.size() - 1; i >= 0; i--) {
            JSONObject s = sms.get(i);
            if (!purpose.equals(s.getString("purpose")) || !s.getString("phone").equals(phone)) continue;
            if (s.getBoolean("used")) break;
            if (System.currentTimeMillis() - s.getLong("at") > CODE_MINUTES * 60_000L) {
                throw new Fail(400, "Код устарел. Запросите новый");
            }
            if (!s.getString("code").equals(code)) throw new Fail(400, "Неверный код");
            s.put("used", true);
            return;
        }
        throw new Fail(400, "Сначала запросите код");
    }

    /** The last code sent to a phone, or null. */
    String lastCode(String phone) {
        String n = normalizePhone(phone);
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (sms.get(i).optString("phone").equals(n)) return sms.get(i).optString("code");
        }
        return null;
    }
}
