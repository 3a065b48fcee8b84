/*
 * Feeds FCM data messages into PushService and checks what the NotificationManager holds. Message
 * pushes show notifications; read or delete pushes remove them; a chat open on screen gets none.
 * Tap targets depend on whether a session is saved. Token registration, and the Read and Reply
 * actions, are checked on the stub server. push() builds a RemoteMessage from alternating
 * key/value arguments and delivers it to a freshly set up service.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    private static void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("7ya");
        // Arguments are read in pairs: even positions are keys and the following ones are values.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        Robolectric.setupService(PushService.class).onMessageReceived(b.build());
    }

    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void readElsewhereOrDeletedRemovesTheNotification() {
        // A saved session (user 7) is what gives notifications their chat stack and actions.
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        push("title", "Борис", "body", "Привет", "open", "user:5", "msg_id", "10");
        assertEquals(1, shown().size());
        // chat_read for the same chat's open path removes its notification; message_deleted with
        // group_id 3 removes the group one.
        push("type", "chat_read", "open", "/chat?open=user:5");
        assertEquals(0, shown().size());

        push("title", "Семья", "body", "Ужин", "open", "group:3", "msg_id", "11");
        assertEquals(1, shown().size());
        push("type", "message_deleted", "group_id", "3", "sender_id", "5");
        assertEquals(0, shown().size());
    }

    @Test public void openChatGetsNoNotification() {
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        // OpenChat marks the user chat 5 as on screen; finally clears the mark so it cannot
        // suppress the later push or other tests.
        OpenChat.shown("user", 5);
        try {
            push("title", "Борис", "body", "Привет", "open", "user:5", "msg_id", "10");
            assertEquals(0, shown().size());
        } finally {
            OpenChat.hidden("user", 5);
        }
        push("title", "Борис", "body", "Привет", "open", "user:5", "msg_id", "10");
        assertEquals(1, shown().size());
    }

    @Test public void tapOpensChatOverListOrTheShellWithoutSession() {
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        push("title", "Борис", "body", "Привет", "open", "user:5", "msg_id", "10");
        Notification n = shown().get(0);
        assertEquals(2, n.actions.length);
        // The tap opens a two-intent stack: the chat list underneath and ChatActivity with id 5 on
        // top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(ChatListActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals(5, stack[1].getIntExtra("id", 0));

        // Without a session there are no actions, and a tap opens the MainActivity shell with the
        // full site URL built from "open".
        new SessionPrefs(app).clear();
        push("title", "Борис", "body", "Привет", "open", "group:3", "msg_id", "11");
        n = shown().get(shown().size() - 1);
        assertNull(n.actions);
        Intent shell = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals("https://messenger.example/chat?open=group:3", shell.getStringExtra("openUrl"));
    }

    @Test public void newTokenReachesServerAndLeavesAtLogout() throws Exception {
        int me = login("anna", "anna-pass-1").getUserId();
        // onNewToken must register the token for the logged-in user, and unregisterIfPossible must
        // remove it again.
        Robolectric.setupService(PushService.class).onNewToken("fcm-new-1");
        waitFor(() -> server.fcmTokens(me).contains("fcm-new-1"));
        FcmRegistrar.unregisterIfPossible(app);
        waitFor(() -> server.fcmTokens(me).isEmpty());
    }

    @Test public void messagePushHasTwoActionsAndReplyReachesServer() throws Exception {
        int boris = server.userId("boris");
        int me = login("anna", "anna-pass-1").getUserId();
        // A real message is sent first, so the push's msg_id names a message the server holds.
        ApiClient.MessageDto m = new ApiClient().sendMessage(server.tokenFor(boris), me, null, "Ты дома?");
        push("title", "Борис", "body", "Ты дома?", "open", "user:" + boris, "msg_id", "" + m.id);
        Notification.Action[] actions = shown().get(0).actions;
        assertEquals("Прочитано", actions[0].title.toString());
        Notification.Action reply = actions[1];
        assertEquals("Ответить", reply.title.toString());

        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotifyActionReceiver.KEY_REPLY, "Да, скоро буду");
        // RemoteInput puts the typed text under KEY_REPLY into the fill-in intent, and sending the
        // action's PendingIntent with it delivers the reply.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(app, 0, answer);
        waitFor(() -> lastMessage().optString("content").equals("Да, скоро буду"));
        JSONObject sent = lastMessage();
        assertEquals(me, sent.getInt("sender_id"));
        assertEquals(boris, sent.getInt("receiver_id"));
        // After sending, the notification is updated to show the user's own reply with the "Вы: "
        // prefix.
        waitFor(() -> "Вы: Да, скоро буду".equals(
                shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }

    @Test public void readActionMarksGroupReadOnServer() throws Exception {
        int me = login("anna", "anna-pass-1").getUserId();
        ApiClient.MessageDto m = new ApiClient().sendMessage(
                server.tokenFor(server.userId("boris")), null, 1, "Ужин в семь");
        push("title", "Семья", "body", "Ужин в семь", "open", "group:1", "msg_id", "" + m.id);
        // Action 0 is Read; for a group chat, the server then records a group_read push to the
        // user and the notification goes away.
        shown().get(0).actions[0].actionIntent.send();
        waitFor(() -> shown().isEmpty());
        assertTrue(server.pushed(me).toString().contains("\"group_read\""));
    }

    /**
     * Returns an empty JSONObject while no message is stored, so optString in waitFor yields ""
     * instead of throwing.
     */
    private JSONObject lastMessage() {
        synchronized (server.store) {
            List<JSONObject> all = server.store.messages;
            return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
        }
    }
}
