package ru.cyrero.chat7ya;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Авторизация загрузок медиа: к запросам на наш сервер добавляется тот же Bearer-токен, что у
 * ApiClient; на чужие адреса токен не уходит никогда. Вызывается из любых потоков.
 */
final class MediaAuth {

    private static volatile Context app;

    private MediaAuth() {}

    /** Запомнить контекст приложения (токен читается из SessionPrefs при каждом запросе). */
    static void init(Context ctx) {
        if (ctx != null) app = ctx.getApplicationContext();
    }

    /** Заголовки для адреса: свежая карта, пустая для чужих адресов и без сессии. */
    static Map<String, String> headers(String url) {
        Map<String, String> h = new HashMap<>();
        Context c = app;
        if (c == null || !isOurServer(url)) return h;
        String token = new SessionPrefs(c).getToken();
        if (token == null || token.isEmpty()) return h;
        h.put("Authorization", "Bearer " + token);
        h.put("User-Agent", ApiClient.userAgent);
        return h;
    }

    /** Проставить заголовки в соединение до getResponseCode. */
    static void apply(HttpURLConnection conn, String url) {
        if (conn == null) return;
        try {
            for (Map.Entry<String, String> e : headers(url).entrySet())
                conn.setRequestProperty(e.getKey(), e.getValue());
        } catch (Exception ignored) {}
    }

    /** Наш ли это сервер: схема, хост и порт как у ApiClient.apiBase; «/…» — тоже наш. */
    static boolean isOurServer(String url) {
        if (url == null || url.isEmpty()) return false;
        if (url.startsWith("/") && !url.startsWith("//")) return true;
        try {
            URI u = new URI(url), b = new URI(ApiClient.apiBase);
            return u.getScheme() != null && u.getScheme().equalsIgnoreCase(b.getScheme())
                    && u.getHost() != null && u.getHost().equalsIgnoreCase(b.getHost())
                    && port(u) == port(b);
        } catch (Exception e) {
            return false;
        }
    }

    private static int port(URI u) {
        if (u.getPort() >= 0) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }
}
