/*
 * Drives the child's card screen against the AppTest server. Before each test anna signs in and a
 * child masha is created with user 3 allowed; open() starts the card and waits for its name.
 * form() taps a chip, fills one field of the dialog that opens, confirms and returns the dialog's
 * view so its error text can be read. kid() reads the child's server record under the store lock.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class KidCardTest extends SideScreensTest {
    private int kidId;

    @Before public void seed() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        kidId = kid("masha", "Маша", uid);
        // Allows user 3 directly in the store, so the card starts with one allowed contact.
        synchronized (server.store) { server.store.users.get(kidId).put("allowed_ids", new JSONArray().put(3)); }
    }

    /** As KidsActivity opens a card. */
    private KidCardActivity open() {
        KidCardActivity a = start(KidCardActivity.class, new Intent(app, KidCardActivity.class).putExtra("child_id", kidId));
        // The name appears only after the card has loaded from the server.
        waitFor(() -> tagged(root(a), "kid_card_name") != null);
        return a;
    }

    /** Taps the chip, fills the dialog's field and confirms. */
    private View form(KidCardActivity a, String chip, String field, String value) {
        tagged(root(a), chip).performClick();
        // Lets the dialog show before dialog() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        View f = dialog().getWindow().getDecorView();
        ((EditText) tagged(f, field)).setText(value);
        confirm();
        return f;
    }

    private JSONObject kid() { synchronized (server.store) { return server.store.users.get(kidId); } }

    @Test public void allowSearchDisallowAndASecondParent() throws Exception {
        KidCardActivity a = open();
        assertNotNull(tagged(root(a), "kid_allowed_3"));
        assertNull("the creator cannot be removed", tagged(root(a), "kid_parent_1_remove"));

        tagged(root(a), "kid_allow_add").performClick();
        View d = dialog().getWindow().getDecorView();
        ((EditText) tagged(d, "kid_allow_query")).setText("Борис");
        // Runs main-looper tasks due within 400 ms, so a delayed search can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> tagged(d, "kid_found_2") != null);
        tagged(d, "kid_found_2").performClick();
        waitFor(() -> tagged(root(a), "kid_allowed_2") != null);

        tagged(root(a), "kid_allowed_3_remove").performClick();
        waitFor(() -> tagged(root(a), "kid_allowed_3") == null);
        // Adding 2 and removing 3 leaves only 2 allowed on the server.
        assertEquals("[2]", kid().getJSONArray("allowed_ids").toString());

        form(a, "kid_parent_add", "kid_parent_login", "boris");
        waitFor(() -> tagged(root(a), "kid_parent_2_remove") != null);
        // parent_ids lists the creator 1 first, then the added boris.
        assertEquals("[1,2]", kid().getJSONArray("parent_ids").toString());
        // Two parents is the most: no more to add.
        assertNull(tagged(root(a), "kid_parent_add"));
        tagged(root(a), "kid_parent_2_remove").performClick();
        // Removing a parent asks for confirmation first.
        confirm();
        waitFor(() -> tagged(root(a), "kid_parent_2") == null);
        assertEquals("[1]", kid().getJSONArray("parent_ids").toString());
        // Each change also refreshes KidMode's flags from /me.
        assertTrue(KidMode.canHaveChildren(app));
    }

    @Test public void renamePasswordLogoutAndDelete() throws Exception {
        // The child's token from before the password change, to check that the change revokes it.
        String kidToken = server.tokenFor(kidId);
        KidCardActivity a = open();

        // A blank name keeps the dialog open with an error, so the same view is filled again
        // below.
        View f = form(a, "kid_card_rename", "kid_card_first", " ");
        assertEquals("Напишите имя ребёнка", ((TextView) tagged(f, "kid_card_error")).getText().toString());
        ((EditText) tagged(f, "kid_card_first")).setText("Мария");
        confirm();
        waitFor(() -> "Мария".contentEquals(((TextView) tagged(root(a), "kid_card_name")).getText()));

        form(a, "kid_card_password", "kid_card_new_password", "newpass1");
        waitFor(() -> "Пароль изменён".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertEquals("newpass1", server.store.passwords.get(kidId));
            // The password change revokes the child's earlier token.
            assertFalse(server.store.tokens.containsKey(kidToken));
        }
        // A fresh token, so the logout can be checked on its own.
        kidToken = server.tokenFor(kidId);
        tagged(root(a), "kid_card_logout").performClick();
        confirm();
        // A copy is needed because the lambda can only capture an effectively final value.
        String t = kidToken;
        waitFor(() -> { synchronized (server.store) { return !server.store.tokens.containsKey(t); } });

        form(a, "kid_card_delete", "kid_card_own_password", "wrong");
        waitFor(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password only shows a toast and leaves the card open.
        assertFalse(a.isFinishing());
        form(a, "kid_card_delete", "kid_card_own_password", "anna-pass-1");
        waitFor(a::isFinishing);
        // With anna's own password the child is deleted from the server and the card finishes.
        synchronized (server.store) { assertFalse(server.store.users.containsKey(kidId)); }
    }
}
