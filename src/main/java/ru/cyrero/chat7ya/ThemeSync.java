package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Синхронизация выбора темы с сервером.
 * Тема читается из prefs-эндпоинта, а если его нет (404) — из профиля;
 * push отправляет выбранную тему. Если сервер недоступен, выбор
 * остаётся чисто локальным.
 */
final class ThemeSync {
    /**
     * A single worker thread runs push and pull tasks one after another, so their requests and
     * their writes to prefsEndpointOk happen in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Есть ли на сервере prefs-эндпоинт (tri-state). */
    private static volatile Boolean prefsEndpointOk; // null — не проверен

    /** Тема уже подтягивалась в этом процессе. */
    private static volatile boolean pulledThisProcess;

    private ThemeSync() {}

    /** Подтянуть тему сразу после входа. */
    static void pullAfterLogin(Context ctx, String session) {
        // pullNow runs here on the calling thread, network calls included, and its result is not
        // applied to any activity.
        pulledThisProcess = true;
        pullNow(ctx, session, true);
    }

    /** Один раз за процесс подтянуть тему с сервера и при изменении применить. */
    static void pullIfNeeded(Context ctx, String session, Activity applyTo) {
        if (session == null || session.isEmpty() || pulledThisProcess) return;
        // The flag is set before the task runs and is never cleared, so a pull that fails is not
        // retried in this process.
        pulledThisProcess = true;
        IO.execute(() -> {
            boolean changed = pullNow(ctx, session, true);
            if (changed && applyTo != null) MAIN.post(() -> {
                // The result arrives later, and an activity that is already finishing is not
                // restyled.
                if (applyTo.isFinishing()) return;
                AppTheme.ensure(applyTo);
            });
        });
    }

    /**
     * Отправить идентификатор выбранной пользователем темы.
     */
    static void push(Context ctx, String session, String value) {
        if (session == null || session.isEmpty() || value == null) return;
        if (Boolean.FALSE.equals(prefsEndpointOk)) return; // уже знаем: сервер не поддерживает
        IO.execute(() -> {
            try {
                new ApiClient().postMePrefs(session, value);
                prefsEndpointOk = true;
            } catch (ApiClient.ApiException e) {
                // 404 = эндпоинт отсутствует — больше не пробуем; иные коды
                // могут быть разовыми.
                if (e.code == HttpURLConnection.HTTP_NOT_FOUND) prefsEndpointOk = false;
            } catch (Exception ignored) { /* сетевая ошибка: тема остаётся локальной */ }
        });
    }

    /**
     * Прочитать тему с сервера; возвращает true, если локальный выбор изменился.
     * Если на сервере пусто, а локально выбор есть — записать его в prefs.
     */
    private static boolean pullNow(Context ctx, String session, boolean seedIfEmpty) {
        if (ctx == null || session == null || session.isEmpty()) return false;
        ApiClient api = new ApiClient();
        JSONObject prefs = null;
        // Both null (unchecked) and TRUE try the prefs endpoint. Only a 404 switches this and
        // later pulls to reading the profile.
        if (!Boolean.FALSE.equals(prefsEndpointOk)) {
            try {
                prefs = api.getMePrefs(session);
                prefsEndpointOk = true;
            } catch (ApiClient.ApiException e) {
                if (e.code != HttpURLConnection.HTTP_NOT_FOUND) return false; // прочие ошибки: запасной путь не пробуем
                prefsEndpointOk = false;
            } catch (Exception e) { return false; }
        }
        if (prefs == null) {
            try { prefs = api.getMeRaw(session); } catch (Exception ignored) { return false; }
        }
        String remote = readTheme(prefs);
        String current = AppTheme.choice(ctx);
        if (remote != null && AppTheme.known(remote)) {
            if (remote.equals(current)) return false;
            AppTheme.setChoice(ctx, remote);
            return true;
        }
        // Неизвестное значение с сервера не перезаписываем локальным.
        if (remote != null) return false;
        // TRUE here means the value was read from the prefs endpoint in this call, so a theme
        // missing from the profile fallback never triggers a write.
        if (seedIfEmpty && Boolean.TRUE.equals(prefsEndpointOk)
                && current != null) {
            try { api.postMePrefs(session, current); }
            catch (ApiClient.ApiException e) { if (e.code == HttpURLConnection.HTTP_NOT_FOUND) prefsEndpointOk = false; }
            catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * A top-level "theme" wins over "prefs.theme". Blank or whitespace-only values count as
     * absent, so the result is never an empty string.
     */
    private static String readTheme(JSONObject root) {
        if (root == null) return null;
        String value = root.optString("theme", "").trim();
        if (!value.isEmpty()) return value;
        JSONObject prefs = root.optJSONObject("prefs");
        if (prefs == null) return null;
        value = prefs.optString("theme", "").trim();
        return value.isEmpty() ? null : value;
    }
}
