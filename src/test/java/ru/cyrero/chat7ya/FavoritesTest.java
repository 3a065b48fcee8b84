/*
 * Checks the favourites screen: a cached snapshot shows at create, before the server answers, and
 * is replaced by the server's favourites, which are written back to the cache. Tapping a group
 * message opens that group's chat scrolled to the message.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FavoritesTest extends SideScreensTest {

    /**
     * Adds a message to the server store and returns its id; an absent receiver or group is stored
     * as JSON null, and callers hold the store lock.
     */
    private int message(int from, Integer to, Integer group, String text) throws Exception {
        int id = server.store.nextId("messages");
        server.store.messages.add(new JSONObject().put("id", id).put("sender_id", from).put("content", text)
                .put("receiver_id", to == null ? JSONObject.NULL : to).put("group_id", group == null ? JSONObject.NULL : group)
                .put("timestamp", "2026-12-15T10:00:00.000Z"));
        return id;
    }

    @Test public void cachedFirstThenFreshAndATapOpensTheChatAtTheMessage() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        int inGroup;
        synchronized (server.store) {
            int personal = message(2, uid, null, "Купи хлеба");
            inGroup = message(3, null, 1, "Фото с дачи");
            Map<Integer, List<Integer>> fav = server.store.area("favorites", HashMap::new);
            // Favourites are stored as the group message, then the personal one.
            fav.put(uid, new java.util.ArrayList<>(Arrays.asList(inGroup, personal)));
        }
        // The cached entry, message 99, is not on the server, so it can only show from the cache.
        ChatStore.writeExtra(app, uid, "favorites",
                "[{\"message_id\":99,\"content\":\"Старое\",\"sender_name\":\"Вера\",\"sender_id\":3,\"receiver_id\":" + uid + "}]");

        // As MoreActivity opens it: the snapshot shows before the server answers.
        ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent(app, FavoritesActivity.class)).create();
        FavoritesActivity a = c.get();
        assertNotNull(text(root(a), "Старое"));
        c.start().resume().visible();
        waitFor(() -> text(root(a), "Купи хлеба") != null && text(root(a), "Фото с дачи") != null);
        // The fresh list replaces the cached one rather than merging with it.
        assertNull(text(root(a), "Старое"));
        assertNotNull(text(root(a), "Вера Орлова · группа «Семья»"));
        // The fresh favourites are written back to the cache.
        assertTrue(ChatStore.readExtra(app, uid, "favorites").contains("Купи хлеба"));

        ((View) text(root(a), "Фото с дачи").getParent()).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("group", chat.getStringExtra("kind"));
        assertEquals(1, chat.getIntExtra("id", 0));
        assertEquals("Семья", chat.getStringExtra("title"));
        assertEquals(inGroup, chat.getIntExtra("scroll_to_message", 0));
    }
}
