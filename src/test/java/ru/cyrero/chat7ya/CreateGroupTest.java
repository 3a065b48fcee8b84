/*
 * Drives group creation end to end: contacts load into the list, the second text field searches
 * the server, taps select rows, and the Создать button creates the group and opens its chat.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class CreateGroupTest extends SideScreensTest {

    @Test public void contactsAndASearchHitMakeTheGroupThatOpens() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        int gleb;
        synchronized (server.store) {
            // Gleb gets the next free user id and is in no group with anna, so only the search can
            // find him.
            gleb = server.store.nextId("users");
            server.store.users.put(gleb, new JSONObject().put("id", gleb).put("username", "gleb")
                    .put("first_name", "Глеб").put("last_name", "Новиков"));
        }
        // As the chat list's menu opens it.
        CreateGroupActivity a = start(CreateGroupActivity.class, new Intent(app, CreateGroupActivity.class));
        // The first EditText is the group name and the second is the search.
        List<View> inputs = all(root(a), v -> v instanceof EditText);
        ListView list = (ListView) all(root(a), v -> v instanceof ListView).get(0);
        waitFor(() -> list.getAdapter().getCount() == 2);   // the contacts: Борис, Вера

        ((EditText) inputs.get(0)).setText("Дача");
        // Глеб is no contact: the server search finds him.
        ((EditText) inputs.get(1)).setText("глеб");
        // Runs main-looper tasks due within 450 ms, so a delayed search can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The item's id argument is gleb's user id.
        list.performItemClick(null, 0, gleb);
        ((EditText) inputs.get(1)).setText("");
        // Clearing the search shows the two contacts plus the already selected Глеб.
        assertEquals(3, list.getAdapter().getCount());
        // Selects Борис, with id 2.
        list.performItemClick(null, 0, 2);
        // The button label counts the selected people.
        Button create = (Button) text(root(a), "Создать (2)");
        create.performClick();

        waitFor(a::isFinishing);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("group", chat.getStringExtra("kind"));
        assertEquals("Дача", chat.getStringExtra("title"));
        synchronized (server.store) {
            JSONObject g = server.store.groups.get(chat.getIntExtra("id", 0));
            assertEquals("Дача", g.getString("name"));
            // Selection order, then the creator.
            assertEquals("[" + gleb + ",2," + uid + "]", g.getJSONArray("member_ids").toString());
        }
    }
}
