/*
 * Client-side support for child accounts: it sends calls to the server's kids endpoints through a
 * replaceable Backend, caches the current user's child-related flags in SharedPreferences, parses
 * JSON answers into UserDto and Request objects and supplies the texts that screens show. The
 * refresh method fetches /me on a background thread and stores the result with save; after that it
 * runs a callback on the UI thread. The cache readers return stored values only when the stored
 * uid matches the session's user id, and otherwise return defaults. The static backend field is
 * state shared by every server call; when it is null, backend() builds a default Backend over
 * ApiClient. The messageState, askStatus and outgoingStatus methods turn failures into codes or
 * null instead of throwing.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Клиентская часть детских аккаунтов: кэш флагов текущего пользователя, обращения к серверу
 * и тексты для экранов. Окончательные решения принимает сервер.
 */
final class KidMode {
    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private KidMode() {}

    // Можно подменить своим, например в тестах.
    interface Backend {
        /**
         * Each call takes the session token and returns the raw response body for the caller to
         * parse; the void methods discard the body.
         */
        String me(String token) throws Exception;
        String children(String token) throws Exception;
        String child(String token, int childId) throws Exception;
        String create(String token, String body) throws Exception;
        String allow(String token, int childId, int userId) throws Exception;
        String disallow(String token, int childId, int parentId) throws Exception;
        void password(String token, int childId, String newPassword) throws Exception;
        void logoutAll(String token, int childId) throws Exception;
        void delete(String token, int childId, String ownPassword) throws Exception;
        String search(String token, String query) throws Exception;
        String user(String token, int userId) throws Exception;
        /**
         * These calls have default bodies that post straight to a new ApiClient, so a replacement
         * Backend only has to implement the abstract methods and still reaches the server here
         * unless it overrides them.
         */
        default String requests(String token) throws Exception {
            return new ApiClient().kidsGet(token, "/child-requests");
        }
        default String ask(String token, int childId, String username, String note) throws Exception {
            // The body comes from askBody, so a non-blank username takes the place of childId.
            return new ApiClient().kidsPost(token, "/child-requests", askBody(childId, username, note));
        }
        default String decide(String token, int requestId, String action) throws Exception {
            // The action is placed into the path as given, so requestId 12 posts {} to
            // /child-requests/12/ followed by the action.
            return new ApiClient().kidsPost(token, "/child-requests/" + requestId + "/" + action, "{}");
        }
        default String addParent(String token, int childId, String username) throws Exception {
            return new ApiClient().kidsPost(token, "/children/" + childId + "/parents",
                    new org.json.JSONObject().put("username", username).toString());
        }
        default String rename(String token, int childId, String firstName, String lastName)
                throws Exception {
            // A null last name is sent as an empty string, so the last_name key is always present
            // in the body.
            return new ApiClient().kidsPost(token, "/children/" + childId + "/name",
                    new org.json.JSONObject()
                            .put("first_name", firstName).put("last_name", lastName == null ? "" : lastName)
                            .toString());
        }
        default void removeParent(String token, int childId, int parentId)
                throws Exception {
            new ApiClient().kidsPost(token, "/children/" + childId + "/parents/" + parentId + "/remove", "{}");
        }
    }

    /**
     * The override read by backend(), where null means use the default. It is volatile so that a
     * value set on one thread is seen by the background threads that make server calls.
     */
    static volatile Backend backend = null;

    /**
     * The field is read once into a local, so a concurrent reset cannot turn it null between the
     * check and the return. The default is not stored, so every call without an override builds a
     * new ApiClient and a new anonymous Backend.
     */
    static Backend backend() {
        Backend b = backend;
        if (b != null) return b;
        ApiClient api = new ApiClient();
        return new Backend() {
            public String me(String t) throws Exception { return api.kidsGet(t, "/me"); }
            public String children(String t) throws Exception { return api.kidsGet(t, "/children"); }
            public String child(String t, int id) throws Exception { return api.kidsGet(t, "/children/" + id); }
            public String create(String t, String body) throws Exception { return api.kidsPost(t, "/children", body); }
            // The id of the allowed user goes in the JSON body, while disallow puts the other id
            // in the path and posts an empty object.
            public String allow(String t, int id, int userId) throws Exception {
                return api.kidsPost(t, "/children/" + id + "/allowed",
                        new org.json.JSONObject().put("user_id", userId).toString());
            }
            public String disallow(String t, int id, int otherId) throws Exception {
                return api.kidsPost(t, "/children/" + id + "/allowed/" + otherId + "/remove", "{}");
            }
            public void password(String t, int id, String newPassword) throws Exception {
                api.kidsPost(t, "/children/" + id + "/password",
                        new org.json.JSONObject().put("new_password", newPassword).toString());
            }
            public void logoutAll(String t, int id) throws Exception {
                api.kidsPost(t, "/children/" + id + "/logout-all", "{}");
            }
            public void delete(String t, int id, String ownPassword) throws Exception {
                api.kidsPost(t, "/children/" + id + "/delete",
                        new org.json.JSONObject().put("password", ownPassword).toString());
            }
            public String search(String t, String q) throws Exception {
                // URLEncoder uses form encoding, so a query such as "a b" is sent as q=a+b.
                return api.kidsGet(t, "/users/search?q=" + java.net.URLEncoder.encode(q, "UTF-8"));
            }
            public String user(String t, int id) throws Exception { return api.kidsGet(t, "/users/" + id); }
        };
    }

    /**
     * Clears any override, so later calls fall back to the default Backend.
     */
    static void resetForTests() { backend = null; }

    // ---- кэш флагов текущего пользователя ----

    static final String PREFS = "7ya_kids";

    private static SharedPreferences prefs(Context c) {
        // The application context is used, so the same preferences file is reached whichever
        // Activity or other context is passed in.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Флаги привязаны к владельцу: чужие флаги на экране нового пользователя недопустимы.
    private static boolean mine(Context c) {
        // An empty store yields -1 here, so the cached flags count as foreign until save has run
        // for the account the session now reports.
        return prefs(c).getInt("uid", -1) == new SessionPrefs(c).getUserId();
    }

    /**
     * A null answer leaves the old cache untouched. All fields go out in one apply(), so the
     * in-memory values change together, and readers never mix uid from one account with flags from
     * another.
     */
    static void save(Context c, ApiClient.UserDto me) {
        if (me == null) return;
        // The owner is me.id, the user the answer is about, so a late answer for an earlier
        // account is never read as the current one's. "known" records whether the server sent
        // is_child at all, while "child" treats an absent value as false.
        prefs(c).edit().putInt("uid", me.id)
                .putBoolean("known", me.isChild != null)
                .putBoolean("child", Boolean.TRUE.equals(me.isChild))
                .putBoolean("can_children", Boolean.TRUE.equals(me.canHaveChildren))
                .putInt("children", me.childrenCount)
                .putInt("requests", me.childRequestsPending)
                .putString("parents", parentNames(me.parents))
                .apply();
    }

    /**
     * Returns false when the cache belongs to another account, and also when is_child was absent.
     */
    static boolean isChild(Context c) { return mine(c) && prefs(c).getBoolean("child", false); }

    static boolean canHaveChildren(Context c) {
        // Ребёнку заводить детей нельзя, даже если флаг пришёл.
        return mine(c) && prefs(c).getBoolean("can_children", false) && !isChild(c);
    }

    /**
     * The counts and the parent names fall back to 0 and "" for a foreign cache, exactly as when
     * nothing was stored.
     */
    static int childrenCount(Context c) { return mine(c) ? prefs(c).getInt("children", 0) : 0; }
    static int requestsPending(Context c) { return mine(c) ? prefs(c).getInt("requests", 0) : 0; }
    static String parents(Context c) { return mine(c) ? prefs(c).getString("parents", "") : ""; }

    /**
     * Joins display names with ", ", so parents A and B give "A, B"; a null or empty list gives
     * "".
     */
    static String parentNames(List<ApiClient.UserDto> parents) {
        if (parents == null || parents.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ApiClient.UserDto p : parents) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.displayName());
        }
        return sb.toString();
    }

    // Пояснение в экране ребёнка — кто за него отвечает и кому можно писать.
    static String childInfoText(Context c) {
        String parents = parents(c);
        // An empty result covers both a child with no parents cached and a cache that belongs to
        // another account.
        if (parents.isEmpty()) {
            return "Писать можно тем, кого разрешили родители.";
        }
        return "Родители: " + parents + ". Писать можно тем, кого они разрешили.";
    }

    /** Освежает в фоне данные о себе с сервера и затем вызывает onDone в UI-потоке. */
    static void refresh(android.app.Activity a, Runnable onDone) {
        SessionPrefs sp = new SessionPrefs(a);
        // Without a session the method returns at once and onDone never runs, so callers must not
        // depend on the callback firing.
        if (!sp.hasSession()) return;
        // The token is read on the calling thread before the worker starts, so a logout in the
        // meantime does not change which token is used.
        String token = sp.getToken();
        new Thread(() -> {
            try {
                // Any failure of the network call or of JSON parsing lands in the catch below, so
                // save is skipped and the previous cache stays.
                ApiClient.UserDto me = new ApiClient().parseUserJson(
                        new org.json.JSONObject(backend().me(token)));
                save(a, me);
            } catch (Exception e) {
                // Не вышло — остаётся старый кэш.
            }
            // The callback runs after both success and failure. It is posted to the UI thread and
            // dropped if the Activity is already finishing.
            if (onDone != null) a.runOnUiThread(() -> { if (!a.isFinishing()) onDone.run(); });
        }, "kids-me").start();
    }

    // ---- разбор ответов и тела запросов ----

    static List<ApiClient.UserDto> parseList(String json) throws Exception {
        // A null or empty string gives an empty list, and elements that are not objects are
        // skipped; malformed JSON throws instead.
        List<ApiClient.UserDto> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        org.json.JSONArray arr = new org.json.JSONArray(json);
        ApiClient api = new ApiClient();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(api.parseUserJson(o));
        }
        return out;
    }

    static ApiClient.UserDto parse(String json) throws Exception {
        // Throws on null or invalid JSON, so callers must catch it.
        return new ApiClient().parseUserJson(new org.json.JSONObject(json));
    }

    static String createBody(String firstName, String lastName, String username, String password,
                             String birthday, boolean allowSiblings) throws Exception {
        // JSONObject.put with a null value removes the key, so a null argument is left out of the
        // body rather than sent as null.
        return new org.json.JSONObject()
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("username", username)
                .put("password", password)
                .put("birthday", birthday)
                .put("allow_siblings", allowSiblings)
                .toString();
    }

    // Проверка анкеты ребёнка на устройстве; пустая строка — всё в порядке.
    static String validate(String firstName, String username, String password, String birthday) {
        // The checks run in order and the first failure's message is returned. For example, name
        // "Kid" with username "ab" fails on the login rule before the password is looked at.
        if (firstName == null || firstName.trim().isEmpty()) return "Напишите имя ребёнка";
        // matches() tests the whole string, so one disallowed character anywhere fails it; 3 to 32
        // characters are allowed.
        if (username == null || !username.matches("[A-Za-z0-9_.\\-]{3,32}")) {
            return "Логин: 3–32 символа, латинские буквы, цифры, точка, дефис или _";
        }
        if (password == null || password.length() < 6) return "Пароль — минимум 6 символов";
        // Only emptiness is checked for the birthday, and its format is left to the server.
        if (birthday == null || birthday.isEmpty()) return "Укажите день рождения ребёнка";
        return "";
    }

    // ---- можно ли прямо сейчас написать этому человеку ----

    static final String CLOSED_FOR_CHILD =
            "Писать этому человеку тебе пока не разрешили родители.";
    static final String CLOSED_FOR_ADULT =
            "Это детский аккаунт. Писать можно только с разрешения его родителей.";
    static final String SEARCH_KID = "Детский аккаунт · попросить разрешение";

    // Можно ли писать этому человеку:
    // -1 — не смогли узнать, 0 — нельзя, 1 — можно, 404 — пользователь не найден.
    static int messageState(String token, int userId) {
        try {
            // Only a can_message value that is present and not null decides between 1 and 0; a
            // missing key or a JSON null gives -1.
            org.json.JSONObject o = new org.json.JSONObject(backend().user(token, userId));
            if (o.has("can_message") && !o.isNull("can_message")) {
                return o.optBoolean("can_message", true) ? 1 : 0;
            }
            return -1;
        } catch (ApiClient.ApiException e) {
            // This catch must come before the general one so that a 404 is told apart; any other
            // HTTP error code gives -1.
            return e.code == 404 ? 404 : -1;   // пользователь не найден
        } catch (Exception e) {
            return -1;
        }
    }

    // Текст для закрытой переписки без учёта статуса запроса разрешения.
    static String closedText(Context c, String other) {
        // The wording is chosen only from the cached child flag.
        if (isChild(c)) {
            return CLOSED_FOR_CHILD;
        }
        return CLOSED_FOR_ADULT;
    }

    // ---- тексты для экранов ----

    static final String NO_INVITE =
            "В детском аккаунте приглашать могут только родители.";
    static final String NO_GROUPS =
            "В детском аккаунте группы создают родители.";
    static final String OLD_SERVER =
            "Сервер ещё не умеет детские аккаунты. Попробуйте позже.";
    static final String EMPTY_FOR_CHILD =
            "Здесь те, с кем тебе разрешили переписываться. Чтобы добавить друга, попроси родителей.";
    static final String LOCK = "  🔒 меняют родители";
    static final String ASK_BUTTON = "Попросить разрешение";
    static final String ASK_PENDING = "Запрос отправлен, ждём ответа родителей.";
    static final String ASK_DECLINED = "Родители не разрешили переписку.";
    static final String ASK_SENT_BUTTON = "Запрос отправлен";

    /** Текст для закрытой переписки с учётом статуса запроса разрешения ("pending", "declined"). */
    static String closedText(Context c, String other, String askStatus) {
        // The child check comes first, so a child never sees the pending or declined text. For an
        // adult, a null or unknown status falls through to CLOSED_FOR_ADULT.
        if (isChild(c)) return CLOSED_FOR_CHILD;
        if ("pending".equals(askStatus)) return ASK_PENDING;
        if ("declined".equals(askStatus)) return ASK_DECLINED;
        return CLOSED_FOR_ADULT;
    }

    /** Тело запроса разрешения: по логину ребёнка, если он задан, иначе по child_id. */
    static String askBody(int childId, String username, String note) throws Exception {
        // A null note becomes "". The username is trimmed, and a blank one falls back to child_id:
        // (7, " kid ", null) gives username "kid", while (7, " ", "hi") gives child_id 7.
        org.json.JSONObject o = new org.json.JSONObject()
                .put("note", note == null ? "" : note);
        if (username != null && !username.trim().isEmpty()) {
            o.put("username", username.trim());
        } else {
            o.put("child_id", childId);
        }
        return o.toString();
    }

    /** Статус нашего запроса по этому ребёнку, полученный с сервера, или null. */
    static String askStatus(String token, int childId) {
        try {
            // A failed request returns null, the same as when no matching request exists, so
            // callers cannot tell the two apart.
            return outgoingStatus(backend().requests(token), childId);
        } catch (Exception e) {
            return null;   // не узнали
        }
    }

    /** Вытаскивает из /child-requests наш (исходящий) запрос по этому ребёнку. */
    static String outgoingStatus(String json, int childId) {
        // The first outgoing entry whose child.id equals childId decides the result. A missing
        // array or a missing status gives null, and an entry that is not an object throws into the
        // catch, which returns null even if a later entry would match.
        try {
            org.json.JSONArray out =
                    new org.json.JSONObject(json).optJSONArray("outgoing");
            if (out == null) return null;
            for (int i = 0; i < out.length(); i++) {
                org.json.JSONObject item = out.getJSONObject(i);
                org.json.JSONObject child = item.optJSONObject("child");
                if (child != null && child.optInt("id") == childId) {
                    return item.optString("status", null);
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Входящий запрос разрешения. */
    static final class Request {
        /**
         * The strings start out empty so screens can show them without null checks; the ids stay 0
         * when child or from_user is missing.
         */
        int id;
        int childId;
        String childName = "";
        int fromId;
        String fromName = "";
        String fromLogin = "";
        String note = "";
    }

    /** Ожидающие ответа входящие запросы из ответа /child-requests. */
    static List<Request> pendingIncoming(String json) throws Exception {
        // Invalid JSON throws, a missing incoming array gives an empty list, and only entries
        // whose status is exactly "pending" are kept.
        List<Request> out = new ArrayList<>();
        org.json.JSONObject root = new org.json.JSONObject(json);
        org.json.JSONArray in = root.optJSONArray("incoming");
        if (in == null) return out;
        ApiClient api = new ApiClient();
        for (int i = 0; i < in.length(); i++) {
            org.json.JSONObject item = in.getJSONObject(i);
            if (!"pending".equals(item.optString("status"))) continue;
            Request r = new Request();
            r.id = item.optInt("id");
            // optString turns a JSON null into the text "null", so the isNull check maps it to ""
            // instead.
            r.note = item.isNull("note") ? "" : item.optString("note", "");
            org.json.JSONObject child = item.optJSONObject("child");
            org.json.JSONObject from = item.optJSONObject("from_user");
            if (child != null) {
                ApiClient.UserDto u = api.parseUserJson(child);
                r.childId = u.id;
                r.childName = u.displayName();
            }
            if (from != null) {
                ApiClient.UserDto u = api.parseUserJson(from);
                r.fromId = u.id;
                r.fromName = u.displayName();
                // A user without a login gets "" so the field is never null.
                r.fromLogin = u.username != null ? u.username : "";
            }
            out.add(r);
        }
        return out;
    }
}
