/*
 * Builds, shows and removes message notifications and the intents behind them. A notification's id
 * comes from notifIdForOpen over its open string. cancelForChat rebuilds that string with
 * openUrlForChat, so a chat's notification can be cleared later by a read or delete event only if
 * it was shown with that same string. With a saved session, a tap opens the native chat list with
 * the target chat stacked on top, and user or group chats with a message id also get Read and
 * Reply actions. Without a session, a tap opens MainActivity with the target in extras.
 */
package ru.cyrero.chat7ya;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;

import org.json.JSONObject;

/**
 * Нативные уведомления про сообщения: канал, показ, снятие и интенты
 * для тапа по уведомлению.
 */
public final class NotificationHelper {

    public static final String CHANNEL_ID = "messages";
    public static final String CHANNEL_NAME = "Сообщения 7я";

    private NotificationHelper() {}

    /** Адрес открытия чата в формате {@code open}. */
    public static String openUrlForChat(String kind, int id) {
        // Only "user" or "group" with a positive id produce a URL; anything else returns null, and
        // the cancel helpers then do nothing. For example, ("group", 12) gives
        // "/chat?open=group:12".
        if (!("user".equals(kind) || "group".equals(kind)) || id <= 0) return null;
        return "/chat?open=" + kind + ":" + id;
    }

    /** Тот же id, что в {@link #showMessageNotification} — чтобы закрыть уведомление позже. */
    public static int notifIdForOpen(String openQueryOrUrl) {
        // Null or empty input shares the fixed id 7.
        if (openQueryOrUrl == null || openQueryOrUrl.isEmpty()) return 7;
        // The 0xFFF mask limits the offset to 0..4095, so ids fall in 1000..5095 and never meet
        // the fallback 7. Different strings can hash to the same id, and then one notification
        // replaces the other.
        return 1000 + (openQueryOrUrl.hashCode() & 0xFFF);
    }

    /**
     * Чат прочитан на другом устройстве: снимает уведомление и обнуляет
     * непрочитанные этого чата в {@code ChatStore}.
     */
    public static void applyRemoteChatRead(Context ctx, String kind, int id) {
        // The cancel comes before the checks because cancelForChat handles null and bad ids
        // itself.
        cancelForChat(ctx, kind, id);
        if (ctx == null || id <= 0 || kind == null) return;
        try {
            SessionPrefs session = new SessionPrefs(ctx.getApplicationContext());
            // Without a session there is no user id to scope the unread store, so only the
            // notification is removed.
            if (!session.hasSession()) return;
            ChatStore.clearListUnread(ctx, session.getUserId(), kind, id);
            // Listeners are told after the unread count is cleared; any failure in either step is
            // swallowed.
            ChatStore.notifyChanged();
        } catch (Exception ignored) {
        }
    }

    /** Снимает уведомление чата, не трогая счётчик непрочитанных. */
    public static void cancelForChat(Context ctx, String kind, int id) {
        if (ctx == null) return;
        String url = openUrlForChat(kind, id);
        if (url == null) return;
        try {
            NotificationManagerCompat.from(ctx.getApplicationContext())
                .cancel(notifIdForOpen(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Сообщение удалено: снимает уведомление соответствующего чата —
     * группового или личного (собеседник определяется относительно
     * текущего пользователя).
     */
    public static void cancelForDeletedMessage(Context ctx, JSONObject msg) {
        if (ctx == null || msg == null) return;
        // group_id null — личка, иначе групповой чат.
        int groupId = msg.isNull("group_id") ? 0 : msg.optInt("group_id", 0);
        if (groupId > 0) {
            cancelForChat(ctx, "group", groupId);
            return;
        }
        int sender = msg.optInt("sender_id", 0);
        int receiver = msg.isNull("receiver_id") ? 0 : msg.optInt("receiver_id", 0);
        int me = 0;
        try {
            me = new SessionPrefs(ctx.getApplicationContext()).getUserId();
        } catch (Exception ignored) {}
        // The peer is the other party. If I (id 5) sent to 9, the peer is 9; if 9 sent to me, the
        // peer is again 9, the sender.
        int peer = (me > 0 && sender == me) ? receiver : sender;
        // When the user id is unknown, or the sender id is missing, the receiver is preferred,
        // then the sender.
        if (peer <= 0) peer = receiver > 0 ? receiver : sender;
        if (peer > 0) cancelForChat(ctx, "user", peer);
    }

    /** Идемпотентно создаёт канал уведомлений. */
    public static void ensureChannel(Context ctx) {
        // Channels exist only from Android O; earlier releases post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left as is, so later changes to the name or importance here do
        // not reach installed copies.
        if (existing != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Новые сообщения в 7я");
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    public static void showMessageNotification(
        Context ctx, String title, String body, String openQueryOrUrl) {
        showMessageNotification(ctx, title, body, openQueryOrUrl, 0);
    }

    /**
     * PendingIntent тапа по уведомлению: при сессии — стек «список чатов → чат»,
     * иначе — MainActivity.
     */
    static PendingIntent tapIntent(Context ctx, String title, String open, int reqCode) {
        // With no session, the shell intent gets no body, unlike the one built in
        // showMessageNotification.
        if (!new SessionPrefs(ctx).hasSession()) { // без сессии — MainActivity
            Intent in = buildShellTapIntent(ctx, title, null, open);
            return PendingIntent.getActivity(ctx, reqCode, in,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return buildNativeTapIntent(ctx, title, open, reqCode);
    }

    /** Стек: список чатов, а поверх него — целевой чат, если он распознан. */
    private static PendingIntent buildNativeTapIntent(
        Context ctx, String title, String open, int reqCode) {
        Intent list = new Intent(ctx, ChatListActivity.class);
        // CLEAR_TOP reuses an existing chat list instead of stacking a second one.
        list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addNextIntent(list);
        // If the open string is not recognised, the stack holds only the chat list.
        FcmRegistrar.OpenTarget target = FcmRegistrar.parseOpen(open);
        if (target != null) {
            stack.addNextIntent(FcmRegistrar.targetIntent(ctx, target, title));
        }
        return stack.getPendingIntent(reqCode,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Интент MainActivity с адресом открытия и текстом пуша в extras. */
    private static Intent buildShellTapIntent(
        Context ctx, String title, String body, String open) {
        Intent in = new Intent(ctx, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (open != null && !open.isEmpty()) {
            // Full http(s) URLs pass through, while paths get the site prefix. "user:3" or
            // "group:3" goes as a query extra, and a bare "open=user:3" becomes the prefix +
            // "/chat?open=user:3".
            if (open.startsWith("http://") || open.startsWith("https://")) {
                in.putExtra(MainActivity.EXTRA_OPEN_URL, open);
            } else if (open.startsWith("/")) {
                in.putExtra(MainActivity.EXTRA_OPEN_URL, "https://messenger.example" + open);
            } else if (open.startsWith("user:") || open.startsWith("group:")) {
                in.putExtra(MainActivity.EXTRA_OPEN_QUERY, open);
            } else if (open.contains("open=")) {
                in.putExtra(MainActivity.EXTRA_OPEN_URL, "https://messenger.example"
                    + (open.startsWith("/") ? open : "/chat?" + open));
            } else {
                // Прочее передаётся как есть.
                in.putExtra(MainActivity.EXTRA_OPEN_URL, open);
            }
        }
        if (title != null && !title.isEmpty()) in.putExtra(MainActivity.EXTRA_PUSH_TITLE, title);
        if (body != null && !body.isEmpty()) in.putExtra(MainActivity.EXTRA_PUSH_BODY, body);
        return in;
    }

    /**
     * При {@code msgId > 0} и активной сессии уведомление личного или
     * группового чата получает кнопки «Прочитано» и «Ответить»; иначе —
     * только тап.
     */
    public static void showMessageNotification(
        Context ctx, String title, String body, String openQueryOrUrl, int msgId) {
        ensureChannel(ctx);
        // The same number is both the notification id and the PendingIntent request code. With
        // FLAG_UPDATE_CURRENT, a newer notification for the chat refreshes the older intent's
        // extras instead of creating a separate intent.
        int code = notifIdForOpen(openQueryOrUrl);

        SessionPrefs session = new SessionPrefs(ctx);
        PendingIntent pi;
        // The session is read again here rather than through tapIntent, so the shell intent can
        // carry the body text.
        if (session.hasSession()) {
            pi = buildNativeTapIntent(ctx, title, openQueryOrUrl, code);
        } else {
            Intent intent = buildShellTapIntent(ctx, title, body, openQueryOrUrl);
            pi = PendingIntent.getActivity(ctx, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Empty texts get defaults, so the notification never shows a blank title or body.
        String safeTitle = (title == null || title.isEmpty()) ? "7я" : title;
        String safeBody = (body == null || body.isEmpty()) ? "Новое сообщение" : body;

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);

        FcmRegistrar.OpenTarget tgt =
            (msgId > 0 && session.hasSession())
            ? FcmRegistrar.parseOpen(openQueryOrUrl)
            : null;
        // Actions need a positive message id, a session and a parsed user or group target with a
        // positive id. Otherwise only the tap works.
        if (tgt != null && ("user".equals(tgt.kind) || "group".equals(tgt.kind)) && tgt.id > 0) {
            PendingIntent readPi = NotifyActionReceiver.actionIntent(ctx,
                NotifyActionReceiver.ACTION_READ, tgt.kind, tgt.id, code, msgId, safeTitle, openQueryOrUrl, false);
            b.addAction(new NotificationCompat.Action.Builder(
                0, "Прочитано", readPi)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build());

            PendingIntent replyPi = NotifyActionReceiver.actionIntent(ctx,
                NotifyActionReceiver.ACTION_REPLY, tgt.kind, tgt.id, code, msgId, safeTitle, openQueryOrUrl, true);
            // The reply text is read back under KEY_REPLY from the RemoteInput results. The label
            // is shown as the input hint.
            b.addAction(new NotificationCompat.Action.Builder(
                0, "Ответить", replyPi)
                .addRemoteInput(new RemoteInput.Builder(NotifyActionReceiver.KEY_REPLY).setLabel("Ответ").build())
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setAllowGeneratedReplies(false)
                .setShowsUserInterface(false)
                .build());
        }

        try {
            // A SecurityException from notify is swallowed, so callers go on without a
            // notification instead of crashing.
            NotificationManagerCompat.from(ctx).notify(code, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
