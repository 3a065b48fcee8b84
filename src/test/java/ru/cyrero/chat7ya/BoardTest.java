/*
 * Drives BoardActivity against a board seeded in the server's "boards" area. The board has two
 * notes, one by user 2 and one by the logged-in user, who also owns the board. The test adds a
 * note, deletes one, and then deletes the whole board, checking both the screen and the stored
 * notes after each step.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BoardTest extends SideScreensTest {

    private static List<View> crosses(Activity a) {
        // There is one delete cross for each note the user may delete, found by content
        // description.
        return all(root(a), v -> "Удалить записку".contentEquals(String.valueOf(v.getContentDescription())));
    }

    @Test public void notesAddDeleteThenDeleteBoard() throws Exception {
        int uid = login("anna", "anna-pass-1").getUserId();
        Map<Integer, JSONObject> boards;
        synchronized (server.store) {
            boards = server.store.area("boards", LinkedHashMap::new);
            boards.put(3, new JSONObject().put("id", 3).put("title", "Покупки").put("created_by", uid).put("group_id", 1)
                    .put("notes", new JSONArray()
                            .put(new JSONObject().put("id", 1).put("author", "Борис Соколов").put("text", "Хлеб").put("created_by", 2))
                            .put(new JSONObject().put("id", 2).put("author", "Анна Соколова").put("text", "Молоко").put("created_by", uid))));
        }
        // As MoreActivity opens a board.
        BoardActivity a = start(BoardActivity.class, new Intent(app, BoardActivity.class)
                .putExtra("board_id", 3).putExtra("title", "Покупки"));
        waitFor(() -> text(root(a), "Хлеб") != null && text(root(a), "Молоко") != null);

        // The first EditText on the screen is the new-note field.
        EditText note = (EditText) all(root(a), v -> v instanceof EditText).get(0);
        note.setText("Сыр");
        text(root(a), "Добавить").performClick();
        // The owner may delete every note; the first one goes without a confirmation.
        waitFor(() -> crosses(a).size() == 3);
        // The field is cleared once the note is added.
        assertEquals("", note.getText().toString());
        // The first cross belongs to the first note, "Хлеб".
        crosses(a).get(0).performClick();
        waitFor(() -> text(root(a), "Хлеб") == null);
        synchronized (server.store) {
            JSONArray left = boards.get(3).optJSONArray("notes");
            // Two notes remain: the first seeded note is gone, so the added one, stored last, is
            // now at index 1.
            assertEquals(2, left.length());
            assertEquals("Сыр", left.getJSONObject(1).getString("text"));
        }

        text(root(a), "Удалить доску").performClick();
        // Deleting the board, unlike deleting the first note, needs a confirmation.
        confirm();
        waitFor(a::isFinishing);
        synchronized (server.store) { assertFalse(boards.containsKey(3)); }
    }
}
