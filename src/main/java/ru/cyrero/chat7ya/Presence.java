package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Кто сейчас в сети: пока приложение на экране, раз в {@link #POLL_MS} спрашиваем
 * {@code GET /online}. Точки «в сети» (Ui.avatar) читают {@link #isOnline}; экраны,
 * которым нужно перерисоваться при изменении, подписываются слушателем (вызывается на главном).
 */
final class Presence {

    static final long POLL_MS = 30_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "7ya-presence");
        t.setDaemon(true);
        return t;
    });
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile Set<Integer> online = Collections.emptySet();
    /** Сколько Activity сейчас видно; меняется только на главном потоке. */
    private static int started;
    private static Context app;
    private static final Runnable TICK = Presence::tick;

    private Presence() {}

    static boolean isOnline(int userId) {
        return online.contains(userId);
    }

    /** Добавлять и снимать — на главном потоке (onResume/onPause). */
    static void addListener(Runnable l) {
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void removeListener(Runnable l) {
        LISTENERS.remove(l);
    }

    /** Activity стала видна; первая — приложение вышло на передний план: опрос сразу. */
    static void activityStarted(Activity a) {
        Context c = a.getApplicationContext();
        // A new Application means a new process state, so an old count does not carry over.
        if (c != app) { app = c; started = 0; }
        if (started++ == 0) tick();
    }

    /** Последняя видимая Activity ушла — опрос останавливается. */
    static void activityStopped() {
        if (started > 0) started--;
        if (started == 0) MAIN.removeCallbacks(TICK);
    }

    private static void tick() {
        MAIN.removeCallbacks(TICK);
        if (started == 0 || app == null) return;
        MAIN.postDelayed(TICK, POLL_MS);
        SessionPrefs s = new SessionPrefs(app);
        if (!s.hasSession()) { apply(Collections.emptySet()); return; }
        String token = s.getToken();
        IO.execute(() -> {
            try {
                Set<Integer> ids = new ApiClient().getOnline(token);
                MAIN.post(() -> apply(ids));
            } catch (Exception ignored) {
                // Нет связи — оставляем последнее известное.
            }
        });
    }

    private static void apply(Set<Integer> ids) {
        if (ids.equals(online)) return;
        online = Collections.unmodifiableSet(new HashSet<>(ids));
        for (Runnable l : LISTENERS) {
            try { l.run(); } catch (Exception ignored) {}
        }
    }
}
