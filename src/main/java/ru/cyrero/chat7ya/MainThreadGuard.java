package ru.cyrero.chat7ya;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Сторож главного потока: сетевой вызов с UI-потока не роняет приложение, а отмечается в логе
 * (один раз на метку за процесс, со стеком места вызова).
 */
final class MainThreadGuard {

    static final String TAG = "7ya-guard";
    private static final Set<String> NOTED = ConcurrentHashMap.newKeySet();

    private MainThreadGuard() {}

    /**
     * Системный StrictMode по умолчанию бросает NetworkOnMainThreadException; вместо этого
     * нарушение только отмечается (так же, как {@link #check}).
     */
    static void install(Context c) {
        try {
            StrictMode.ThreadPolicy.Builder b = new StrictMode.ThreadPolicy.Builder().detectNetwork();
            if (Build.VERSION.SDK_INT >= 28) b.penaltyListener(Runnable::run, v -> note("strict", v));
            else b.penaltyLog();
            StrictMode.setThreadPolicy(b.build());
        } catch (Exception ignored) {}
    }

    /** Перед каждой сетевой операцией: с главного потока — отметить. Никогда не бросает. */
    static void check(String tag) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        note(tag, new Throwable("network on main thread: " + tag));
    }

    private static void note(String tag, Throwable where) {
        try {
            if (NOTED.add(String.valueOf(tag))) Log.w(TAG, "network on main thread: " + tag, where);
        } catch (Exception ignored) {}
    }
}
