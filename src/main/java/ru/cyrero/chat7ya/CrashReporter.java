package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * Авто-репорт крашей и замеченных ошибок. Необработанные исключения ловит UncaughtExceptionHandler:
 * короткая ASCII-сводка пишется до краша и уходит на сервер при следующем запуске (в убитом
 * процессе HTTP уже не успеет).
 */
public final class CrashReporter {

    static final String PREFS = "7ya_crash";
    static final String KEY = "pending";
    // Предельная длина сводки в символах.
    static final int MAX = 780;

    /**
     * The field is volatile so a call on another thread sees the flag. Repeat calls return early.
     */
    private static volatile boolean installed;

    private CrashReporter() {}

    /** Установить «ловушку». Можно вызывать много раз — поставится одна. */
    public static void install(Context ctx) {
        if (installed) return;
        installed = true;
        final Context app = ctx.getApplicationContext();
        // The previous handler is kept so the normal crash handling still runs after the summary
        // is recorded.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Сначала записываем сводку, затем передаём исключение прежнему обработчику.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            record(app, t, e);
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    static void record(Context app, Thread t, Throwable e) {
        try { save(app, summary(app, t == null ? "?" : t.getName(), e, "crash")); } catch (Throwable ignored) {}
    }

    /** Записать сводку об ошибке без падения (например, из catch); kind — метка вида ошибки. Не бросает. */
    public static void note(Context ctx, String kind, Throwable e) {
        if (ctx == null) return;
        try { save(ctx.getApplicationContext(), summary(ctx, Thread.currentThread().getName(), e, kind)); } catch (Throwable ignored) {}
    }

    static String version(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Throwable e) { return "?"; }
    }

    /** ASCII-сводка: вид, версия, API, поток и сокращённый стек. */
    static String summary(Context ctx, String thread, Throwable e, String kind) {
        StringBuilder sb = new StringBuilder();
        sb.append(kind).append(' ').append(version(ctx)).append(" a")
          .append(Build.VERSION.SDK_INT)
          .append(" thread=").append(!thread.startsWith("main") ? thread.replaceAll("[^A-Za-z_-]", "").replaceAll("-+$", "") : "main");
        // до 4 исключений по цепочке cause
        Throwable c = e;
        for (int depth = 0; c != null && depth < 4; depth++) {
            sb.append(depth == 0 ? " | " : " <- ").append(c.getClass().getName());
            int own = 0, other = 0;
            for (StackTraceElement f : c.getStackTrace()) {
                final boolean mine = f.getClassName().startsWith("ru.cyrero.");
                // На каждое исключение — не больше 6 своих кадров и 2 чужих.
                if (mine ? own++ >= 6 : other++ >= 2) continue;
                sb.append(" @").append(f.getClassName().replace("ru.cyrero.chat7ya.", "")).append('.').append(f.getMethodName())
                  .append(':').append(f.getLineNumber());
            }
            // The walk stops on an exception that is its own cause, as well as after four levels.
            c = c.getCause() == c ? null : c.getCause();
        }
        String s = sb.toString();
        return s.length() > MAX ? s.substring(0, MAX) : s;
    }

    // Уже сохранённую сводку повторно не пишем.
    static void save(Context app, String s) {
        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String old = p.getString(KEY, "");
        // An identical summary already stored is not rewritten. Any different one replaces the
        // stored summary.
        if (old != null && old.contains(s)) return;
        // commit writes synchronously, because the process may die right after this handler
        // returns.
        p.edit().putString(KEY, s).commit();
    }

    static String pending(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    /** Фон: отправить ожидающий краш, если он есть. */
    public static void sendPendingInBackground(Context ctx) {
        final Context app = ctx.getApplicationContext();
        Thread th = new Thread(() -> sendPendingNow(app), "crash-report");
        // This is a daemon thread so the send does not keep the process alive.
        th.setDaemon(true);
        th.start();
    }

    static boolean sendPendingNow(Context app) {
        try {
            String s = pending(app);
            if (s == null || s.isEmpty()) return false;
            String token = new SessionPrefs(app).getToken();
            if (token == null || token.isEmpty()) return false;  // нет сессии — отсрочить до следующего входа
            JSONObject body = new JSONObject();
            body.put("where", "android-crash");
            body.put("message", s);
            new ApiClient().postJson(token, "/errors", body);
            SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The summary is removed only if it is unchanged, so a newer summary saved during the
            // send stays for the next run.
            if (s.equals(p.getString(KEY, null))) p.edit().remove(KEY).apply();
            return true;
        } catch (Throwable e) {
            return false;  // сводка остаётся на диске, дошлём позже
        }
    }
}
