/*
 * Drives LoginActivity's form by view id against the stub server. Each test fills fields, clicks
 * the button, and then checks either success (the activity finishes, ChatListActivity is started
 * and SessionPrefs holds a session) or an error shown on the form. A helper carries a login on
 * into the chat list screen and looks for the phonebook offer dialog, so a child's first start can
 * be compared with an adult's. Registration is covered through the register toggle, an invite code
 * and the consent checkbox.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {
    /**
     * A fresh LoginActivity is launched on each call, so no test reuses another's field contents.
     */
    private LoginActivity form() { return start(LoginActivity.class, new Intent(app, LoginActivity.class)); }

    private static void fill(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static TextView error(LoginActivity a) { return a.findViewById(R.id.login_error); }

    @Test public void loginReachesTheChatListWithTheSessionSaved() {
        LoginActivity a = form();
        fill(a, R.id.login_username, "anna");
        fill(a, R.id.login_password, "anna-pass-1");
        a.findViewById(R.id.login_button).performClick();
        // Finishing is the success signal; nextStarted() then gives the intent the form launched.
        waitFor(a::isFinishing);
        assertEquals(ChatListActivity.class.getName(), nextStarted().getComponent().getClassName());
        SessionPrefs s = new SessionPrefs(app);
        assertTrue(s.hasSession());
        assertEquals("anna", s.getUsername());
    }

    /** Logs in through the form, opens the screen it leads to and tells whether the phonebook is offered there. */
    private boolean firstStartOffersThePhonebook(String user, String password) {
        LoginActivity a = form();
        fill(a, R.id.login_username, user);
        fill(a, R.id.login_password, password);
        a.findViewById(R.id.login_button).performClick();
        waitFor(a::isFinishing);
        // The chat list is started with exactly the intent the login produced, so any extras it
        // carries reach the screen, and settle() lets its startup work run before the latest
        // dialog is read.
        start(ChatListActivity.class, nextStarted());
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // False when no dialog was shown, when it is already closed, or when it shows another
        // title.
        return d != null && d.isShowing() && ShownText.of(d.getWindow().getDecorView()).contains(Phonebook.OFFER_TITLE);
    }

    @Test public void aChildsFirstStartOffersNoPhonebook() throws Exception {
        // A parent (token of user 1) creates the child account on the kids endpoint with a body
        // built by KidMode.createBody, before that child logs in for the first time.
        new ApiClient().kidsPost(server.tokenFor(1), "/children",
                KidMode.createBody("Миша", "Соколов", "misha", "misha-pass-1", "2015-05-01", false));
        assertFalse(firstStartOffersThePhonebook("misha", "misha-pass-1"));
    }

    @Test public void anAdultsFirstStartOffersThePhonebook() {
        assertTrue(firstStartOffersThePhonebook("anna", "anna-pass-1"));
    }

    @Test public void wrongPasswordShowsAnErrorOnTheForm() {
        LoginActivity a = form();
        fill(a, R.id.login_username, "anna");
        fill(a, R.id.login_password, "wrong-password");
        a.findViewById(R.id.login_button).performClick();
        waitFor(() -> error(a).getVisibility() == View.VISIBLE);
        // A refused login keeps the form open and leaves no session saved.
        assertFalse(a.isFinishing());
        assertFalse(new SessionPrefs(app).hasSession());
    }

    @Test public void emptyFieldShowsTheFormsOwnError() {
        LoginActivity a = form();
        fill(a, R.id.login_username, "anna");
        // The password is left empty, and the error is asserted right away with no waitFor, so
        // this check happens on the form itself without waiting on a server reply.
        a.findViewById(R.id.login_button).performClick();
        assertEquals("Введите логин и пароль", error(a).getText().toString());
    }

    @Test public void registrationWithTheInviteLogsTheNewUserIn() {
        LoginActivity a = form();
        // The toggle switches the form to registration, where the invite field and agree checkbox
        // below are used.
        a.findViewById(R.id.login_register_toggle).performClick();
        fill(a, R.id.login_invite, "family-welcome-1");
        fill(a, R.id.login_username, "galina");
        fill(a, R.id.login_password, "galina-secret");
        ((CheckBox) a.findViewById(R.id.login_agree)).setChecked(true);
        a.findViewById(R.id.login_button).performClick();
        waitFor(a::isFinishing);
        assertEquals(ChatListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("galina", new SessionPrefs(app).getUsername());
    }
}
