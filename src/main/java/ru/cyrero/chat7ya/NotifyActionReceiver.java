/*
 * Handles the Reply and Read buttons under a message notification. actionIntent builds the
 * broadcast PendingIntent and packs every parameter into extras. onReceive checks those extras,
 * takes the typed reply from RemoteInput and passes the work to a single-thread executor under
 * goAsync. run then calls the server with the stored session token. It either marks the chat read,
 * or sends the reply and marks the chat read, and update rewrites the same notification id with a
 * silent line giving the outcome.
 */
package ru.cyrero.chat7ya;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Обработчик кнопок «Ответить» и «Прочитано» под уведомлением о сообщении.
 */
public class NotifyActionReceiver extends BroadcastReceiver {

    /**
     * Actions set by actionIntent; onReceive drops any broadcast whose action is neither of these.
     */
    public static final String ACTION_REPLY = "ru.cyrero.chat7ya.NOTIFY_REPLY";
    public static final String ACTION_READ  = "ru.cyrero.chat7ya.NOTIFY_READ";

    /**
     * Extra keys shared by actionIntent, which writes them, and onReceive, which reads them back.
     */
    public static final String EXTRA_KIND  = "kind";
    public static final String EXTRA_ID    = "id";
    public static final String EXTRA_NOTIF = "notif_id";
    public static final String EXTRA_UPTO  = "upto";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_OPEN  = "open";

    /** Ключ текста ответа в результатах RemoteInput. */
    public static final String KEY_REPLY   = "reply_text";

    /** Однопоточный пул для сетевых запросов вне главного потока. */
    static volatile Executor executor = Executors.newSingleThreadExecutor();

    /** Подменяемый {@link ApiClient}; если не задан, создаётся новый. */
    static volatile ApiClient api = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, so nothing is scheduled and goAsync is never called.
        if (intent == null) return;
        // The application context is captured because run uses it on the executor thread after
        // onReceive has returned.
        final Context app = context.getApplicationContext();
        final String action = intent.getAction();
        final String kind = intent.getStringExtra(EXTRA_KIND);
        // A missing id reads as 0, which the check below rejects.
        final int id = intent.getIntExtra(EXTRA_ID, 0);
        final int notifId = intent.getIntExtra(EXTRA_NOTIF, 0);
        final int upto = intent.getIntExtra(EXTRA_UPTO, 0);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String open = intent.getStringExtra(EXTRA_OPEN);

        // Only positive ids of kind "user" or "group" go further; anything else ends here with no
        // notification change.
        if (kind == null || id <= 0) return;
        if (!"user".equals(kind) && !"group".equals(kind)) return;

        String text = null;
        if (ACTION_REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence cs = results != null ? results.getCharSequence(KEY_REPLY) : null;
            // No RemoteInput results give an empty string, which the next check discards, so Reply
            // with nothing typed sends nothing.
            text = cs != null ? cs.toString().trim() : "";
            // Пустое не отправляем.
            if (text.isEmpty()) return;
        } else if (!ACTION_READ.equals(action)) {
            // Neither Reply nor Read: return before goAsync, so no pending result is left open.
            return;
        }

        final String replyText = text;
        // После goAsync обязательно вызвать finish().
        final BroadcastReceiver.PendingResult pending = goAsync();
        executor.execute(() -> {
            try {
                run(app, action, kind, id, notifId, upto, title, open, replyText);
            } finally {
                try { pending.finish(); } catch (Exception ignore) { }
            }
        });
    }

    /**
     * Синхронное тело обработки кнопки.
     *
     * @param replyText уже обрезанный текст при {@link #ACTION_REPLY}, иначе {@code null}.
     */
    static void run(Context app, String action, String kind, int id, int notifId, int upto,
                    String title, String open, String replyText) {
        SessionPrefs session = new SessionPrefs(app);
        // Without a session or with an empty token, the notification is rewritten with a sign-in
        // prompt instead of calling the server.
        String token = session.hasSession() ? session.getToken() : null;
        if (token == null || token.isEmpty()) {
            update(app, notifId, title,
                    "Войдите в приложение, чтобы ответить", open);
            return;
        }
        // The static api field lets another ApiClient be set; when it is null each call builds a
        // new client.
        ApiClient client = api != null ? api : new ApiClient();
        boolean group = "group".equals(kind);

        if (ACTION_READ.equals(action)) {
            try {
                // Groups are marked read up to the upto message id from the extras; direct chats
                // are acknowledged with the "seen" status instead.
                if (group) client.markGroupRead(token, id, upto);
                else client.ackMessages(token, id, "seen");
                // Сбросить счётчик непрочитанного в списке чатов.
                ChatStore.clearListUnread(app, session.getUserId(), kind, id);
                // The notification is cancelled only after both the server call and the local
                // unread reset succeed; any exception replaces it with an error line.
                NotificationManagerCompat.from(app).cancel(notifId);
            } catch (Exception e) {
                update(app, notifId, title,
                        "Не удалось отметить прочитанным: " + reason(e), open);
            }
            return;
        }

        // The client message id is "n" plus a random UUID, so each reply press sends under a new
        // id.
        String cmid = "n" + UUID.randomUUID().toString();
        try {
            // Exactly one of receiver and group gets the id: a user chat passes (id, null), a
            // group passes (null, id).
            client.sendMessage(token,
                    group ? null : id, group ? id : null,
                    replyText, null, cmid);
            // Ответ отправлен: отмечаем чат прочитанным.
            try {
                // Here markGroupRead gets 0 as its upto value, not the upto extra used by the Read
                // button.
                if (group) client.markGroupRead(token, id, 0);
                else client.ackMessages(token, id, "seen");
            } catch (Exception ignore) {
                /* отметка прочитанным не важна, ответ уже отправлен */
            }
            // The notification now shows the sent text prefixed with "Вы: ".
            update(app, notifId, title, "Вы: " + replyText, open);
        } catch (Exception e) {
            // The failed text is quoted on a new line after the reason, so it can still be seen
            // and retyped.
            update(app, notifId, title,
                    "Не отправлено: " + reason(e) + "\n«" + replyText + "»", open);
        }
    }

    /**
     * Понятная пользователю причина ошибки. Текст сервера показываем, только если он
     * непустой и короче 120 символов.
     */
    static String reason(Exception e) {
        if (e instanceof ApiClient.ApiException) {
            int code = ((ApiClient.ApiException) e).code;
            if (code == 401) return "нужно войти заново";
            if (code == 403) return "этому человеку писать нельзя";
            if (code == 404) return "чат не найден";
            String m = e.getMessage();
            // Example: code 500 with a 150-character message gives "ошибка сервера 500"; code 500
            // with "busy" gives "busy".
            if (m == null || m.isEmpty() || m.length() >= 120) {
                return "ошибка сервера " + code;
            }
            return m;
        }
        // Прочие ошибки считаем отсутствием связи.
        return "нет связи";
    }

    /** Заменить уведомление строкой с итогом действия, без звука. */
    static void update(Context app, int notifId, String title, String text, String open) {
        // The channel is created before building, so the notification is never posted to a channel
        // that does not exist.
        NotificationHelper.ensureChannel(app);
        PendingIntent pi = NotificationHelper.tapIntent(app, title, open, notifId);
        // A null or empty title falls back to the app name "7я".
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title != null && !title.isEmpty() ? title : "7я")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Posting under the same notifId replaces the original message notification rather
            // than adding a second one.
            NotificationManagerCompat.from(app).notify(notifId, b.build());
        } catch (SecurityException e) {
            // Нет разрешения на уведомления: молча пропускаем.
        }
    }

    /** PendingIntent кнопки: все параметры передаются в extra. */
    static PendingIntent actionIntent(Context ctx, String action, String kind, int id, int notifId,
                                      int upto, String title, String open, boolean mutable) {
        Intent i = new Intent(ctx, NotifyActionReceiver.class)
                .setAction(action)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NOTIF, notifId)
                .putExtra(EXTRA_UPTO, upto)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_OPEN, open);
        // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request code
        // already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S on, mutability must be stated; the reply button needs a mutable
            // intent so RemoteInput can add the typed text.
            flags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        } else if (!mutable) {
            // Below S there is no FLAG_MUTABLE; a mutable intent simply omits FLAG_IMMUTABLE.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Разный requestCode для каждой кнопки: две кнопки не делят один PendingIntent.
        int req = notifId * 2 + (ACTION_REPLY.equals(action) ? 1 : 0);
        return PendingIntent.getBroadcast(ctx, req, i, flags);
    }
}
