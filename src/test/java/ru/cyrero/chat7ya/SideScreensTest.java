package ru.cyrero.chat7ya;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowDialog;

/** Finding the side screens' code-built views, and answering their dialogs. */
public abstract class SideScreensTest extends AppTest {

    /** Every view under root that passes. */
    static List<View> all(View root, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        if (p.test(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), p));
        }
        return out;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The first TextView (or Button) whose text is exactly s, or null. */
    static TextView text(View root, String s) {
        List<View> v = all(root, x -> x instanceof TextView && s.equals(((TextView) x).getText().toString()));
        return v.isEmpty() ? null : (TextView) v.get(0);
    }

    static View tagged(View root, String tag) { return root.findViewWithTag(tag); }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** A child account of the given parents in the server's store, as POST /children makes it; its id. */
    int kid(String login, String first, int... parents) throws Exception {
        synchronized (server.store) {
            int id = server.store.nextId("users");
            org.json.JSONArray ps = new org.json.JSONArray();
            for (int p : parents) ps.put(p);
            server.store.users.put(id, new org.json.JSONObject().put("id", id).put("username", login)
                    .put("first_name", first).put("is_child", true).put("creator_id", parents[0])
                    .put("parent_ids", ps).put("allowed_ids", new org.json.JSONArray()));
            server.store.passwords.put(id, login + "-pass");
            return id;
        }
    }

    /** Taps the shown dialog's positive button. */
    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }
}
