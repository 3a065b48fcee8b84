/*
 * Shared base for the chat screen tests. Before each test it stores a session for user 1 and keeps
 * user 2's token for sending through the API. open launches ChatActivity with kind, id and a title
 * extra, then waits until its first load is done. After each test, any controller that is still
 * held is paused, stopped and destroyed.
 */
package ru.cyrero.chat7ya;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Чат против стенда сервера: Анна (1) вошла, Борис (2) пишет ей через API. */
public abstract class ChatActivityBaseTest extends AppTest {
    String boris;
    ActivityController<ChatActivity> ctl;

    @Before public void signIn() {
        new SessionPrefs(app).saveSession(server.tokenFor(1), 1, "anna");
        boris = server.tokenFor(2);
    }

    @After public void closeChat() {
        // ctl is null when a test never opened a chat or tore it down itself, so the guard avoids
        // destroying it twice.
        if (ctl != null) ctl.pause().stop().destroy();
    }

    ChatActivity open(String kind, int id) {
        Intent i = new Intent(app, ChatActivity.class).putExtra("kind", kind).putExtra("id", id).putExtra("title", "Чат");
        ctl = Robolectric.buildActivity(ChatActivity.class, i).setup();
        ChatActivity a = ctl.get();
        waitFor(() -> a.loadedOnce);
        return a;
    }

    /** Сообщение на сервере по тексту, или null. */
    JSONObject stored(String content) {
        // The scan runs under the store lock so it does not race server threads that add messages.
        // Matching is by exact content, and the first match in list order is returned.
        synchronized (server.store) {
            for (JSONObject m : server.store.messages) if (content.equals(m.optString("content"))) return m;
        }
        return null;
    }
}
