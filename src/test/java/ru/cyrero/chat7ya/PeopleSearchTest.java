/*
 * Drives PeopleSearchActivity by typing into its only text field, advancing the main looper past
 * the typing pause, and reading the result ListView. The single test covers the empty-result
 * message and a two-hit result that includes a child. It also covers a long press that opens a
 * person dialog, and a tap on the child that starts ChatActivity with ask extras and closes the
 * search.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;

public class PeopleSearchTest extends SideScreensTest {

    /**
     * Takes the first EditText in the view tree, then runs 400 ms of main-looper time so the
     * delayed search fires.
     */
    private static void type(PeopleSearchActivity a, String q) {
        ((EditText) all(root(a), v -> v instanceof EditText).get(0)).setText(q);
        // The search waits for a pause in typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test public void findTwoProfileAndOpenAChildWithAnAsk() throws Exception {
        login("anna", "anna-pass-1");
        // The child's parent is user 2, not the logged-in user, so writing to the child needs an
        // ask.
        int petya = kid("petya", "Петя", 2);
        synchronized (server.store) { server.store.users.get(petya).put("last_name", "Соколов"); }
        // As the chat list's menu opens it.
        PeopleSearchActivity a = start(PeopleSearchActivity.class, new Intent(app, PeopleSearchActivity.class));
        ListView list = (ListView) all(root(a), v -> v instanceof ListView).get(0);

        type(a, "нет-такого");
        waitFor(() -> text(root(a), "Никого не нашли") != null);

        // "Сокол": Борис and Петя; Анна herself is left out.
        type(a, "Сокол");
        // Two hits, with the logged-in user left out; position 1 is the child row, which carries
        // the ask hint.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertNotNull(text(list.getAdapter().getView(1, null, list), "Детский аккаунт · попросить разрешение"));

        // A long press on position 0 (id 2) opens a dialog with that person's full name, and the
        // negative button dismisses it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 2);
        assertNotNull(text(dialog().getWindow().getDecorView(), "Борис Соколов"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A tap on the child row starts a user chat carrying kid_ask and the child's login, and
        // the search screen finishes.
        list.performItemClick(null, 1, petya);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user", chat.getStringExtra("kind"));
        assertEquals(petya, chat.getIntExtra("id", 0));
        assertTrue(chat.getBooleanExtra("kid_ask", false));
        assertEquals("petya", chat.getStringExtra("kid_login"));
        assertTrue(a.isFinishing());
    }
}
