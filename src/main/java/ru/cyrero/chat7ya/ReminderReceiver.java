/*
 * Handles two kinds of broadcast. After boot or an app update it arms the stored reminders again.
 * When a reminder alarm fires, it drops the local record, checks that the owning account is still
 * signed in, asks the server in the background whether the reminder still exists, and then posts a
 * notification. goAsync keeps the broadcast open until the background check ends. Tests can
 * replace both the status check and the executor that runs it.
 */
package ru.cyrero.chat7ya;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.concurrent.Executor;

/**
 * Сработавший будильник напоминания (ReminderAlarms.ACTION_FIRE) и
 * загрузочный ресивер, перевзводящий будильники. Перед показом напоминания
 * сервер спрашивается, не удалено ли оно.
 */
public class ReminderReceiver extends BroadcastReceiver {

    static final int CONNECT_MS = 3000;
    static final int READ_MS = 4000;

    interface Check { int status(String token, int id) throws Exception; }

    /** Подменяемая в тестах проверка статуса. */
    static volatile Check checkForTests = null;
    /**
     * Uses the injected check when one is set. Otherwise it builds a fresh ApiClient with short
     * connect and read timeouts on each call.
     */
    private static Check check() {
        Check injected = checkForTests;
        if (injected != null) return injected;
        ApiClient api = new ApiClient(CONNECT_MS, READ_MS, READ_MS);
        return api::scheduleStatus;
    }

    /** Где выполняется проверка (по умолчанию — отдельный поток). */
    static volatile Executor runner = r -> new Thread(r, "7ya-reminder-check").start();

    /** Без токена или id сверяться не с чем — показываем. */
    static boolean stillWanted(String token, int schedId) {
        // Leans toward showing the reminder. Only an explicit 404 suppresses it; a missing token,
        // a non-positive id, any other status code or an exception all return true.
        if (token == null || token.isEmpty() || schedId <= 0) return true;
        try {
            int code = check().status(token, schedId);
            // 404 — напоминание удалено на сервере: не показываем.
            // Любой другой ответ или ошибка сети — показываем.
            if (code == 404) {
                Log.d("7yaReminder", "reminder " + schedId + " was cancelled — not shown");
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            ReminderAlarms.rearmAll(context);
            return;
        }
        if (!ReminderAlarms.ACTION_FIRE.equals(action)) return;

        int id = intent.getIntExtra(ReminderAlarms.EXTRA_SCHED_ID, 0);
        int owner = intent.getIntExtra(ReminderAlarms.EXTRA_OWNER, 0);
        String text = intent.getStringExtra(ReminderAlarms.EXTRA_TEXT);
        // The record is forgotten before any session check, so a reminder firing for another
        // account is removed from the table and never shown.
        ReminderAlarms.forget(context, id);
        SessionPrefs session = new SessionPrefs(context);
        // A missing owner extra reads as 0 and never matches, because hasSession requires a
        // positive user id.
        if (!session.hasSession() || session.getUserId() != owner) return;
        String token = session.getToken();
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns. The finally block must call
        // finish, or the broadcast stays open until the system times it out.
        final BroadcastReceiver.PendingResult pending = goAsync();
        runner.execute(() -> {
            try {
                if (stillWanted(token, id)) {
                    // пока шла проверка, аккаунт мог смениться — не показывать чужое
                    SessionPrefs again = new SessionPrefs(app);
                    if (again.hasSession() && again.getUserId() == owner) show(app, id, text);
                }
            } finally {
                if (pending != null) pending.finish();
            }
        });
    }

    static void show(Context context, int schedId, String text) {
        NotificationHelper.ensureChannel(context);
        // Null or blank text falls back to the generic title word; otherwise the text is trimmed.
        String body = text == null || text.trim().isEmpty() ? "Напоминание" : text.trim();
        // стек: список чатов, над ним MoreActivity — «назад» ведёт в приложение
        Intent listIntent = new Intent(context, ChatListActivity.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is 60000 plus the low 16 bits of the id, and the notification id is
        // 70000 plus the same bits. For id 70000 those bits are 4464, giving 64464 and 74464, so
        // reminders with different low bits appear side by side.
        PendingIntent pi = TaskStackBuilder.create(context)
                .addNextIntent(listIntent)
                .addNextIntent(new Intent(context, MoreActivity.class))
                .getPendingIntent(60_000 + (schedId & 0xFFFF),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setContentTitle("⏰ Напоминание")
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setAutoCancel(true)
                        .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(context).notify(70_000 + (schedId & 0xFFFF), b.build());
        } catch (SecurityException ignore) {/* уведомления не разрешены — молча пропускаем */}
    }
}
