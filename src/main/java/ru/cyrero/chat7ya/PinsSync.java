package ru.cyrero.chat7ya;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Закрепления чатов — на сервер ({@code POST /pins}) в фоне. Один поток: быстрые
 * «закрепить/открепить» доходят в том же порядке.
 */
final class PinsSync {

    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "7ya-pins");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PinsSync() {}

    /** Отправить одно изменение; при ошибке onFail — на главном потоке. Без сессии — ничего. */
    static void push(Context app, String kind, int id, boolean pinned, Runnable onFail) {
        String token = new SessionPrefs(app).getToken();
        if (token == null || token.isEmpty()) return;
        IO.execute(() -> {
            try {
                new ApiClient().setPinJson(token, kind, id, pinned);
            } catch (Exception e) {
                if (onFail != null) MAIN.post(onFail);
            }
        });
    }
}
