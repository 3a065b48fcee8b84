package stub.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): sign-in and accounts: /login, /me, /me/prefs,
 * registration by invite (at once, or with an SMS code), password reset by SMS, and the FCM token
 * subscription. The SMS codes it "sends" are kept in the store (tests read them with smsCode).
 */
final class AuthRoutes {
    private AuthRoutes() {}

    static void register(ChatServer s) {
        Store st = s.store;

        // Вход: форма username/password → токен; неверная пара — 400, как у OAuth2-формы.
        s.routeOpen("POST", "/login", r -> {
            int uid = st.userByName(r.form("username"));
            String pass = r.form("password");
            if (uid == 0 || pass == null || !pass.equals(st.passwords.get(uid))) {
                throw new Fail(400, "Неверный логин или пароль");
            }
            return new JSONObject().put("access_token", st.newToken(uid)).put("token_type", "bearer");
        });

        // У ребёнка в /me — его родители, как пользователи (KidMode.childInfoText называет их).
        s.route("GET", "/me", r -> {
            JSONObject me = st.meJson(r.uid);
            if (!me.optBoolean("is_child")) return me;
            JSONArray parents = new JSONArray();
            for (int p : ChatRoutes.toList(me.optJSONArray("parent_ids"))) if (st.users.containsKey(p)) parents.put(st.userJson(p));
            return me.put("parents", parents);
        });

        // Настройки пользователя (тема): GET — что сохранено, POST — дописать присланные ключи.
        s.route("GET", "/me/prefs", r -> new JSONObject(prefs(st, r.uid).toString()));
        s.route("POST", "/me/prefs", r -> {
            JSONObject body = r.json();
            JSONObject p = prefs(st, r.uid);
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, body.get(k));
            }
            return new JSONObject(p.toString());
        });

        // Регистрация по приглашению без телефона.
        s.routeOpen("POST", "/register", r -> {
            JSONObject b = r.json();
            JSONObject invite = checkNewAccount(st, b);
            return st.meJson(create(st, b, invite, null));
        });

        // Регистрация с телефоном: шаг 1 — код по SMS, шаг 2 — код и те же поля.
        s.routeOpen("POST", "/register/start", r -> {
            JSONObject b = r.json();
            checkNewAccount(st, b);
            String phone = newPhone(st, b);
            st.sendCode("register", phone);
            return new JSONObject().put("message", "Мы отправили SMS с кодом на " + Store.maskPhone(phone))
                    .put("code_minutes", Store.CODE_MINUTES).put("resend_after", Store.RESEND_AFTER);
        });
        s.routeOpen("POST", "/register/confirm", r -> {
            JSONObject b = r.json();
            JSONObject invite = checkNewAccount(st, b);
            String phone = newPhone(st, b);
            st.checkCode("register", phone, b.optString("code"));
            return st.meJson(create(st, b, invite, phone));
        });

        // Сброс пароля: логин или номер → код на подтверждённый номер → новый пароль.
        s.routeOpen("POST", "/password/reset/start", r -> {
            JSONObject b = r.json();
            if (!b.optBoolean("consent")) throw new Fail(400, "Нужно согласие на SMS с кодом");
            String phone = st.users.get(resetUser(st, b)).getString("phone");
            st.sendCode("reset", phone);
            return new JSONObject()
                    .put("message", "Мы отправили SMS с кодом на " + Store.maskPhone(phone)
                            + ". Код действует " + Store.CODE_MINUTES + " минут.")
                    .put("code_minutes", Store.CODE_MINUTES).put("resend_after", Store.RESEND_AFTER);
        });
        s.routeOpen("POST", "/password/reset/confirm", r -> {
            JSONObject b = r.json();
            int uid = resetUser(st, b);
            String pass = b.optString("new_password");
            if (pass.length() < 8) throw new Fail(400, "Пароль должен быть не короче 8 символов");
            st.checkCode("reset", st.users.get(uid).getString("phone"), b.optString("code"));
            st.passwords.put(uid, pass);
            // Другие устройства входят заново.
            st.revokeTokens(uid);
            s.dropSockets(uid);
            return new JSONObject().put("ok", true).put("username", st.users.get(uid).getString("username"));
        });

        // FCM-токен устройства: один токен — у одного пользователя.
        s.route("POST", "/push/fcm-subscribe", r -> {
            String token = fcmToken(r);
            Map<Integer, Set<String>> fcm = st.area("fcm", HashMap::new);
            for (Set<String> set : fcm.values()) set.remove(token);
            fcm.computeIfAbsent(r.uid, k -> new LinkedHashSet<>()).add(token);
            return new JSONObject().put("ok", true);
        });
        s.route("DELETE", "/push/fcm-subscribe", r -> {
            String token = fcmToken(r);
            Map<Integer, Set<String>> fcm = st.area("fcm", HashMap::new);
            fcm.getOrDefault(r.uid, new LinkedHashSet<>()).remove(token);
            return new JSONObject().put("ok", true);
        });
    }

    private static JSONObject prefs(Store st, int uid) {
        Map<Integer, JSONObject> all = st.area("prefs", HashMap::new);
        return all.computeIfAbsent(uid, k -> new JSONObject());
    }

    /** Invite, name and password of a new account; returns the invite. */
    private static JSONObject checkNewAccount(Store st, JSONObject b) throws Fail {
        JSONObject invite = st.invites.get(b.optString("invite").trim());
        if (invite == null) throw new Fail(400, "Ссылка-приглашение недействительна");
        if (invite.optInt("uses_left") <= 0) throw new Fail(400, "Ссылка-приглашение уже использована");
        String name = b.optString("username").trim();
        if (name.isEmpty()) throw new Fail(400, "Укажите имя пользователя");
        if (st.userByName(name) != 0) throw new Fail(409, "Имя пользователя уже занято");
        if (b.optString("password").length() < 8) throw new Fail(400, "Пароль должен быть не короче 8 символов");
        return invite;
    }

    /** The normalised phone of a registration with SMS, free and with consent. */
    private static String newPhone(Store st, JSONObject b) throws Fail {
        if (!b.optBoolean("consent")) throw new Fail(400, "Нужно согласие на SMS с кодом");
        String phone = Store.normalizePhone(b.optString("phone"));
        if (phone == null) throw new Fail(400, "Нужен номер мобильного телефона России");
        if (st.userByPhone(phone) != 0) throw new Fail(409, "Этот номер уже привязан к другому аккаунту");
        return phone;
    }

    private static int create(Store st, JSONObject b, JSONObject invite, String phone) throws Exception {
        int id = st.nextId("users");
        JSONObject u = new JSONObject().put("id", id).put("username", b.getString("username").trim())
                .put("invited_by", invite.optInt("inviter_id"))
                .put("help_improve", b.optBoolean("help_improve"));
        if (phone != null) u.put("phone", phone).put("phone_verified", true);
        st.users.put(id, u);
        st.passwords.put(id, b.getString("password"));
        invite.put("uses_left", invite.optInt("uses_left") - 1);
        return id;
    }

    /** The account a reset is for: by login or by phone, with a verified phone. */
    private static int resetUser(Store st, JSONObject b) throws Fail {
        String who = b.optString("who").trim();
        int uid = st.userByName(who);
        if (uid == 0) uid = st.userByPhone(who);
        if (uid == 0) throw new Fail(404, "Такой аккаунт не найден");
        if (!st.users.get(uid).optBoolean("phone_verified")) {
            throw new Fail(400, "У этого аккаунта нет подтверждённого номера. Напишите администратору 7я");
        }
        return uid;
    }

    private static String fcmToken(Req r) throws Fail {
        String token = r.json().optString("token").trim();
        if (token.isEmpty()) throw new Fail(422, "Нет токена");
        return token;
    }
}
