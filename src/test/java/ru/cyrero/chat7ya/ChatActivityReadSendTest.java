/*
 * Tests opening a chat, reading its history and sending text through ChatActivity against the test
 * server. Each test opens user 1's chat with user 2 and acts through views, or through the API as
 * user 2. It then polls the activity rows, the server store and the PendingSends queue. Holding
 * the store lock stalls the server so a send can be seen while it is still pending.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;

import org.junit.Test;

/** Открыть, прочитать, отправить текст. */
public class ChatActivityReadSendTest extends ChatActivityBaseTest {

    @Test public void opensWithHistoryInOrder() throws Exception {
        // Three messages from user 2 are sent in order, and the screen must list them oldest
        // first.
        for (String t : new String[] { "раз", "два", "три" }) new ApiClient().sendMessage(boris, 1, null, t);
        ChatActivity a = open("user", 2);
        assertEquals(3, a.rows.size());
        assertEquals("раз", a.rows.get(0).content);
        assertEquals("три", a.rows.get(2).content);
        assertEquals("Борис Соколов", ((TextView) a.findViewById(R.id.chat_header_title)).getText().toString());
    }

    @Test public void sendsTextAndTheRowLosesPending() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        ((TextView) a.findViewById(R.id.chat_input)).setText("привет");
        // Сервер занят, пока тест держит его хранилище: строка видна в ожидании.
        synchronized (server.store) {
            a.findViewById(R.id.chat_send).performClick();
            // Idling the main looper runs the send, which stays pending because the server is
            // blocked on the lock.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(a.rows.get(0).pendingId);
        }
        // Once the lock is released, the send completes and the row's pendingId clears.
        waitFor(() -> a.rows.get(0).pendingId == null);
        assertEquals(2, stored("привет").getInt("receiver_id"));
        assertTrue(new PendingSends(app).list(1, "user", 2).isEmpty());
    }

    @Test public void twoTextsSentBackToBackReachTheServerInOrder() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        TextView input = a.findViewById(R.id.chat_input);
        synchronized (server.store) { // сервер медлит, пока тест держит его хранилище
            for (String t : new String[] { "Хлеб взяла, еду домой", "Ещё взяла молоко и сыр" }) {
                input.setText(t);
                a.findViewById(R.id.chat_send).performClick();
                settle(); // the first is on its way before the second is typed
            }
        }
        waitFor(() -> stored("Ещё взяла молоко и сыр") != null && new PendingSends(app).list(1, "user", 2).isEmpty());
        // Comparing ids assumes the server assigns them in increasing storage order, so a smaller
        // id means the first text was stored first.
        assertTrue(stored("Хлеб взяла, еду домой").getInt("id") < stored("Ещё взяла молоко и сыр").getInt("id"));
    }

    @Test public void socketMessageAppearsAndIsRead() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        waitFor(() -> server.online().contains(1)); // the socket is up on this test's server
        new ApiClient().sendMessage(boris, 1, null, "ты где?");
        waitFor(() -> a.rows.size() == 1);
        // seen equal to 1 on the stored message shows the open screen marked the socket message as
        // read.
        waitFor(() -> stored("ты где?").optInt("seen") == 1);
    }

    @Test public void offlineMessageWaitsThenGoes() throws Exception {
        // online() is not called before the send, so it fails and the message stays in the local
        // queue.
        ChatActivity a = open("user", 2);
        ((TextView) a.findViewById(R.id.chat_input)).setText("без сети");
        a.findViewById(R.id.chat_send).performClick();
        waitFor(() -> a.rows.get(0).failed);
        assertEquals(1, new PendingSends(app).list(1, "user", 2).size());
        assertNull(stored("без сети"));
        online();
        // Once the server is reachable, onNetworkBack triggers the retry that empties the queue.
        PendingSendWorker.onNetworkBack(app);
        waitFor(() -> new PendingSends(app).list(1, "user", 2).isEmpty());
        assertNotNull(stored("без сети"));
        waitFor(() -> a.rows.size() == 1 && a.rows.get(0).pendingId == null);
    }

    @Test public void refusedSendStopsTheRowWithItsNote() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        // User 2 blocks user 1 first, so the server refuses the next send.
        new ApiClient().callJson(boris, "POST", "/blocks", new org.json.JSONObject().put("user_id", 1).put("blocked", true));
        ((TextView) a.findViewById(R.id.chat_input)).setText("можно?");
        a.findViewById(R.id.chat_send).performClick();
        waitFor(() -> a.rows.get(0).pendingStop);
        assertEquals("Пользователь ограничил переписку", a.rows.get(0).pendingNote);
        // The queued entry keeps the HTTP status 403 as its stop reason and is not retried as
        // pending.
        assertEquals(403, new PendingSends(app).list(1, "user", 2).get(0).stop);
    }

    @Test public void draftSurvivesLeaving() throws Exception {
        ChatActivity a = open("user", 2);
        // The server's typing area is watched to tell a typed draft apart from a restored one.
        java.util.Map<String, ?> typing = server.store.area("typing", java.util.HashMap::new);
        ((TextView) a.findViewById(R.id.chat_input)).setText("недописанное");
        waitFor(() -> !typing.isEmpty());
        ctl.pause().stop().destroy();
        // The first screen is torn down here, and ctl is cleared so closeChat does not destroy it
        // again.
        ctl = null;
        typing.clear();
        ChatActivity b = open("user", 2);
        assertEquals("недописанное", ((TextView) b.findViewById(R.id.chat_input)).getText().toString());
        assertTrue(typing.isEmpty()); // a draft put back is not typing
    }

    @Test public void jumpToAnOldMessageLoadsOlderPages() throws Exception {
        // PAGE + 5 messages fill more than one page, so reaching m1 forces older pages to load.
        for (int i = 1; i <= ChatActivity.PAGE + 5; i++) new ApiClient().sendMessage(boris, 1, null, "m" + i);
        int first = stored("m1").getInt("id");
        Intent i = new Intent(app, ChatActivity.class).putExtra("kind", "user").putExtra("id", 2)
                .putExtra("scroll_to_message", first);
        ctl = Robolectric.buildActivity(ChatActivity.class, i).setup();
        ChatActivity a = ctl.get();
        // scrollTo returning to 0 marks the jump as done, and m1 must then be the first row.
        waitFor(() -> a.scrollTo == 0 && a.indexOfId(first) == 0);
        assertEquals(ChatActivity.PAGE + 5, a.rows.size());
    }

    @Test public void peerReadAndTypingShowLive() throws Exception {
        online();
        ChatActivity a = open("user", 2);
        waitFor(() -> server.online().contains(1)); // the socket is up on this test's server
        ((TextView) a.findViewById(R.id.chat_input)).setText("прочти");
        a.findViewById(R.id.chat_send).performClick();
        waitFor(() -> a.rows.size() == 1 && a.rows.get(0).id > 0);
        new ApiClient().postTyping(boris, false, 1, "typing");
        // A typing post from user 2 shows in the header subtitle through the socket.
        waitFor(() -> "печатает…".equals(((TextView) a.findViewById(R.id.chat_header_sub)).getText().toString()));
        new ApiClient().ackMessages(boris, 1, "seen");
        // The seen ack from user 2 updates the sent row's read state live.
        waitFor(() -> a.rows.get(0).seen == 1);
    }
}
