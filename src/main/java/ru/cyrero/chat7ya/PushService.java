package ru.cyrero.chat7ya;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

/**
 * Приём FCM. Новый токен уходит на сервер; пуш о сообщении показывается
 * уведомлением (и передаётся веб-оболочке), пуш о прочтении на другом
 * устройстве или об удалении сообщения снимает уведомление.
 *
 * Данные пуша: {@code type} (нет или «message», «chat_read», «group_read»,
 * «message_deleted»), {@code title}, {@code body}, {@code open} или {@code url},
 * {@code msg_id}; у удаления — {@code group_id}, {@code sender_id}, {@code receiver_id}.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FcmRegistrar.registerWithNativeSession(this, token);
        MainActivity.storePendingFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        if (d == null) return;
        String type = d.get("type");
        String raw = d.get("open") != null ? d.get("open") : d.get("url");
        FcmRegistrar.OpenTarget t = FcmRegistrar.parseOpen(raw);

        // Прочитано на другом устройстве — снять уведомление и счётчик.
        if ("chat_read".equals(type) || "group_read".equals(type)) {
            if (t != null) NotificationHelper.applyRemoteChatRead(this, t.kind, t.id);
            return;
        }
        if ("message_deleted".equals(type)) {
            // The ids arrive as strings; optInt reads them as numbers.
            NotificationHelper.cancelForDeletedMessage(this, new JSONObject(d));
            return;
        }

        // Show under the same open string that read and delete cancel by (notifIdForOpen);
        // targets without a chat URL (kids:…) keep the raw value.
        String chatUrl = t != null ? NotificationHelper.openUrlForChat(t.kind, t.id) : null;
        String open = chatUrl != null ? chatUrl : raw;
        String title = d.get("title");
        String body = d.get("body");
        // Открытый на экране чат уведомления не получает.
        if (t == null || !OpenChat.isShown(t.kind, t.id)) {
            int msgId = 0;
            try { msgId = Integer.parseInt(d.get("msg_id")); } catch (Exception ignored) {}
            NotificationHelper.showMessageNotification(this, title, body, open, msgId);
        }
        MainActivity.onIncomingPush(title, body, open);
    }
}
