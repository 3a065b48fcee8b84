package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Бета-тестирование: просьба отправить отчёт — лог действий пользователя,
 * краш (если был) и версию.
 *
 * Просим не чаще раза в 12 минут (см. PROMPT_EVERY_MS):
 *  • после краша — reason=«crash»;
 *  • после сбоя — при возврате в чат (reason задан через remember);
 *  • ручной вызов (askManual).
 *
 * Отчёт уходит не сразу: диалог → очередь (SharedPreferences, переживает смерть
 * процесса) → отправка каждый раз, когда есть сеть (NetworkCallback + onResume).
 */
final class BugReports {

    static final String PREFS = "7ya_bug_reports";
    static final String KEY_QUEUE = "queue";
    static final String KEY_PROMPT = "last_prompt";
    /** Не чаще одной просьбы в 12 минут (общий лимит crash/failed/manual). */
    static final long PROMPT_EVERY_MS = 12L * 60L * 1000L;

    /**
     * Main-thread handler used to move dialogs, toasts and the check of the flushing flag onto the
     * UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * flushSoon and flushAndTell each start their own thread, so flushNow can run twice at once;
     * this lock makes the queue read, send and rewrite happen one run at a time.
     */
    private static final Object flushLock = new Object();

    private static Context app;
    private static boolean flushing;
    private static boolean showing;
    private static ConnectivityManager.NetworkCallback netCb;
    /** Последняя причина — спросим о ней при следующем возврате в чат. */
    private static String pendingReason;

    private BugReports() {}

    static void init(Context ctx) {
        if (ctx == null) return;
        app = ctx.getApplicationContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Registers the network callback once per process; later calls only refresh the
            // application context.
            if (cm == null || netCb != null) return;
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    flushSoon();
                }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Capability changes fire often, so only a network that reports internet
                    // access triggers a send.
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        flushSoon();
                    }
                }
            };
            // Registration failures are swallowed; sending still happens from onResume.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception ignored) {}
    }

    /** Очистить всё (причину и очередь). */
    static void clear() {
        pendingReason = null;
        if (app == null) return;
        // Wipes the whole file, so the stored prompt time goes too and the next offer is not held
        // back by the cooldown.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Вызывать в onResume каждой Activity: пишет тип сети, старается отправить
     * очередь и показывает просьбу, если появился свежий краш.
     */
    static void onResume(Activity a) {
        if (a == null) return;
        ActionLog.maybeNetType(a);
        flushSoon();
        String crash = CrashReporter.pending(a);
        // A pending crash wins over a remembered reason, which stays stored for a later return to
        // the chat.
        if (crash != null && !crash.isEmpty()) {
            offer(a, "crash", false);
        } else if (pendingReason != null && a instanceof ChatActivity) {
            String r = pendingReason;
            // The reason is consumed before offer runs, so if the cooldown suppresses the dialog,
            // the reason is not asked about again.
            pendingReason = null;
            offer(a, r, false);
        }
    }

    /** Запомнить причину для просьбы при следующем возврате в чат. */
    static void remember(String reason) {
        // Null or empty reasons are ignored; a newer reason overwrites an older one.
        if (reason != null && !reason.isEmpty()) pendingReason = reason;
    }

    static void offer(Activity a, String reason) {
        offer(a, reason, false);
    }

    /** Ручной вызов — спрашивает всегда, без кулдауна. */
    static void askManual(Activity a) {
        offer(a, "manual", true);
    }

    /**
     * Предложить отправить отчёт: диалог «Отправить / Позже».
     *  • reason  — причина отчёта, например «crash» или «manual».
     *  • force   — обойти кулдаун (ручной вызов всегда спрашивает).
     * Кулдаун — один на все причины (см. PROMPT_EVERY_MS).
     */
    static void offer(Activity a, String reason, boolean force) {
        if (a == null || a.isFinishing()) return;
        if (a.isDestroyed()) return;
        // The checks above run on the caller's thread; everything below, including the showing
        // flag, is touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> offer(a, reason, force));
            return;
        }
        // Only one report dialog at a time; the flag is reset by the dismiss listener.
        if (showing) return;
        if (!force && recentlyPrompted(a)) return;
        showing = true;
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setMessage(R.string.bug_report_message)
                .setPositiveButton(R.string.bug_report_send, (d, w) -> {
                    // Both buttons start the cooldown. Dismissing with Back or by tapping outside
                    // does not, so the prompt can return on the next resume.
                    markPrompted(a);
                    enqueue(a, reason);
                    // Only a forced (manual) request reports the result with toasts; other
                    // requests send silently.
                    if (force) flushAndTell(a);
                    else flushSoon();
                })
                .setNegativeButton(R.string.bug_report_later, (d, w) -> markPrompted(a))
                .setOnDismissListener(d -> showing = false)
                .show();
        Ui.dialogButtons(dlg, false);
        // A dialog still open when its screen is destroyed (rotation, finish) is dismissed with
        // it, so the dismiss listener still clears the flag.
        if (a instanceof LifecycleOwner) {
            ((LifecycleOwner) a).getLifecycle().addObserver((LifecycleEventObserver) (o, e) -> {
                if (e == Lifecycle.Event.ON_DESTROY) dlg.dismiss();
            });
        }
        // Диалог — в стилистике приложения (простой режим / крупный текст).
        try {
            TextView msg = dlg.findViewById(android.R.id.message);
            if (msg != null && UiPrefs.isSimple(a)) {
                msg.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        UiPrefs.isLargeText(a) ? 20f : 18f);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Текст тоста об ошибке отправки: нет сети / таймаут / общий.
     * Для повторной попытки — свои варианты.
     */
    static int toastForFail(boolean failed, boolean online, Throwable e) {
        // "Offline" takes priority over "timeout" when both could apply.
        boolean off = !online
                || e instanceof UnknownHostException
                || e instanceof ConnectException;
        boolean slow = e instanceof SocketTimeoutException;
        if (failed) {
            if (off) return R.string.pending_retry_failed_offline;
            if (slow) return R.string.pending_retry_failed_timeout;
            return R.string.pending_retry_failed;
        } else {
            if (off) return R.string.pending_failed_offline;
            if (slow) return R.string.pending_failed_timeout;
            return R.string.pending_failed_toast;
        }
    }

    /** Отправить очередь в фоне (если есть сеть). Дёшево звать сколько угодно раз. */
    static void flushSoon() {
        if (app == null) return;
        // The flushing flag is checked and set on the main thread, so repeated calls start at most
        // one flushSoon sender thread.
        main.post(() -> {
            if (flushing) return;
            Context ctx = app;
            flushing = true;
            Thread t = new Thread(() -> {
                try { flushNow(ctx); } finally { flushing = false; }
            }, "bug-report-send");
            // A daemon thread does not keep the process alive; unsent reports stay queued in
            // preferences.
            t.setDaemon(true);
            t.start();
        });
    }

    // ───────────────────────── внутреннее ────────────────────────────────

    private static boolean recentlyPrompted(Context ctx) {
        long last = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_PROMPT, 0L);
        // 0 means never prompted. Example: last prompt 5 min ago gives 300000 < 720000, so the
        // offer is suppressed. A clock moved backwards gives a negative difference, which also
        // counts as recent.
        return last > 0L && System.currentTimeMillis() - last < PROMPT_EVERY_MS;
    }

    private static void markPrompted(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PROMPT, System.currentTimeMillis()).apply();
    }

    /** Явное «Отправить» (ручной вызов): тост «отправляю… / спасибо». */
    private static void flushAndTell(Activity a) {
        if (a == null) return;
        Context ctx = a.getApplicationContext();
        toastApp(ctx, a.getString(R.string.bug_report_sending), Toast.LENGTH_SHORT);
        Thread t = new Thread(() -> {
            boolean sent = false;
            try { sent = flushNow(ctx); } catch (Exception ignored) {}
            final boolean ok = sent;
            // false means something of this account is still queued, so the toast says it was
            // saved rather than sent.
            main.post(() -> toastApp(ctx,
                    ctx.getString(ok ? R.string.bug_report_sent : R.string.bug_report_saved),
                    Toast.LENGTH_LONG));
        }, "bug-report-send");
        t.setDaemon(true);
        t.start();
    }

    /** Тост с любого потока через ApplicationContext (тема не нужна). */
    private static void toastApp(Context ctx, String text, int len) {
        if (ctx == null || text == null) return;
        Context app = ctx.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, len).show();
        } else {
            main.post(() -> Toast.makeText(app, text, len).show());
        }
    }

    /** Положить отчёт в очередь (не больше 5 штук). */
    private static synchronized void enqueue(Context ctx, String reason) {
        try {
            Context app = ctx.getApplicationContext();
            // Краш → в лог действий, чтобы вошёл в отчёт.
            if ("crash".equals(reason)) {
                String crash = CrashReporter.pending(app);
                if (crash != null && !crash.isEmpty()) ActionLog.crash(crash);
            }
            JSONObject rec = new JSONObject();
            rec.put("reason", reason == null ? "unknown" : reason);
            rec.put("app_version", ActionLog.versionLabel(app));
            rec.put("device", ActionLog.deviceLabel());
            rec.put("log", ActionLog.snapshot());
            // Чей это отчёт — на случай выхода из аккаунта до фактической отправки.
            rec.put("userId", new SessionPrefs(app).getUserId());

            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray q = new JSONArray(sp.getString(KEY_QUEUE, "[]"));
            q.put(rec);
            JSONArray capped = new JSONArray();
            // Keeps the newest five. Example: 7 entries after the append copies indices 2..6.
            for (int i = Math.max(0, q.length() - 5); i < q.length(); i++) capped.put(q.get(i));
            sp.edit().putString(KEY_QUEUE, capped.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Попытаться отправить всю очередь. Возвращает true, если своих отчётов
     * в очереди не осталось (всё ушло или нечего было слать), иначе false.
     */
    private static boolean flushNow(Context ctx) {
        synchronized (flushLock) {
            try {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String raw = sp.getString(KEY_QUEUE, null);
                // "[]" has length 2, so an empty queue counts as fully sent.
                if (raw == null || raw.length() < 3) return true;
                String token = new SessionPrefs(ctx).getToken();
                int uid = new SessionPrefs(ctx).getUserId();
                // Without a session nothing is sent and the queue is left untouched.
                if (token == null || token.isEmpty() || uid <= 0) return false;

                JSONArray q = new JSONArray(raw);
                JSONArray remaining = new JSONArray();
                boolean progressed = false;
                for (int i = 0; i < q.length(); i++) {
                    JSONObject rec = q.optJSONObject(i);
                    // Non-object entries are dropped; setting progressed makes the rewrite below
                    // persist the removal.
                    if (rec == null) { progressed = true; continue; }
                    // Чужой отчёт (после выхода/входа) — не шлём; остаётся в очереди.
                    int owner = rec.optInt("userId", 0);
                    // Reports without an owner (userId 0) are sent under the current account.
                    if (owner != 0 && owner != uid) {
                        remaining.put(rec);
                        continue;
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("reason", rec.optString("reason", "unknown"));
                        body.put("app_version", rec.optString("app_version", ActionLog.versionLabel(ctx)));
                        body.put("device", rec.optString("device", ActionLog.deviceLabel()));
                        body.put("log", rec.opt("log") == null ? new JSONArray() : rec.get("log"));
                        new ApiClient().postJson(token, "/bug-reports", body);
                        progressed = true;
                        // Успешно ушёл — если это краш, отметку о нём убираем.
                        if ("crash".equals(rec.optString("reason", ""))) {
                            String crashText = CrashReporter.pending(ctx);
                            if (crashText != null) {
                                ctx.getSharedPreferences(CrashReporter.PREFS, Context.MODE_PRIVATE)
                                        .edit().remove(CrashReporter.KEY).apply();
                            }
                        }
                    } catch (Exception e) {
                        // Не ушёл — оставляем на следующий раз.
                        remaining.put(rec);
                    }
                }
                // The queue is rewritten only if something was sent or dropped. Reports enqueued
                // while this run was sending are not in its snapshot, so they are kept after it.
                if (progressed || remaining.length() != q.length()) {
                    synchronized (BugReports.class) {
                        JSONArray now = new JSONArray(sp.getString(KEY_QUEUE, "[]"));
                        for (int i = 0; i < now.length(); i++) {
                            if (!raw.contains(now.get(i).toString())) remaining.put(now.get(i));
                        }
                        sp.edit().putString(KEY_QUEUE, remaining.toString()).apply();
                    }
                }
                // Пуста, если остались только чужие отчёты.
                for (int i = 0; i < remaining.length(); i++) {
                    JSONObject r = remaining.optJSONObject(i);
                    if (r != null && (r.optInt("userId", 0) == 0 || r.optInt("userId", 0) == uid)) return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
