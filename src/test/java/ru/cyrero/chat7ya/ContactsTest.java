/*
 * Exercises the contacts screen against the AppTest server after anna signs in, finding rows by
 * their view tags contact_<id> and fav_<id>. The first test shows cached contacts while the server
 * stays silent. The second checks that favourites move rows into their own section and that this
 * survives a new activity. The third checks that a phonebook match adds the address-book name to
 * the server user's row. listed() reads the section container in order, and the Book provider
 * serves a fixed one-row address book under the contacts authority.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends AppTest {
    /**
     * The signed-in user's id, set before each test; the cache is saved under it.
     */
    private int uid;

    /**
     * Runs before each test, so every test starts with a session.
     */
    @Before public void signIn() throws Exception {
        uid = login("anna", "anna-pass-1").getUserId();
    }


    /** The phone's address book: one contact with a mobile number. */
    public static final class Book extends ContentProvider {
        /**
         * Returning true marks the provider as loaded so queries can reach it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and sort and returns the same row for any query; the row is
         * built against the caller's projection, so the values are always name then number and a
         * projection of other than two columns makes MatrixCursor reject the row.
         */
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            c.addRow(new Object[]{"Даша из книги", "8 (912) 345-67-89"});
            return c;
        }
        /**
         * The write methods do nothing, since the app only reads the address book here.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Any row that shows can only come from the cache, because the server accepts the request and
     * never replies.
     */
    @Test public void contactsShowFromTheCacheBeforeTheServerAnswers() throws Exception {
        ApiClient.UserDto cached = new ApiClient.UserDto();
        cached.id = 3;
        cached.username = "vera";
        cached.firstName = "Вера из кэша";
        List<ApiClient.UserDto> people = new ArrayList<>(Collections.singletonList(cached));
        // Writes user 3 under this user's id before the screen opens.
        ContactsCache.save(app, uid, people, null);
        // A server that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port, and getLocalPort reports it.
            ApiClient.apiBase = "http://127.0.0.1:" + silent.getLocalPort();
            ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            // accept blocks until the screen's request connects, so the check runs while that
            // request is open and unanswered.
            try (Socket held = silent.accept()) {
                View row = a.findViewById(android.R.id.content).findViewWithTag("contact_3");
                assertTrue(ShownText.of(row).contains("Вера из кэша"));
            }
        }
    }

    /** The contacts screen top to bottom: section titles, and the rows by the contact's id. */
    private static String listed(ContactsActivity a) {
        // Takes contact_2's parent as the container, so contact 2 must be shown and every row and
        // section title must be a direct child of that one ViewGroup.
        android.view.ViewGroup box = (android.view.ViewGroup)
                a.findViewById(android.R.id.content).findViewWithTag("contact_2").getParent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            // Tagged children print their tag and untagged ones are read as TextView section
            // titles, giving for example "Избранные contact_3 contact_4 Все контакты contact_2";
            // an untagged non-TextView child would throw ClassCastException.
            sb.append(v.getTag() != null ? v.getTag() : ((TextView) v).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test public void favouritesAreListedFirstAndStayAfterARestart() throws Exception {
        // The store is shared with the server thread, so it is seeded under its lock.
        synchronized (server.store) {
            server.store.users.put(4, new JSONObject().put("id", 4).put("username", "dasha").put("first_name", "Дарья"));
            // Adding user 4 to group 1's members is what makes dasha appear as a contact next to 2
            // and 3.
            server.store.groups.get(1).getJSONArray("member_ids").put(4);
        }
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // contact_4 can only come from the server's answer, so the test waits for it.
        waitFor(() -> a.findViewById(android.R.id.content).findViewWithTag("contact_4") != null);
        // With no favourites there are no section titles, only the rows by ascending id.
        assertEquals("contact_2 contact_3 contact_4", listed(a));
        a.findViewById(android.R.id.content).findViewWithTag("fav_4").performClick();
        a.findViewById(android.R.id.content).findViewWithTag("fav_3").performClick();
        // Starring 4 before 3 still lists 3 first, so the favourites section does not follow tap
        // order.
        assertEquals("Избранные contact_3 contact_4 Все контакты contact_2", listed(a));

        a.finish();
        ContactsActivity again = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Lets the new activity's startup work finish before its list is read.
        settle();
        assertEquals("Избранные contact_3 contact_4 Все контакты contact_2", listed(again));
        again.findViewById(android.R.id.content).findViewWithTag("fav_3").performClick();
        // Unstarring 3 puts it back under "Все контакты" after 2, and the favourites title stays
        // because 4 is still starred.
        assertEquals("Избранные contact_4 Все контакты contact_2 contact_3", listed(again));
    }

    @Test public void aPhonebookMatchIsListed() throws Exception {
        ContactsCache.clear(app); // static state of earlier tests
        synchronized (server.store) {
            // The book holds the number as 8 (912) 345-67-89 and the server as 79123456789, so the
            // match must hold across the 8/7 prefix and the punctuation; phone_verified is set on
            // the server user.
            server.store.users.put(4, new JSONObject().put("id", 4).put("username", "dasha")
                    .put("first_name", "Дарья").put("phone", "79123456789").put("phone_verified", true));
        }
        // Registers Book under ContactsContract.AUTHORITY so address-book queries reach it.
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Both the granted permission and the enabled flag are set before a sync is asked for.
        Phonebook.setEnabled(app, true);

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.settings_root).findViewWithTag("settings_phonebook_sync").performClick();
        // A last-sync time above zero shows that a sync has finished.
        waitFor(() -> Phonebook.lastSync(app) > 0);

        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        waitFor(() -> a.findViewById(android.R.id.content).findViewWithTag("contact_4") != null);
        String row = ShownText.of(a.findViewById(android.R.id.content).findViewWithTag("contact_4"));
        // The row must carry both the server's first name and the address-book name.
        assertTrue(row, row.contains("Дарья") && row.contains("Даша из книги"));
    }
}
