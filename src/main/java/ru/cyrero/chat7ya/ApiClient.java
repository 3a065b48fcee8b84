/*
 * Client for a chat server's HTTP API, with the plain data holders it fills from JSON replies.
 * Most calls go through requestRaw, which opens an HttpURLConnection to apiBase plus a path and
 * sets the user agent, timeouts, JSON Accept header and bearer token. It returns the body of a 2xx
 * reply and turns any other status into an ApiException carrying the server's detail text; request
 * and requestArray then parse that body. Multipart uploads (album photo, avatars, chat background,
 * message files) build their own bodies but repeat the same error and logging rules. apiBase,
 * userAgent and the two thread-local header slots are static and shared by every instance, while
 * uploadProgress belongs to one instance. Every call blocks until the reply is read, and
 * MainThreadGuard.check runs before each one.
 */
package ru.cyrero.chat7ya;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Default server root; apiBase starts at this value.
     */
    public static final String BASE = "https://chat.example";
    /**
     * Server root shared by all instances and read when each request starts, so a new value
     * applies to the next call from any thread. Paths are appended by plain concatenation, so
     * every path passed in must begin with a slash.
     */
    static volatile String apiBase = BASE;

    /**
     * Sent as the User-Agent header on every request. Until initUserAgent runs it carries a
     * question mark in place of the version; the platform's http.agent property, or an empty
     * string, follows.
     */
    static volatile String userAgent = "7ya-android/? " + System.getProperty("http.agent", "");

    /**
     * Connect timeout shared by every request and upload.
     */
    private final int connectTimeoutMs;
    /**
     * Read timeout for ordinary requests sent through requestRaw.
     */
    private final int readTimeoutMs;
    /**
     * Read timeout for multipart uploads. sendFileFromDiskOnce raises it to at least 180000 ms.
     */
    private final int uploadReadTimeoutMs;

    /**
     * Defaults: 15 s to connect, 20 s to read a normal reply, 60 s to read an upload reply.
     */
    public ApiClient() {
        this(15000, 20000, 60000);
    }

    public ApiClient(int connectTimeoutMs, int readTimeoutMs, int uploadReadTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.uploadReadTimeoutMs = uploadReadTimeoutMs;
    }

    /** Подставляет версию приложения в User-Agent; ошибки игнорируются. */
    public static void initUserAgent(Context ctx) {
        // Rebuilds the shared userAgent from the package's versionName and versionCode. Any
        // failure keeps the previous value, so a call that throws leaves the placeholder in place.
        try {
            android.content.pm.PackageInfo pi =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            userAgent = "7ya-android/" + pi.versionName + " (" + pi.versionCode + ") "
                    + System.getProperty("http.agent", "");
        } catch (Exception ignored) {
        }
    }

    // --- DTO ---

    /**
     * Короткий текст закреплённого: для опроса ({@code file_name} = {@code __poll__}) — «Опрос»;
     * иначе {@code content} без разметки, для вложения — с иконкой (или имя файла / «Вложение»).
     * Если вложения нет и {@code content} пуст — «Сообщение».
     */
    public static String pinnedLabel(JSONObject p) {
        // A null object gives null. A JSON null in file_name is treated as empty before the poll
        // marker is compared.
        if (p == null) return null;
        String fn = p.isNull("file_name") ? "" : p.optString("file_name", "");
        if ("__poll__".equals(fn)) {
            return "\uD83D\uDCCA Опрос";
        }
        String raw = p.isNull("content") ? "" : p.optString("content", "");
        // Strips every bold, italic and strike marker anywhere in the text, including underscores
        // inside words. For example, "**Hi** _there_" becomes "Hi there", and "snake_case" becomes
        // "snakecase".
        String t = raw.replaceAll("(\\*\\*|__|\\*|_|~~|~)", "").trim();
        // A file counts only when file_url is present, not JSON null and not empty. Example: empty
        // content, file_name "a.pdf" and a file_url give the attachment prefix followed by
        // "a.pdf". With no file name either, the generic attachment word is used.
        boolean hasFile = !p.isNull("file_url") && !p.optString("file_url", "").isEmpty();
        if (hasFile) {
            String label = t.isEmpty() ? (fn.isEmpty() ? "Вложение" : fn) : t;
            return "\uD83D\uDCCE " + label;
        }
        return t.isEmpty() ? "Сообщение" : t;
    }

    /**
     * Carries the HTTP status of a failed reply in code. Local checks reuse status codes too: 400
     * for empty files or a missing recipient, and 401 when login gets no token.
     */
    public static final class ApiException extends Exception {
        public final int code;
        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Mutable holder filled by parseUser. The boxed Boolean fields stay null when the server
     * omitted the flag, and parents and allowed hold nested users parsed by the same rules.
     */
    public static final class UserDto {
        public int id;
        public String username;
        public String firstName;
        public String lastName;
        public String birthday;
        public String dayStatus;
        public String dayStatusUntil;
        /** Город / организация / должность. */
        public String city;
        public String organization;
        public String position;
        public String phone;
        public Boolean phoneVerified;
        /** Непустой путь аватара или null. */
        public String avatarUrl;
        /** null — признак не пришёл. */
        public Boolean isChild;
        /** null — признак не пришёл. */
        public Boolean canMessage;
        /** null — признак не пришёл. */
        public Boolean canHaveChildren;
        public int childrenCount;
        public int childRequestsPending;
        public boolean waitingOtherParents;
        public int creatorId;
        public int maxParents;
        public final List<UserDto> parents = new ArrayList<>();
        public final List<UserDto> allowed = new ArrayList<>();

        /**
         * Joins the non-empty first and last names with one space. When both are missing it falls
         * back to username, even an empty one; the fixed word is used only when username is null.
         * Example: first "Ann", last null gives "Ann"; no names and username "" gives "".
         */
        public String displayName() {
            StringBuilder sb = new StringBuilder();
            if (firstName != null && !firstName.isEmpty()) sb.append(firstName);
            if (lastName != null && !lastName.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(lastName);
            }
            if (sb.length() == 0 && username != null) return username;
            if (sb.length() == 0) return "Пользователь";
            return sb.toString();
        }
    }

    /**
     * getGroups fills only id, name, unreadCount and members, while parseGroup fills every field.
     * The permission defaults here match the fallbacks in applyPerms, so a group with no my_perms
     * object keeps write and invite rights and lacks delete.
     */
    public static final class GroupDto {
        public int id;
        public String name;
        public String description;
        public int createdBy;
        public boolean adminsOnly;
        public boolean iAmAdmin;
        public final Set<Integer> adminIds = new HashSet<>();
        public final List<UserDto> members = new ArrayList<>();
        /** URL аватара группы или null. */
        public String avatarUrl;
        /** id закреплённого сообщения (0 — нет) и его короткий текст. */
        public int pinnedId;
        public String pinnedText;
        /** Число непрочитанных; null — не прислали. */
        public Integer unreadCount;
        /** Мои права в группе (my_perms). */
        public boolean canWrite = true;
        public boolean canInvite = true;
        public boolean canDelete = false;
    }

    /**
     * Server fields are filled by parseMessage. The pending fields, localPath, failed and the note
     * are for messages that exist only on the device, and parseMessage never sets them. reactions
     * keeps only positive counts, in the order the JSON keys were iterated.
     */
    public static final class MessageDto {
        public int id;
        public int senderId;
        public Integer receiverId;
        public Integer groupId;
        public String content;
        public String fileUrl;
        public String fileName;
        public String timestamp;
        public int seen;
        public int delivered;
        public Integer replyToId;
        public String replyUsername;
        public int replySenderId;
        public String replyContent;
        public String replyFileName;
        public boolean replyDeleted;
        public boolean edited;
        public LinkedHashMap<String, Integer> reactions = new LinkedHashMap<>();
        /** null — не пересланное; иначе имя автора. */
        public String forwardedFromName;
        /** id автора пересланного (0 — нет/неизвестен). */
        public int forwardedFromId;
        /** Отмечено «нужно ответить». */
        public boolean needsReply;
        /** Объект опроса из API или null. */
        public JSONObject poll;
        /** Расшифровка голосового; null — нет. */
        public String transcript;
        /** Поля для локальных (pending) сообщений, не приходят с сервера. */
        public String pendingId;
        /** Локальный путь к файлу. */
        public String localPath;
        public boolean pendingStop;
        public String pendingNote;
        public boolean failed;
        /** Группа медиа-альбома; null — не в группе. */
        public String mediaGroup;
        /** Позиция медиа в альбоме. */
        public Integer mediaIndex;
    }

    /**
     * Muted user ids and group ids as returned by getMutes.
     */
    public static final class MutesDto {
        public final List<Integer> users = new ArrayList<>();
        public final List<Integer> groups = new ArrayList<>();
    }

    // --- Auth ---

    public String login(String username, String password) throws Exception {
        String body = "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        JSONObject o = request("POST", "/login", body, "application/x-www-form-urlencoded", null);
        String t = o.optString("access_token", null);
        if (t == null || t.isEmpty()) throw new ApiException(401, "Нет токена в ответе");
        return t;
    }

    /**
     * The reply body is parsed but discarded. Failure shows only as an exception.
     */
    public void register(String username, String password, String invite) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("invite", invite);
        request("POST", "/register", body.toString(), "application/json", null);
    }

    /** JSON POST; возвращает тело ответа как {@link JSONObject}. */
    public JSONObject postJson(String token, String path, JSONObject body) throws Exception {
        // The body is serialised with toString, so a null body throws before any connection opens.
        return request("POST", path, body.toString(), "application/json", token);
    }

    // --- Me ---

    public UserDto getMe(String token) throws Exception {
        // Parses the /me object into a UserDto; an empty reply gives an all-default user with id
        // 0.
        JSONObject o = request("GET", "/me", null, null, token);
        return parseUser(o);
    }

    /** Сырой GET /me. */
    public JSONObject getMeRaw(String token) throws Exception {
        return request("GET", "/me", null, null, token);
    }

    public JSONObject getMePrefs(String token) throws Exception {
        // Returns the raw preferences object; an empty reply becomes an empty JSONObject.
        return request("GET", "/me/prefs", null, null, token);
    }

    /**
     * A null theme is sent as an empty string rather than omitted.
     */
    public JSONObject postMePrefs(String token, String theme) throws Exception {
        JSONObject body = new JSONObject();
        body.put("theme", theme != null ? theme : "");
        return postJson(token, "/me/prefs", body);
    }

    // --- Contacts & users ---

    public List<UserDto> getContacts(String token) throws Exception {
        // An empty reply gives an empty list. Any element that is not an object makes
        // getJSONObject throw, so the whole call fails.
        JSONArray a = requestArray("GET", "/contacts", null, null, token);
        List<UserDto> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(parseUser(a.getJSONObject(i)));
        return out;
    }

    /** id пользователей онлайн. */
    public Set<Integer> getOnline(String token) throws Exception {
        return getOnline(token, null);
    }

    /**
     * Как {@link #getOnline(String)}, но если {@code profilesOut} не {@code null} — сюда же
     * кладутся профили из того же ответа (id, username, first/last).
     */
    public Set<Integer> getOnline(String token, List<UserDto> profilesOut) throws Exception {
        // Profiles are collected only when the caller passes a list and the reply has a profiles
        // array. Non-object entries and entries whose user_id is missing or not positive are
        // skipped. Only id, username and the two names are set.
        JSONObject o = request("GET", "/online", null, null, token);
        JSONArray pr = o.optJSONArray("profiles");
        if (profilesOut != null && pr != null) {
            for (int i = 0; i < pr.length(); i++) {
                JSONObject p = pr.optJSONObject(i);
                if (p == null) continue;
                int id = p.optInt("user_id", 0);
                if (id <= 0) continue;
                UserDto u = new UserDto();
                u.id = id;
                u.username = p.optString("username", "");
                u.firstName = p.isNull("first_name") ? null : p.optString("first_name", null);
                u.lastName = p.isNull("last_name") ? null : p.optString("last_name", null);
                profilesOut.add(u);
            }
        }
        JSONArray a = o.optJSONArray("online");
        Set<Integer> s = new HashSet<>();
        if (a != null) {
            // optInt turns a non-numeric entry into 0, so {"online":[3,"x"]} yields the set {3,
            // 0}.
            for (int i = 0; i < a.length(); i++) s.add(a.optInt(i));
        }
        return s;
    }

    // --- Группы ---

    public List<GroupDto> getGroups(String token) throws Exception {
        // Unlike parseGroup, this reads id with getInt, so an entry without a numeric id makes the
        // whole call throw. Non-object member entries are skipped, not fatal.
        JSONArray a = requestArray("GET", "/groups", null, null, token);
        List<GroupDto> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            GroupDto g = new GroupDto();
            g.id = o.getInt("id");
            g.name = o.optString("name", "Группа");
            // unread_count is set only when present and not JSON null. Otherwise it stays null, so
            // callers can tell "not sent" from zero.
            if (o.has("unread_count") && !o.isNull("unread_count")) {
                g.unreadCount = o.optInt("unread_count", 0);
            }
            JSONArray mem = o.optJSONArray("members");
            if (mem != null) {
                for (int k = 0; k < mem.length(); k++) {
                    JSONObject mo = mem.optJSONObject(k);
                    if (mo != null) g.members.add(parseUser(mo));
                }
            }
            out.add(g);
        }
        return out;
    }

    public GroupDto getGroup(String token, int groupId) throws Exception {
        // Goes through parseGroup, so the shared avatar map is refreshed as well.
        return parseGroup(request("GET", "/groups/" + groupId, null, null, token));
    }

    /** POST /groups/{id}/owner { user_id } — передача владения группой. */
    public JSONObject transferGroupOwner(String token, int groupId, int userId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("user_id", userId);
        // Uses callJson, so the body goes out as JSON and an empty reply gives an empty object.
        return callJson(token, "POST", "/groups/" + groupId + "/owner", body);
    }

    /** Права из my_perms; при null ничего не меняет. */
    public static void applyPerms(GroupDto g, JSONObject p) {
        // Missing keys fall back to write and invite allowed and delete denied. A null group or
        // perms object leaves the group unchanged.
        if (g == null || p == null) return;
        g.canWrite = p.optBoolean("can_write", true);
        g.canInvite = p.optBoolean("can_invite", true);
        g.canDelete = p.optBoolean("can_delete", false);
    }

    /**
     * Builds the full GroupDto. Missing ids become 0, and an empty or JSON-null avatar becomes
     * null. The pinned message id and label come from the pinned object only when it is an object.
     */
    private GroupDto parseGroup(JSONObject o) throws Exception {
        GroupDto g = new GroupDto();
        g.id = o.optInt("id", 0);
        g.name = o.optString("name", "Группа");
        g.description = o.isNull("description") ? null : o.optString("description", null);
        g.createdBy = o.optInt("created_by", 0);
        g.adminsOnly = o.optBoolean("admins_only_messages", false);
        g.iAmAdmin = o.optBoolean("i_am_admin", false);
        g.avatarUrl = o.isNull("avatar_url") ? null : o.optString("avatar_url", null);
        if (g.avatarUrl != null && g.avatarUrl.isEmpty()) g.avatarUrl = null;
        // Side effect on every parse, including createGroup and uploadGroupAvatar: the group's
        // avatar is written into ChatListActivity.GROUP_AV under its id. An empty string stands
        // for no avatar, and the entry for that id is replaced.
        ChatListActivity.GROUP_AV.put(g.id, g.avatarUrl == null ? "" : g.avatarUrl);
        JSONObject pin = o.optJSONObject("pinned");
        if (pin != null) {
            g.pinnedId = pin.optInt("id", 0);
            g.pinnedText = pinnedLabel(pin);
        }
        JSONArray adm = o.optJSONArray("admin_ids");
        if (adm != null) {
            // Non-numeric admin ids become 0 through optInt.
            for (int i = 0; i < adm.length(); i++) g.adminIds.add(adm.optInt(i));
        }
        applyPerms(g, o.optJSONObject("my_perms"));
        JSONArray mem = o.optJSONArray("members");
        if (mem != null) {
            // Unlike getGroups, a non-object member entry makes getJSONObject throw and aborts the
            // parse.
            for (int i = 0; i < mem.length(); i++) g.members.add(parseUser(mem.getJSONObject(i)));
        }
        return g;
    }

    /**
     * Sends one multipart file part to an album. The whole body is assembled in memory first, so
     * its length is known for fixed-length streaming. Empty or null bytes are rejected before any
     * connection opens.
     */
    public JSONObject uploadAlbumPhoto(String token, int albumId, byte[] fileBytes, String fileName, String mimeType) throws Exception {
        if (fileBytes == null || fileBytes.length == 0) {
            throw new ApiException(400, "Пустой файл");
        }
        // Boundary built from the current time. The same string must appear in the Content-Type
        // header and in every delimiter of the body.
        String boundary = "----7yaBoundary" + System.currentTimeMillis();
        String path = "/albums/" + albumId + "/items";
        URL url = new URL(apiBase + path);
        MainThreadGuard.check("api");
        // The start value from ActionLog.netStart is handed back to netOk or netErr when the call
        // ends.
        long startedAt = ActionLog.netStart("POST", path);
        // Stays 0 if the call fails before a status arrives, so connection errors are logged with
        // code 0.
        int code = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(uploadReadTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=" + boundary
            );
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            // Falls back to photo.jpg and image/jpeg. Double quotes in the name become underscores
            // so the quoted filename header stays well formed.
            String safeName = (fileName != null && !fileName.isEmpty()) ? fileName : "photo.jpg";
            String mime = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "image/jpeg";
            String crlf = "\r\n";

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(("--" + boundary + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write((
                    "Content-Disposition: form-data; name=\"file\"; filename=\""
                            + safeName.replace("\"", "_")
                            + "\"" + crlf
            ).getBytes(StandardCharsets.UTF_8));
            bos.write(("Content-Type: " + mime + crlf + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write(fileBytes);
            bos.write(crlf.getBytes(StandardCharsets.UTF_8));
            bos.write(("--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8));
            byte[] body = bos.toByteArray();
            // The exact body length is declared up front, so the connection streams it without
            // chunked encoding.
            conn.setFixedLengthStreamingMode(body.length);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            code = conn.getResponseCode();
            java.io.InputStream stream;
            // For a non-2xx status the body is read from the error stream. getErrorStream may
            // return null, which readStream turns into an empty string.
            if (code >= 200 && code < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }
            String response = readStream(stream);
            conn.disconnect();

            if (code >= 200 && code < 300) {
                ActionLog.netOk("POST", path, code, startedAt);
                // A 2xx reply must be a JSON object. An empty body throws JSONException, which the
                // generic catch logs with the real status code.
                return new JSONObject(response);
            }

            // The detail field, if the error body is JSON and has one, is used in its string form.
            // Otherwise the raw body is used, and an empty one becomes the generic server-error
            // text with the code.
            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                if (err.has("detail")) {
                    detail = String.valueOf(err.get("detail"));
                }
            } catch (Exception ignored) {
            }
            ApiException ae = new ApiException(code, detail != null && !detail.isEmpty()
                    ? detail
                    : "Ошибка сервера " + code);
            ActionLog.netErr("POST", path, code, startedAt, ae);
            throw ae;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // Network and parse failures are logged with whatever code was reached, then rethrown
            // unchanged.
            ActionLog.netErr("POST", path, code, startedAt, e);
            throw e;
        }
    }

    /** {@code GET /chats/summary} — сырой JSON. */
    public String getChatsSummaryJson(String token) throws Exception {
        // Returns the body text unparsed, so the caller decides how to read it.
        return requestRaw("GET", "/chats/summary", null, null, token);
    }

    /** Хвост диалога. {@code kind} "group" — группа, иначе личный диалог. */
    public String getChatTailJson(String token, String kind, int peerId, int limit) throws Exception {
        // Any kind other than exactly "group" is treated as a personal dialog. Example: kind
        // "group", peerId 5, limit 30 gives /groups/5/messages?limit=30.
        String path = "group".equals(kind)
                ? ("/groups/" + peerId + "/messages?limit=" + limit)
                : ("/messages/" + peerId + "?limit=" + limit);
        return requestRaw("GET", path, null, null, token);
    }

    /** То же, что {@link #parseMessage(JSONObject)}. */
    public MessageDto parseMessageJson(JSONObject o) {
        // Public entry to the private parser, used for message objects obtained outside this
        // client.
        return parseMessage(o);
    }

    /** Разбор JSON-массива сообщений; null или пустая строка — пустой список. */
    public List<MessageDto> parseMessagesJson(String json) throws Exception {
        // Null or an empty string gives an empty list. Any other text must be a JSON array whose
        // elements are all objects, or the call throws.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        return parseMessages(new JSONArray(json));
    }

    public List<MessageDto> getMessages(String token, int otherUserId, int limit) throws Exception {
        // Without before_id the server chooses the page start.
        return getMessages(token, otherUserId, limit, 0);
    }

    /**
     * limit + before_id: before_id передаётся только при {@code beforeId > 0}.
     */
    public List<MessageDto> getMessages(String token, int otherUserId, int limit, int beforeId) throws Exception {
        // Example: otherUserId 7, limit 50, beforeId 120 gives /messages/7?limit=50&before_id=120.
        // beforeId 0 drops the parameter.
        String path = "/messages/" + otherUserId + "?limit=" + limit
                + (beforeId > 0 ? "&before_id=" + beforeId : "");
        JSONArray a = requestArray("GET", path, null, null, token);
        return parseMessages(a);
    }

    public List<MessageDto> getGroupMessages(String token, int groupId, int limit) throws Exception {
        // Same as the four-argument form with beforeId 0.
        return getGroupMessages(token, groupId, limit, 0);
    }

    public List<MessageDto> getGroupMessages(String token, int groupId, int limit, int beforeId) throws Exception {
        // Same paging rule as getMessages, under the group path.
        String path = "/groups/" + groupId + "/messages?limit=" + limit
                + (beforeId > 0 ? "&before_id=" + beforeId : "");
        JSONArray a = requestArray("GET", path, null, null, token);
        return parseMessages(a);
    }

    /** Произвольный GET — вернёт JSONObject. */
    public JSONObject getJson(String token, String path) throws Exception {
        // The path is used as given, so any query values must already be URL-encoded by the
        // caller.
        return request("GET", path, null, null, token);
    }

    public void ackMessages(String token, int peerUserId, String level) throws Exception {
        // level is sent verbatim as status.
        JSONObject body = new JSONObject();
        body.put("user_id", peerUserId);
        body.put("status", level);
        request("POST", "/messages/ack", body.toString(), "application/json", token);
    }

    /**
     * «Прочитано» для группы. {@code last_read_id} передаётся только при {@code lastReadId > 0}.
     */
    public void markGroupRead(String token, int groupId, int lastReadId) throws Exception {
        JSONObject body = new JSONObject();
        // With lastReadId 0 or below the body is just {}.
        if (lastReadId > 0) body.put("last_read_id", lastReadId);
        request("POST", "/groups/" + groupId + "/read", body.toString(), "application/json", token);
    }

    /** POST /typing { chat_type, group_id|to_user_id, state }. */
    public void postTyping(String token, boolean isGroup, int peerId, String state) throws Exception {
        JSONObject b = new JSONObject();
        // The id key is chosen by isGroup, so exactly one of group_id and to_user_id is sent.
        b.put("chat_type", isGroup ? "group" : "user");
        b.put(isGroup ? "group_id" : "to_user_id", peerId);
        b.put("state", state);
        request("POST", "/typing", b.toString(), "application/json", token);
    }

    /**
     * GET /typing/{user|group}/{id} → список пар [user_id, state].
     */
    public List<String[]> getTyping(String token, boolean isGroup, int peerId) throws Exception {
        // Each entry becomes a two-element array of user id text and state. A missing user_id
        // gives "0" and a missing state gives "typing". Non-object entries are skipped, and a
        // missing typing array gives an empty list.
        String path = "/typing/" + (isGroup ? "group" : "user") + "/" + peerId;
        JSONObject o = request("GET", path, null, null, token);
        List<String[]> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("typing");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                if (t == null) continue;
                out.add(new String[] { String.valueOf(t.optInt("user_id", 0)),
                        t.optString("state", "typing") });
            }
        }
        return out;
    }

    /**
     * POST /chats/{kind}/{id}/unread — ручной «непрочитан».
     */
    public JSONObject setManualUnread(String token, String kind, int id, boolean on) throws Exception {
        JSONObject body = new JSONObject();
        body.put("on", on);
        // kind is placed into the path unencoded.
        return callJson(token, "POST", "/chats/" + kind + "/" + id + "/unread", body);
    }

    /** GET /search/messages; limit ограничен 1..50. */
    public JSONObject searchMessages(String token, String qNorm, String kind, String fromTs, Integer beforeId, int limit) throws Exception {
        // Clamps limit to 1..50: 0 becomes 1, 200 becomes 50, 20 stays 20. Each text parameter is
        // URL-encoded and sent only when non-empty; beforeId is sent only when non-null and
        // positive.
        StringBuilder path = new StringBuilder("/search/messages?limit=" + Math.max(1, Math.min(limit, 50)));
        if (kind != null && !kind.isEmpty()) {
            path.append("&kind=").append(URLEncoder.encode(kind, "UTF-8"));
        }
        if (qNorm != null && !qNorm.isEmpty()) {
            path.append("&q=").append(URLEncoder.encode(qNorm, "UTF-8"));
        }
        if (fromTs != null && !fromTs.isEmpty()) {
            path.append("&from_ts=").append(URLEncoder.encode(fromTs, "UTF-8"));
        }
        if (beforeId != null && beforeId > 0) {
            path.append("&before_id=").append(beforeId);
        }
        return getJson(token, path.toString());
    }

    public List<UserDto> searchUsers(String token, String q) throws Exception {
        // q is URL-encoded, so a null q fails before any request is made.
        JSONArray a = requestArray(
                "GET",
                "/users/search?q=" + URLEncoder.encode(q, "UTF-8"),
                null, null,
                token
        );
        List<UserDto> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(parseUser(a.getJSONObject(i)));
        return out;
    }

    public UserDto getUser(String token, int id) throws Exception {
        // A missing or empty reply body gives a UserDto with id 0.
        JSONObject o = request("GET", "/users/" + id, null, null, token);
        return parseUser(o);
    }

    public GroupDto createGroup(String token, String name, List<Integer> memberIds) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        // The id list is copied into a JSON array. The reply goes through parseGroup, so the
        // shared avatar map gets the new group too.
        body.put("member_ids", new JSONArray(memberIds));
        JSONObject o = request("POST", "/groups", body.toString(), "application/json", token);
        return parseGroup(o);
    }

    /** POST /me/profile — JSON с полями профиля. */
    public JSONObject updateProfile(String token, JSONObject body) throws Exception {
        // The caller builds the whole JSON body; the reply is returned as an object.
        return request("POST", "/me/profile", body.toString(), "application/json", token);
    }

    /**
     * Универсальный JSON-вызов любым методом. Тело null — запрос без тела.
     * Возвращает {@link JSONObject} (пустой при пустом ответе); ошибки HTTP — как {@link ApiException}.
     */
    public JSONObject callJson(String token, String method, String path, JSONObject body) throws Exception {
        // A null body sends no body and no Content-Type header.
        return request(method, path, body == null ? null : body.toString(),
                body != null ? "application/json" : null, token);
    }

    /**
     * GET, чей ответ — JSON-массив.
     */
    public JSONArray getJsonArray(String token, String path) throws Exception {
        // An empty reply gives an empty array.
        return requestArray("GET", path, null, null, token);
    }

    /** Разбор объекта пользователя. */
    public UserDto parseUserJson(JSONObject o) {
        return parseUser(o);
    }

    /** POST /me/avatar с полем file — возвращает обновлённый UserDto. */
    public UserDto uploadAvatar(String token, byte[] bytes, String fileName, String mime) throws Exception {
        // The upload reply is parsed as the updated user.
        String raw = uploadImage(token, "/me/avatar", bytes, fileName, mime);
        return parseUser(new JSONObject(raw));
    }

    /** POST /groups/{id}/avatar — возвращает обновлённый GroupDto. */
    public GroupDto uploadGroupAvatar(String token, int groupId, byte[] bytes, String fileName, String mime) throws Exception {
        // The upload reply goes through parseGroup, which also refreshes the shared avatar map.
        String raw = uploadImage(token, "/groups/" + groupId + "/avatar", bytes, fileName, mime);
        return parseGroup(new JSONObject(raw));
    }

    /**
     * Single-file multipart upload used for avatars. Unlike uploadAlbumPhoto it supplies no
     * defaults: fileName and mime are written as given, the Authorization header is always set,
     * and the 2xx body is returned as raw text.
     */
    private String uploadImage(String token, String path, byte[] bytes, String fileName, String mime) throws Exception {
        String boundary = "----7yaBoundary" + System.currentTimeMillis();
        URL url = new URL(apiBase + path);
        MainThreadGuard.check("api");
        long startedAt = ActionLog.netStart("POST", path);
        int code = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(uploadReadTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Authorization", "Bearer " + token);

            String crlf = "\r\n";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(("--" + boundary + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write((
                    "Content-Disposition: form-data; name=\"file\"; filename=\""
                            + fileName.replace("\"", "_")
                            + "\"" + crlf
            ).getBytes(StandardCharsets.UTF_8));
            bos.write(("Content-Type: " + mime + crlf + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write(bytes);
            bos.write(crlf.getBytes(StandardCharsets.UTF_8));
            bos.write(("--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8));

            byte[] body = bos.toByteArray();
            conn.setFixedLengthStreamingMode(body.length);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            code = conn.getResponseCode();
            java.io.InputStream stream;
            if (code >= 200 && code < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }
            String response = readStream(stream);
            conn.disconnect();

            if (code >= 200 && code < 300) {
                ActionLog.netOk("POST", path, code, startedAt);
                return response;
            }

            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                if (err.has("detail")) detail = String.valueOf(err.get("detail"));
            } catch (Exception ignored) {}
            // Same error-text rule as requestRaw: the JSON detail, else the raw body, else the
            // generic text with the code.
            if (detail == null || detail.isEmpty()) detail = "Ошибка сервера " + code;
            ApiException ae = new ApiException(code, detail);
            ActionLog.netErr("POST", path, code, startedAt, ae);
            throw ae;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            ActionLog.netErr("POST", path, code, startedAt, e);
            throw e;
        }
    }

    public JSONObject putJson(String token, String path, JSONObject body) throws Exception {
        // body is serialised with toString, so it must be non-null.
        return request("PUT", path, body.toString(), "application/json", token);
    }

    public JSONObject deleteJson(String token, String path) throws Exception {
        // Sends no body. An empty or literal null reply becomes an empty JSONObject.
        return request("DELETE", path, null, null, token);
    }

    /**
     * POST <path> с multipart: поля scope/dim + файл в поле "file".
     * Возвращает JSON-объект ответа.
     */
    public JSONObject uploadChatBg(String token, String path, byte[] bytes, String fileName, String mime,
                                   String scope, int dim) throws Exception {
        // Writes three parts in a fixed order: scope, then dim as decimal text, then the file.
        // Only the file part carries a filename and Content-Type.
        String boundary = "----7yaBg1" + System.currentTimeMillis();
        MainThreadGuard.check("api");
        long startedAt = ActionLog.netStart("POST", path);
        int code = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + path).openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(uploadReadTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            String crlf = "\r\n";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // scope
            bos.write(("--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"scope\"" + crlf + crlf
                    + scope + crlf).getBytes(StandardCharsets.UTF_8));
            // dim
            bos.write(("--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"dim\"" + crlf + crlf
                    + dim + crlf).getBytes(StandardCharsets.UTF_8));
            // file
            bos.write(("--" + boundary + crlf
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName.replace("\"", "_") + "\"" + crlf
                    + "Content-Type: " + mime + crlf + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write(bytes);
            // The leading CRLF ends the file bytes before the closing delimiter, matching the
            // other uploads.
            bos.write((crlf + "--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8));

            byte[] body = bos.toByteArray();
            conn.setFixedLengthStreamingMode(body.length);
            try (java.io.OutputStream os = conn.getOutputStream()) { os.write(body); }

            code = conn.getResponseCode();
            java.io.InputStream stream = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readStream(stream);
            conn.disconnect();

            if (code >= 200 && code < 300) {
                ActionLog.netOk("POST", path, code, startedAt);
                // As with album photos, a 2xx reply must be a JSON object or the parse throws.
                return new JSONObject(response);
            }
            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                if (err.has("detail")) detail = String.valueOf(err.get("detail"));
            } catch (Exception ignored) {}
            if (detail == null || detail.isEmpty()) detail = "Ошибка сервера " + code;
            ApiException ae = new ApiException(code, detail);
            ActionLog.netErr("POST", path, code, startedAt, ae);
            throw ae;
        } catch (ApiException e) { throw e; }
        catch (Exception e) {
            ActionLog.netErr("POST", path, code, startedAt, e);
            throw e;
        }
    }

    /** POST /messages/{id}/reaction (form `emoji`) — toggle emoji reaction. */
    public void toggleReaction(String token, int messageId, String emoji) throws Exception {
        // Sent as a form field; the reply body is ignored.
        String body = "emoji=" + URLEncoder.encode(emoji, "UTF-8");
        request("POST", "/messages/" + messageId + "/reaction", body,
                "application/x-www-form-urlencoded", token);
    }

    /**
     * PATCH /messages/{id} (JSON content) — редактирование сообщения.
     * При ошибке сервера кидает ApiException.
     */
    public void editMessage(String token, int messageId, String newContent) throws Exception {
        JSONObject body = new JSONObject();
        body.put("content", newContent);
        // Only content is sent. A non-2xx reply surfaces as ApiException from requestRaw.
        request("PATCH", "/messages/" + messageId, body.toString(),
                "application/json", token);
    }

    /** POST /messages/{id}/forward { receiver_id?, group_id? } — пересылка сообщения в другой диалог. */
    public void forwardMessage(String token, int messageId, Integer toUserId, Integer toGroupId) throws Exception {
        JSONObject body = new JSONObject();
        // Each target is added only when non-null, so passing both sends both and passing neither
        // sends {}.
        if (toUserId != null) body.put("receiver_id", toUserId.intValue());
        if (toGroupId != null) body.put("group_id", toGroupId.intValue());
        request("POST", "/messages/" + messageId + "/forward", body.toString(),
                "application/json", token);
    }

    /**
     * POST /messages/{id}/needs-reply { needs_reply: bool }.
     */
    public void setNeedsReply(String token, int messageId, boolean needsReply) throws Exception {
        JSONObject body = new JSONObject();
        // The flag is sent as a JSON boolean; the reply is ignored.
        body.put("needs_reply", needsReply);
        request("POST", "/messages/" + messageId + "/needs-reply", body.toString(),
                "application/json", token);
    }

    /** DELETE /messages/{id} — удаление сообщения на сервере. */
    public void deleteMessage(String token, int messageId) throws Exception {
        // Uses requestRaw directly, so any 2xx counts as success whatever its body.
        requestRaw("DELETE", "/messages/" + messageId, null, null, token);
    }

    /** Send a text message. Returns server's parsed MessageDto on 2xx, throws ApiException on non-2xx. */
    public MessageDto sendMessage(String token, Integer receiverId, Integer groupId, String content) throws Exception {
        // Same as the reply form with no reply target.
        return sendMessage(token, receiverId, groupId, content, null);
    }

    /** Send a text message, optionally как ответ на сообщение (reply_to_id). */
    public MessageDto sendMessage(String token, Integer receiverId, Integer groupId, String content,
                                  Integer replyToId) throws Exception {
        // Same as the full form with no client_msg_id.
        return sendMessage(token, receiverId, groupId, content, replyToId, null);
    }

    /** Текстовое сообщение с client_msg_id (если задан). */
    public MessageDto sendMessage(String token, Integer receiverId, Integer groupId, String content,
                                  Integer replyToId, String clientMsgId) throws Exception {
        JSONObject body = new JSONObject();
        // client_msg_id and reply_to_id are added only when set. A replyToId of 0 or below is
        // dropped. Both recipient keys are copied if given; the missing-recipient check exists
        // only in the file uploads.
        if (clientMsgId != null && !clientMsgId.isEmpty()) {
            body.put("client_msg_id", clientMsgId);
        }
        if (replyToId != null && replyToId > 0) {
            body.put("reply_to_id", replyToId.intValue());
        }
        if (receiverId != null) body.put("receiver_id", receiverId.intValue());
        if (groupId != null) body.put("group_id", groupId.intValue());
        body.put("content", content);
        JSONObject o = request("POST", "/messages", body.toString(), "application/json", token);
        // The reply is parsed as the stored message; an empty reply gives an all-default
        // MessageDto.
        return parseMessage(o);
    }

    /**
     * POST /send-file with multipart: поля receiver_id / group_id (опц) + content (опц) + file (бинарь).
     * Возвращает сохранённое сервером сообщение.
     */
    public MessageDto sendFile(String token, Integer receiverId, Integer groupId,
                               byte[] fileBytes, String fileName, String mimeType,
                               String contentOptional) throws Exception {
        // Delegates with no reply target.
        return sendFile(token, receiverId, groupId, fileBytes, fileName, mimeType, contentOptional, null);
    }

    /** Отправка файла, опционально как ответ на сообщение (reply_to_id). */
    public MessageDto sendFile(String token, Integer receiverId, Integer groupId,
                               byte[] fileBytes, String fileName, String mimeType,
                               String contentOptional, Integer replyToId) throws Exception {
        // Delegates with no client_msg_id, which ends in the in-memory upload.
        return sendFile(token, receiverId, groupId, fileBytes, fileName, mimeType, contentOptional,
                replyToId, null);
    }

    /**
     * Файл с диска — потоково, без чтения целиком в память.
     */
    public MessageDto sendFileFromDisk(String token, Integer receiverId, Integer groupId,
                                       java.io.File file, String fileName, String mimeType,
                                       String contentOptional, Integer replyToId,
                                       String clientMsgId) throws Exception {
        // Delegates with no media-group fields. Retries still apply when clientMsgId is non-empty.
        return sendFileFromDisk(token, receiverId, groupId, file, fileName, mimeType,
                contentOptional, replyToId, clientMsgId, null, null, null);
    }

    /** Паузы перед повторными попытками отправки файла при сетевом сбое. */
    private static final long[] UPLOAD_RETRY_PAUSE_MS = { 3000L, 10000L, 30000L };

    /**
     * Файл с диска — потоково, без чтения целиком в память.
     * При непустом clientMsgId сетевые сбои (IOException до ответа сервера) повторяются с тем же
     * clientMsgId с паузами {@link #UPLOAD_RETRY_PAUSE_MS}. После ответа сервера,
     * при FileNotFoundException или когда попытки кончились — исключение пробрасывается.
     */
    public MessageDto sendFileFromDisk(String token, Integer receiverId, Integer groupId,
                                       java.io.File file, String fileName, String mimeType,
                                       String contentOptional, Integer replyToId,
                                       String clientMsgId, String mediaGroup, Integer mediaIndex,
                                       Integer mediaCount) throws Exception {
        // Without a client message id every failure is thrown at once.
        final boolean canRetry = clientMsgId != null && !clientMsgId.isEmpty();
        int attempt = 0;
        while (true) {
            // A new one-element array for each attempt serves as an out-flag. sendFileFromDiskOnce
            // sets it once a status code arrives, which tells a lost request apart from one the
            // server already received.
            final boolean[] serverResponded = new boolean[1];
            try {
                return sendFileFromDiskOnce(token, receiverId, groupId, file, fileName, mimeType,
                        contentOptional, replyToId, clientMsgId, mediaGroup, mediaIndex, mediaCount,
                        serverResponded);
            } catch (java.io.IOException e) {
                // Ретрай выключен, сервер уже ответил, файла нет или попытки кончились — выходим.
                if (!canRetry || serverResponded[0] || e instanceof java.io.FileNotFoundException
                        || attempt >= UPLOAD_RETRY_PAUSE_MS.length) {
                    throw e;
                }
                // On interrupt the flag is restored and the original upload error is thrown, not
                // the interruption.
                try { Thread.sleep(UPLOAD_RETRY_PAUSE_MS[attempt]); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                attempt++;
            }
            // ApiException и прочие не-IOException пробрасываются сразу, без повтора.
        }
    }

    private MessageDto sendFileFromDiskOnce(String token, Integer receiverId, Integer groupId,
                                       java.io.File file, String fileName, String mimeType,
                                       String contentOptional, Integer replyToId,
                                       String clientMsgId, String mediaGroup,
                                       Integer mediaIndex, Integer mediaCount,
                                       boolean[] serverResponded) throws Exception {
        // The file must exist, be a regular file and be non-empty. At least one of receiverId and
        // groupId must be positive. Both checks throw ApiException, which is never retried.
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new ApiException(400, "Пустой файл");
        }
        if ((receiverId == null || receiverId <= 0) && (groupId == null || groupId <= 0)) {
            throw new ApiException(400, "Укажите получателя или группу");
        }

        String boundary = "----7yaBoundary" + System.currentTimeMillis();
        // Only the form fields and the file part header are buffered in memory. The file itself is
        // streamed later.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (receiverId != null && receiverId > 0) writeFormField(head, boundary, "receiver_id", String.valueOf(receiverId));
        if (groupId != null && groupId > 0) writeFormField(head, boundary, "group_id", String.valueOf(groupId));
        if (contentOptional != null && !contentOptional.isEmpty()) writeFormField(head, boundary, "content", contentOptional);
        if (replyToId != null && replyToId > 0) writeFormField(head, boundary, "reply_to_id", String.valueOf(replyToId));
        if (clientMsgId != null && !clientMsgId.isEmpty()) writeFormField(head, boundary, "client_msg_id", clientMsgId);
        if (mediaGroup != null && !mediaGroup.isEmpty()) {
            writeFormField(head, boundary, "media_group", mediaGroup);
            if (mediaIndex != null) writeFormField(head, boundary, "media_index", String.valueOf(mediaIndex));
            if (mediaCount != null) writeFormField(head, boundary, "media_count", String.valueOf(mediaCount));
        }
        String safeName = (fileName != null && !fileName.isEmpty()) ? fileName : "file";
        String mime = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "application/octet-stream";
        head.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        head.write((
                "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + safeName.replace("\"", "_") + "\"\r\n"
        ).getBytes(StandardCharsets.UTF_8));
        head.write(("Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The tail holds the CRLF that ends the file bytes plus the closing delimiter.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] h = head.toByteArray();
        // Example: 400 header bytes, a 1,000,000-byte file and a 50-byte tail give total
        // 1,000,450. The file must keep this length while streaming, because the fixed length is
        // declared before any bytes are sent.
        long total = h.length + file.length() + tail.length;

        MainThreadGuard.check("api");
        long startedAt = ActionLog.netStart("POST", "/send-file");
        int code = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/send-file").openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            // Для больших файлов — не меньше 3 минут на чтение ответа.
            conn.setReadTimeout(Math.max(uploadReadTimeoutMs, 180_000));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setFixedLengthStreamingMode(total);

            // The shared field is read once, so a callback swapped in by another thread does not
            // change mid-upload.
            UploadProgress uploadProgress = this.uploadProgress;
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(h);
                // Header bytes count as uploaded, and the percent is computed in long arithmetic.
                // Example: 500,225 of 1,000,450 gives 50. Callbacks fire only when the whole
                // percent changes, and exceptions from them are swallowed so they cannot abort the
                // upload.
                long uploaded = h.length;
                int lastPct = -1;
                byte[] buf = new byte[65536];
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        os.write(buf, 0, n);
                        uploaded += n;
                        int pct = (int) (uploaded * 100 / total);
                        if (uploadProgress != null && pct != lastPct) {
                            lastPct = pct;
                            try { uploadProgress.onProgress(pct); } catch (Exception ignored) {}
                        }
                    }
                }
                os.write(tail);
                // The tail is not counted in uploaded, so streaming alone tops out below 100. For
                // example, 1,000,400 of 1,000,450 gives 99. The final 100 is therefore reported
                // here after the tail is written.
                if (uploadProgress != null && lastPct != 100) {
                    try { uploadProgress.onProgress(100); } catch (Exception ignored) {}
                }
            }

            // A failure before this line, or inside getResponseCode, leaves the flag false, so the
            // outer loop may retry.
            code = conn.getResponseCode();
            // Сервер ответил — внешний ретрай больше не повторяет отправку.
            serverResponded[0] = true;
            java.io.InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = readStream(stream);
            conn.disconnect();

            // 413 без JSON-тела — своё сообщение об ошибке.
            if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE && (response == null || !response.trim().startsWith("{"))) {
                ApiException ae413 = new ApiException(HttpURLConnection.HTTP_ENTITY_TOO_LARGE,
                        "Файл слишком большой. Максимум 100 МБ.");
                ActionLog.netErr("POST", "/send-file", HttpURLConnection.HTTP_ENTITY_TOO_LARGE, startedAt, ae413);
                throw ae413;
            }

            if (code >= 200 && code < 300) {
                ActionLog.netOk("POST", "/send-file", code, startedAt);
                // An empty 2xx body gives a blank MessageDto with id 0 instead of an error.
                return (response == null || response.isEmpty())
                        ? new MessageDto()
                        : parseMessage(new JSONObject(response));
            }
            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                if (err.has("detail")) detail = String.valueOf(err.get("detail"));
            } catch (Exception ignored) {}
            // The error text is the JSON detail, else the raw body, else the generic text with the
            // code.
            ApiException ae = new ApiException(code, (detail != null && !detail.isEmpty())
                    ? detail : "Ошибка сервера " + code);
            ActionLog.netErr("POST", "/send-file", code, startedAt, ae);
            throw ae;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            ActionLog.netErr("POST", "/send-file", code, startedAt, e);
            throw e;
        }
    }

    public MessageDto sendFile(String token, Integer receiverId, Integer groupId,
                               byte[] fileBytes, String fileName, String mimeType,
                               String contentOptional, Integer replyToId,
                               String clientMsgId) throws Exception {
        // Delegates with no media hint.
        return sendFile(token, receiverId, groupId, fileBytes, fileName, mimeType,
                contentOptional, replyToId, clientMsgId, null);
    }

    /**
     * С полем media_hint (если задан).
     */
    public MessageDto sendFile(String token, Integer receiverId, Integer groupId,
                               byte[] fileBytes, String fileName, String mimeType,
                               String contentOptional, Integer replyToId,
                               String clientMsgId, String mediaHint) throws Exception {
        // Delegates with no media-group fields.
        return sendFile(token, receiverId, groupId, fileBytes, fileName, mimeType,
                contentOptional, replyToId, clientMsgId, mediaHint, null, null, null);
    }

    /**
     * Вариант с полями media_group / media_index / media_count для альбомных отправок.
     */
    public MessageDto sendFile(String token, Integer receiverId, Integer groupId,
                               byte[] fileBytes, String fileName, String mimeType,
                               String contentOptional, Integer replyToId,
                               String clientMsgId, String mediaHint, String mediaGroup,
                               Integer mediaIndex, Integer mediaCount) throws Exception {
        // In-memory variant. It has the same recipient rule as the disk upload but no retry loop
        // and no serverResponded flag. The default name is photo.jpg and the default type is
        // application/octet-stream. media_hint exists only here. media_index and media_count are
        // sent only together with a non-empty media_group.
        if (fileBytes == null || fileBytes.length == 0) {
            throw new ApiException(400, "Пустой файл");
        }
        if ((receiverId == null || receiverId <= 0) && (groupId == null || groupId <= 0)) {
            throw new ApiException(400, "Укажите получателя или группу");
        }

        String boundary = "----7yaBoundary" + System.currentTimeMillis();
        String endpoint = "/send-file";
        URL url = new URL(apiBase + endpoint);
        MainThreadGuard.check("api");
        long startedAt = ActionLog.netStart("POST", endpoint);
        int code = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(uploadReadTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            String safeName = (fileName != null && !fileName.isEmpty()) ? fileName : "photo.jpg";
            String mime = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "application/octet-stream";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            String crlf = "\r\n";

            if (receiverId != null && receiverId > 0) {
                writeFormField(bos, boundary, "receiver_id", String.valueOf(receiverId));
            }
            if (groupId != null && groupId > 0) {
                writeFormField(bos, boundary, "group_id", String.valueOf(groupId));
            }
            if (contentOptional != null && !contentOptional.isEmpty()) {
                writeFormField(bos, boundary, "content", contentOptional);
            }
            if (replyToId != null && replyToId > 0) {
                writeFormField(bos, boundary, "reply_to_id", String.valueOf(replyToId));
            }
            if (clientMsgId != null && !clientMsgId.isEmpty()) {
                writeFormField(bos, boundary, "client_msg_id", clientMsgId);
            }
            if (mediaHint != null && !mediaHint.isEmpty()) {
                writeFormField(bos, boundary, "media_hint", mediaHint);
            }
            if (mediaGroup != null && !mediaGroup.isEmpty()) {
                writeFormField(bos, boundary, "media_group", mediaGroup);
                if (mediaIndex != null) {
                    writeFormField(bos, boundary, "media_index", String.valueOf(mediaIndex));
                }
                if (mediaCount != null) {
                    writeFormField(bos, boundary, "media_count", String.valueOf(mediaCount));
                }
            }

            bos.write(("--" + boundary + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write((
                    "Content-Disposition: form-data; name=\"file\"; filename=\""
                            + safeName.replace("\"", "_")
                            + "\"" + crlf
            ).getBytes(StandardCharsets.UTF_8));
            bos.write(("Content-Type: " + mime + crlf + crlf).getBytes(StandardCharsets.UTF_8));
            bos.write(fileBytes);
            bos.write(crlf.getBytes(StandardCharsets.UTF_8));
            bos.write(("--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8));

            byte[] body = bos.toByteArray();
            conn.setFixedLengthStreamingMode(body.length);
            // Отправка чанками с колбэком по процентам.
            UploadProgress uploadProgress = this.uploadProgress;
            // Here the percent covers the whole body including the closing delimiter. Example: a
            // 150,000-byte body goes in chunks of 65,536, 65,536 and 18,928 and reports 43, 87 and
            // 100.
            int total = body.length;
            try (java.io.OutputStream os = conn.getOutputStream()) {
                int off = 0;
                int chunk = 65536;
                int lastPct = -1;
                while (off < total) {
                    int n = Math.min(chunk, total - off);
                    os.write(body, off, n);
                    off += n;
                    // The 100L keeps the product in long. off * 100 in int would overflow once off
                    // passes about 21.4 million bytes.
                    int pct = (int) (off * 100L / total);
                    if (uploadProgress != null && pct != lastPct) {
                        lastPct = pct;
                        try { uploadProgress.onProgress(pct); } catch (Exception ignored) {}
                    }
                }
            }

            code = conn.getResponseCode();
            java.io.InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = readStream(stream);
            conn.disconnect();

            // A 413 reply without a JSON body gets a fixed size-limit message. A 413 with a JSON
            // body follows the normal detail path.
            if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE && (response == null || !response.trim().startsWith("{"))) {
                ApiException ae413 = new ApiException(HttpURLConnection.HTTP_ENTITY_TOO_LARGE,
                        "Файл слишком большой. Максимум 100 МБ.");
                ActionLog.netErr("POST", endpoint, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, startedAt, ae413);
                throw ae413;
            }
            if (code >= 200 && code < 300) {
                ActionLog.netOk("POST", endpoint, code, startedAt);
                if (response == null || response.isEmpty()) return new MessageDto();
                return parseMessage(new JSONObject(response));
            }
            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                if (err.has("detail")) {
                    Object d = err.get("detail");
                    // The error text is the detail in its string form, else the raw body, else the
                    // generic text with the code.
                    detail = (d == null) ? response : String.valueOf(d);
                }
            } catch (Exception ignored) {}
            ApiException ae = new ApiException(code, (detail != null && !detail.isEmpty())
                    ? detail : "Ошибка сервера " + code);
            ActionLog.netErr("POST", endpoint, code, startedAt, ae);
            throw ae;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            ActionLog.netErr("POST", endpoint, code, startedAt, e);
            throw e;
        }
    }

    /** Прогресс отправки файла в процентах [0..100]. */
    public interface UploadProgress { void onProgress(int percent); }
    /**
     * Shared by every upload on this instance. Only the two sendFile paths that stream message
     * files report progress; the album, avatar and background uploads never call it.
     */
    public volatile UploadProgress uploadProgress;

    /**
     * Writes one text part: the delimiter, the Content-Disposition header, a blank line, the UTF-8
     * value and a closing CRLF. Every call passes a fixed literal as the field name.
     */
    private static void writeFormField(ByteArrayOutputStream bos, String boundary, String name, String value) throws Exception {
        String crlf = "\r\n";
        bos.write(("--" + boundary + crlf).getBytes(StandardCharsets.UTF_8));
        bos.write((
                "Content-Disposition: form-data; name=\"" + name + "\"" + crlf + crlf
        ).getBytes(StandardCharsets.UTF_8));
        bos.write(value.getBytes(StandardCharsets.UTF_8));
        bos.write(crlf.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Регистрация FCM-токена для этого устройства.
     */
    public void registerFcmToken(String tokenJwt, String fcmToken) throws Exception {
        // Sends the push token as JSON under the account token passed in tokenJwt.
        JSONObject body = new JSONObject();
        body.put("token", fcmToken);
        request("POST", "/push/fcm-subscribe", body.toString(), "application/json", tokenJwt);
    }

    public void unregisterFcmToken(String tokenJwt, String fcmToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", fcmToken);
        // DELETE with a JSON body. requestRaw enables output for any method once a body is given.
        request("DELETE", "/push/fcm-subscribe", body.toString(), "application/json", tokenJwt);
    }

    // --- Mutes ---

    public MutesDto getMutes(String token) throws Exception {
        // A missing array leaves its list empty. A non-numeric element makes getInt throw and
        // fails the whole call.
        JSONObject o = request("GET", "/mutes", null, null, token);
        MutesDto m = new MutesDto();
        JSONArray u = o.optJSONArray("users");
        if (u != null) for (int i = 0; i < u.length(); i++) m.users.add(u.getInt(i));
        JSONArray g = o.optJSONArray("groups");
        if (g != null) for (int i = 0; i < g.length(); i++) m.groups.add(g.getInt(i));
        return m;
    }

    /** POST /mutes — body: { group_id | user_id, muted: bool }. */
    public void setMute(String token, String kind, int id, boolean muted) throws Exception {
        // Any kind other than exactly "group" is sent as user_id.
        JSONObject body = new JSONObject();
        body.put("muted", muted);
        if ("group".equals(kind)) body.put("group_id", id);
        else body.put("user_id", id);
        request("POST", "/mutes", body.toString(), "application/json", token);
    }

    // --- Закреплённые чаты ---

    /** POST /pins — body: { user_id? | group_id?, pinned: bool }. */
    static String pinBody(String kind, int id, boolean pinned) throws Exception {
        // Builds the single-pin body. Any kind other than "group" becomes user_id.
        JSONObject body = new JSONObject();
        if ("group".equals(kind)) body.put("group_id", id);
        else body.put("user_id", id);
        body.put("pinned", pinned);
        return body.toString();
    }

    /** POST /pins/merge — body: { users: [...], groups: [...] }. */
    static String mergeBody(List<Integer> users, List<Integer> groups) throws Exception {
        // Both id lists are copied into JSON arrays under fixed keys.
        JSONObject body = new JSONObject();
        body.put("users", new JSONArray(users));
        body.put("groups", new JSONArray(groups));
        return body.toString();
    }

    /** HTTP-код GET /schedule/{schedId}: 200 при успехе, иначе код ApiException. */
    public int scheduleStatus(String token, int schedId) throws Exception {
        // Only ApiException is turned into its status. For example, a 404 reply returns 404.
        // Network errors still propagate, and the body of a successful reply is ignored.
        try {
            requestRaw("GET", schedulePath(schedId), null, null, token);
            return HttpURLConnection.HTTP_OK;
        } catch (ApiException e) {
            return e.code;
        }
    }

    static String schedulePath(int schedId) {
        // Single place where the schedule path is formed, shared with scheduleStatus.
        return "/schedule/" + schedId;
    }

    /** GET /pins — сырой JSON. */
    public String getPinsJson(String token) throws Exception {
        // Raw pins JSON, returned unparsed.
        return requestRaw("GET", "/pins", null, null, token);
    }

    /** POST /pins — тело из {@link #pinBody}. */
    public String setPinJson(String token, String kind, int id, boolean pinned) throws Exception {
        // The body comes from pinBody; the reply text is returned unparsed.
        return requestRaw("POST", "/pins", pinBody(kind, id, pinned), "application/json", token);
    }

    /** POST /pins/merge — body: { users: [...], groups: [...] }. */
    public String mergePinsJson(String token, List<Integer> users, List<Integer> groups) throws Exception {
        // The body comes from mergeBody; the reply text is returned unparsed.
        return requestRaw("POST", "/pins/merge", mergeBody(users, groups), "application/json", token);
    }

    // --- Parse helpers ---

    private List<MessageDto> parseMessages(JSONArray a) throws Exception {
        List<MessageDto> out = new ArrayList<>();
        // A non-object element makes getJSONObject throw, so one bad entry fails the whole list.
        for (int i = 0; i < a.length(); i++) out.add(parseMessage(a.getJSONObject(i)));
        return out;
    }

    private MessageDto parseMessage(JSONObject o) {
        MessageDto m = new MessageDto();
        m.id = o.optInt("id", 0);
        m.senderId = o.optInt("sender_id", 0);
        // isNull is also true for a missing key, so receiver_id and group_id stay null unless the
        // server sent a real value.
        if (!o.isNull("receiver_id")) m.receiverId = o.optInt("receiver_id");
        if (!o.isNull("group_id")) m.groupId = o.optInt("group_id");
        m.content = o.isNull("content") ? null : o.optString("content", null);
        m.fileUrl = o.isNull("file_url") ? null : o.optString("file_url", null);
        m.fileName = o.isNull("file_name") ? null : o.optString("file_name", null);
        m.timestamp = o.optString("timestamp", "");
        m.seen = o.optInt("seen", 0);
        m.delivered = o.optInt("delivered", 0);
        // reply_to_id верхнего уровня имеет приоритет над reply_to.id.
        if (!o.isNull("reply_to_id") && o.has("reply_to_id")) {
            m.replyToId = o.optInt("reply_to_id");
        }
        JSONObject rt = o.optJSONObject("reply_to");
        if (rt != null) {
            if (m.replyToId == null) m.replyToId = rt.optInt("id", 0);
            m.replyUsername = rt.isNull("username") ? null : rt.optString("username", null);
            m.replySenderId = rt.isNull("sender_id") ? 0 : rt.optInt("sender_id", 0);
            m.replyContent = rt.isNull("content") ? null : rt.optString("content", null);
            m.replyFileName = rt.isNull("file_name") ? null : rt.optString("file_name", null);
            m.replyDeleted = rt.optBoolean("deleted", false);
        }
        m.edited = o.optBoolean("edited", false);
        JSONObject rx = o.optJSONObject("reactions");
        if (rx != null) {
            java.util.Iterator<String> it = rx.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Counts of zero, negative or non-numeric values are dropped, so only visible
                // reactions remain.
                int n = rx.optInt(k, 0);
                if (n > 0) m.reactions.put(k, n);
            }
        }
        m.forwardedFromName = o.isNull("forwarded_from_name") ? null : o.optString("forwarded_from_name", null);
        // An empty author name is treated as not forwarded.
        if (m.forwardedFromName != null && m.forwardedFromName.isEmpty()) m.forwardedFromName = null;
        m.forwardedFromId = o.isNull("forwarded_from_id") ? 0 : o.optInt("forwarded_from_id", 0);
        m.needsReply = o.optBoolean("needs_reply", false);
        m.poll = o.optJSONObject("poll");
        // A present, non-null transcript is kept even when empty. Only absence leaves it null.
        if (o.has("transcript") && !o.isNull("transcript")) {
            m.transcript = o.optString("transcript", "");
        }
        // Пустая строка и литерал "null" в media_group — не группа.
        if (!o.isNull("media_group")) {
            String mg = o.optString("media_group", null);
            m.mediaGroup = (mg == null || mg.isEmpty() || "null".equals(mg)) ? null : mg;
        }
        // media_index is set whenever present and non-null, even when media_group came out null.
        if (o.has("media_index") && !o.isNull("media_index")) {
            m.mediaIndex = o.optInt("media_index");
        }
        return m;
    }

    /**
     * Nullable-строка из JSONObject: null для null, "" и литерала "null".
     */
    private static String optStr(JSONObject o, String key) {
        // Example: JSON null, a missing key, "" and "null" all give null, while "Moscow" is
        // returned as is.
        if (o.isNull(key)) return null;
        String v = o.optString(key, null);
        if (v == null || v.isEmpty() || "null".equals(v)) return null;
        return v;
    }

    /**
     * Reads id, username (default empty), names and the normalised optional text fields. parents
     * and allowed are parsed recursively, skipping non-object entries.
     */
    private UserDto parseUser(JSONObject o) {
        UserDto u = new UserDto();
        u.id = o.optInt("id", 0);
        u.username = o.optString("username", "");
        u.firstName = o.isNull("first_name") ? null : o.optString("first_name", null);
        u.lastName = o.isNull("last_name") ? null : o.optString("last_name", null);
        // нормализуем пустые строки «опциональных» полей
        u.birthday = optStr(o, "birthday");
        u.dayStatus = optStr(o, "day_status");
        u.dayStatusUntil = optStr(o, "day_status_until");
        u.city = optStr(o, "city");
        u.organization = optStr(o, "organization");
        u.position = optStr(o, "position");
        u.phone = optStr(o, "phone");
        if (o.has("phone_verified") && !o.isNull("phone_verified")) {
            u.phoneVerified = o.optBoolean("phone_verified", false);
        }
        // avatar_url: null или непустая строка
        { String a = o.optString("avatar_url", null);
          u.avatarUrl = (a == null || a.isEmpty() || "null".equals(a)) ? null : a; }
        // Each flag is set only when present and non-null, so null keeps meaning "not sent", as
        // the field docs state.
        if (o.has("is_child") && !o.isNull("is_child")) {
            u.isChild = o.optBoolean("is_child", false);
        }
        if (o.has("can_message") && !o.isNull("can_message")) {
            u.canMessage = o.optBoolean("can_message", true);
        }
        if (o.has("can_have_children") && !o.isNull("can_have_children")) {
            u.canHaveChildren = o.optBoolean("can_have_children", false);
        }
        // Counts and ids default to 0 and waitingOtherParents to false when absent.
        u.childrenCount = o.optInt("children_count", 0);
        u.childRequestsPending = o.optInt("child_requests_pending", 0);
        u.waitingOtherParents = o.optBoolean("waiting_other_parents", false);
        u.creatorId = o.optInt("creator_id", 0);
        u.maxParents = o.optInt("max_parents", 0);
        JSONArray ps = o.optJSONArray("parents");
        if (ps != null) {
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.optJSONObject(i);
                if (p != null) u.parents.add(parseUser(p));
            }
        }
        JSONArray al = o.optJSONArray("allowed");
        if (al != null) {
            for (int i = 0; i < al.length(); i++) {
                JSONObject p = al.optJSONObject(i);
                if (p != null) u.allowed.add(parseUser(p));
            }
        }
        return u;
    }

    public String kidsGet(String token, String path) throws Exception {
        // Raw GET on a caller-built path; the body is returned as text.
        return requestRaw("GET", path, null, null, token);
    }

    public String kidsPost(String token, String path, String json) throws Exception {
        // json is sent verbatim as the body with a JSON content type.
        return requestRaw("POST", path, json, "application/json", token);
    }

    // --- HTTP core ---

    private JSONObject request(String method, String path, String body, String contentType, String token) throws Exception {
        // A null, blank or literal null body becomes an empty JSONObject, so calls whose reply has
        // no content still succeed.
        String raw = requestRaw(method, path, body, contentType, token);
        if (raw == null || raw.trim().isEmpty() || "null".equals(raw.trim())) return new JSONObject();
        return new JSONObject(raw);
    }

    private JSONArray requestArray(String method, String path, String body, String contentType, String token) throws Exception {
        String raw = requestRaw(method, path, body, contentType, token);
        // Only a null or exactly empty body becomes an empty array. Any other text must parse as a
        // JSON array.
        if (raw == null || raw.isEmpty()) return new JSONArray();
        return new JSONArray(raw);
    }

    /**
     * Заголовок {@code X-St1-Line} последнего ответа в этом потоке; null — заголовка не было.
     */
    static final ThreadLocal<String> STATUS_LINE = new ThreadLocal<>();

    /**
     * Заголовок {@code X-Last-Read-Id} последнего ответа в этом потоке; null — заголовка не было.
     */
    static final ThreadLocal<String> LAST_READ_ID = new ThreadLocal<>();

    /**
     * Core for every non-upload call. It returns the 2xx body as text and throws ApiException for
     * any other status. Each call opens its own connection.
     */
    private String requestRaw(String method, String path, String body, String contentType, String token) throws Exception {
        long startedAt = ActionLog.netStart(method, path);
        int code = 0;
        try {
            // Building the URL inside the try means a malformed path is also logged through netErr
            // with code 0.
            URL url = new URL(apiBase + path);
            MainThreadGuard.check("api");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Output is enabled only when a body exists. An empty string still sends a zero-length
            // body with its Content-Type.
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (java.io.OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }
            code = conn.getResponseCode();
            // Both headers are captured before the body is read, on success and on error alike.
            STATUS_LINE.set(conn.getHeaderField("X-St1-Line"));
            LAST_READ_ID.set(conn.getHeaderField("X-Last-Read-Id"));

            java.io.InputStream stream;
            if (code >= 200 && code < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }
            String response = readStream(stream);
            conn.disconnect();

            if (code >= 200 && code < 300) {
                ActionLog.netOk(method, path, code, startedAt);
                return response;
            }

            String detail = response;
            try {
                JSONObject err = new JSONObject(response);
                // detail может быть не только строкой — берём его строковое представление.
                if (err.has("detail")) {
                    Object d = err.get("detail");
                    detail = (d == null) ? response : String.valueOf(d);
                }
            } catch (Exception ignored) {}
            // Same error-text rule as the uploads: the JSON detail, else the raw body, else the
            // generic text with the code.
            if (detail == null || detail.isEmpty()) detail = "Ошибка сервера " + code;
            ApiException ae = new ApiException(code, detail);
            ActionLog.netErr(method, path, code, startedAt, ae);
            throw ae;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            ActionLog.netErr(method, path, code, startedAt, e);
            throw e;
        }
    }

    private static String readStream(java.io.InputStream stream) throws Exception {
        // A null stream gives an empty string.
        if (stream == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
