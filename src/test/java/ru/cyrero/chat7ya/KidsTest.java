/*
 * Exercises the children screen against the stub server. A seed step logs in a parent, creates two
 * children and plants two pending contact requests straight into the server store. Each test then
 * drives KidsActivity through tagged views and checks both what is shown and what the store now
 * holds. The test holds a lock on server.store whenever it reads or writes the store, because that
 * is the same object the server answers from. One test approves a request, blocks another and
 * opens a child card; the other walks the add-child form from a refused empty name to a created
 * account.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KidsTest extends SideScreensTest {
    /**
     * Ids of the two seeded children, both created by kid() with the logged-in parent's uid.
     */
    private int masha, petya;
    /**
     * The list the store keeps under "child_requests", held here so later assertions can read the
     * statuses written back into these same JSONObjects.
     */
    private List<JSONObject> asks;

    @Before public void seed() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        masha = kid("masha", "Маша", uid);
        petya = kid("petya", "Петя", uid);
        synchronized (server.store) {
            asks = server.store.area("child_requests", ArrayList::new);
            // Request 1 asks for the first child from user 3 with a note, and request 2 asks for
            // the second child from user 2 with an empty note; both start "pending" so both rows
            // are listed.
            asks.add(new JSONObject().put("id", 1).put("child_id", masha).put("from_id", 3).put("note", "Я учительница").put("status", "pending"));
            asks.add(new JSONObject().put("id", 2).put("child_id", petya).put("from_id", 2).put("note", "").put("status", "pending"));
        }
    }

    @Test public void childrenAndRequestsApproveBlockOpenCard() throws Exception {
        // As MoreActivity and a "kids:" push open it.
        KidsActivity a = start(KidsActivity.class, new Intent(app, KidsActivity.class));
        // Waiting for both child rows and the second request row makes sure the list has loaded
        // before request 1 is tapped.
        waitFor(() -> tagged(root(a), "kid_row_" + masha) != null && tagged(root(a), "kid_row_" + petya) != null
                && tagged(root(a), "kid_request_2") != null);

        // Approving acts at once, while blocking first passes through a confirmation dialog that
        // confirm() accepts.
        tagged(root(a), "kid_req_ok_1").performClick();
        waitFor(() -> tagged(root(a), "kid_request_1") == null);
        tagged(root(a), "kid_req_block_2").performClick();
        confirm();
        waitFor(() -> tagged(root(a), "kid_request_2") == null);
        // Approval sets "approved" and makes the asker (3) the child's first allowed id; blocking
        // sets "declined" and makes user 2 the first blocked id.
        synchronized (server.store) {
            assertEquals("approved", asks.get(0).getString("status"));
            assertEquals(3, server.store.users.get(masha).getJSONArray("allowed_ids").getInt(0));
            assertEquals("declined", asks.get(1).getString("status"));
            assertEquals(2, server.store.users.get(petya).getJSONArray("blocked_ids").getInt(0));
        }
        // The texts of every TextView in the child's row are joined with "|" so one check can find
        // the refreshed allowed count wherever the row places it.
        waitFor(() -> String.valueOf(all(tagged(root(a), "kid_row_" + masha), v -> v instanceof TextView).stream()
                .map(v -> ((TextView) v).getText()).reduce("", (x, y) -> x + "|" + y)).contains("разрешено: 1"));

        tagged(root(a), "kid_row_" + petya).performClick();
        // Tapping a child row starts KidCardActivity with that child's id as the child_id extra.
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(KidCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(petya, card.getIntExtra("child_id", 0));
    }

    @Test public void createAChildAfterTheFormRefusesAnEmptyName() throws Exception {
        KidsActivity a = start(KidsActivity.class, new Intent(app, KidsActivity.class));
        waitFor(() -> tagged(root(a), "kid_row_" + masha) != null);
        tagged(root(a), "kids_add").performClick();
        // Idling the main looper lets the add dialog show before addDialog's window is read.
        shadowOf(a.getMainLooper()).idle();
        View form = a.addDialog.getWindow().getDecorView();
        ((EditText) tagged(form, "kid_login")).setText("olya_s");
        ((EditText) tagged(form, "kid_password")).setText("secret1");
        tagged(form, "kid_birthday").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2016, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();

        // With no first name the create is refused on the form: the dialog stays open and
        // kid_error shows the message, while login, password and birthday are kept for the retry.
        a.addDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView err = (TextView) tagged(form, "kid_error");
        assertEquals(View.VISIBLE, err.getVisibility());
        assertEquals("Напишите имя ребёнка", err.getText().toString());

        ((EditText) tagged(form, "kid_first")).setText("Оля");
        a.addDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the server has created the account, so server.userId can
        // resolve the new login right after.
        waitFor(() -> !a.addDialog.isShowing());
        int olya = server.userId("olya_s");
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(KidCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(olya, card.getIntExtra("child_id", 0));
        synchronized (server.store) {
            JSONObject u = server.store.users.get(olya);
            assertTrue(u.getBoolean("is_child"));
            assertEquals("2016-05-01", u.getString("birthday"));
            // Siblings are allowed by default: Оля and Маша may write to each other.
            assertTrue(u.getJSONArray("allowed_ids").toString().contains(String.valueOf(masha)));
        }
        // The new child's row must also appear in the list behind the dialog.
        waitFor(() -> tagged(root(a), "kid_row_" + olya) != null);
    }
}
