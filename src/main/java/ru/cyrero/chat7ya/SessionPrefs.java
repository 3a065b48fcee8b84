/*
 * Stores the signed-in account's token, user id and name in private SharedPreferences. Other
 * classes build a fresh instance whenever they need the session, and clear also wipes related
 * caches on sign-out.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Хранение сессии (access_token, id и имя пользователя) в SharedPreferences.
 */
public final class SessionPrefs {

    private static final String PREFS = "7ya_native_session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";

    private final Context app;
    private final SharedPreferences prefs;

    public SessionPrefs(Context context) {
        this.app = context.getApplicationContext();
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveSession(String token, int userId, String username) {
        // apply writes to disk asynchronously, but a new instance reading the same preferences
        // sees the values at once.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, username == null ? "" : username)
                .apply();
    }

    /** Выйти: стереть сессию, чаты, имена и кэши контактов/профиля, журналы. */
    public void clear() {
        prefs.edit().clear().apply();
        // ChatStore has its own try, so a failure there still lets the remaining caches be
        // cleared. In the next block, one failure skips every later step.
        try { ChatStore.clearAll(app); } catch (Exception ignored) {}
        try {
            Phonebook.clear(app);
            ChatListActivity.forgetNames();
            ContactsCache.clear(app);
            SettingsActivity.clearProfileCache(app);
            ActionLog.clear();
            BugReports.clear();
        } catch (Exception ignored) {}
    }

    public boolean hasSession() {
        String token = getToken();
        // A session needs a non-empty token and a positive user id. The stored defaults are null
        // and 0.
        return token != null && !token.isEmpty() && getUserId() > 0;
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }
}
