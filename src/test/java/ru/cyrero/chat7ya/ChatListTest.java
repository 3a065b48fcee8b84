/*
 * Tests the chat list screen against the test server: row order, pins, mutes, unread badges, the
 * kept list when the server is down, socket updates, message search, joining a group from a kept
 * link, and logout. Setup logs in user 1 and has users 2 and 3 send three messages, so the list
 * starts with user 2's chat (2 unread), user 3's chat (1 unread) and group 1. openList starts the
 * screen and waits for at least three rows.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Chats tab against the stand-in server: Анна (1) with Борис (2), Вера (3) and «Семья» (group 1). */
public class ChatListTest extends AppTest {

    @Before
    public void messages() throws Exception {
        login("anna", "anna-pass-1");
        send(2, "Пирог готов");
        send(2, "Приходите к шести");
        send(3, "Я в поезде");
    }

    /** A personal message to Анна from another user, through the server. */
    private void send(int from, String text) throws Exception {
        new ApiClient().sendMessage(server.tokenFor(from), 1, null, text);
    }

    private ChatListActivity openList() {
        ChatListActivity a = start(ChatListActivity.class, null);
        ListView l = a.findViewById(R.id.chat_list);
        waitFor(() -> l.getAdapter().getCount() >= 3);
        return a;
    }

    private static View row(ChatListActivity a, int i) {
        ListView l = a.findViewById(R.id.chat_list);
        // Passing null as convertView builds a fresh view for that position, so it reflects the
        // adapter's current data.
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        // A hidden view reads as "", so an absent pin, badge or mute mark compares equal to the
        // empty string.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /**
     * Returns user 1's entry in the named server store area, read under the store lock, or null
     * when the server holds none.
     */
    private JSONObject serverLists(String area) {
        synchronized (server.store) {
            java.util.Map<Integer, JSONObject> m = server.store.area(area, java.util.HashMap::new);
            return m.get(1);
        }
    }

    @Test
    public void listShowsTheServersChatsPinnedFirstWithUnreadCounts() throws Exception {
        // Pinning group 1 through the API puts it first, even though it has no messages.
        new ApiClient().setPinJson(server.tokenFor(1), "group", 1, true);
        ChatListActivity a = openList();
        assertEquals("Семья", text(row(a, 0), R.id.row_title));
        assertEquals("📌", text(row(a, 0), R.id.row_pin));
        // Among the unpinned chats, user 3's, whose message was sent last, comes before user 2's.
        assertEquals("Вера Орлова", text(row(a, 1), R.id.row_title));
        assertEquals("1", text(row(a, 1), R.id.row_badge));
        assertEquals("Борис Соколов", text(row(a, 2), R.id.row_title));
        assertEquals("Приходите к шести", text(row(a, 2), R.id.row_preview));
        assertEquals("2", text(row(a, 2), R.id.row_badge));
        // The tab total sums the unread counts: 1 + 2 = 3.
        assertEquals(3, BottomTabs.chatsUnread);
    }

    @Test
    public void pinMuteAndMarkReadReachTheServerAndSurviveAReload() {
        ChatListActivity a = openList();
        ListView l = a.findViewById(R.id.chat_list);
        for (int item = 0; item < 3; item++) {
            // User 2's row is found at position 0 or 1 each time, because the earlier menu actions
            // reorder the list.
            int pos = text(row(a, 0), R.id.row_title).startsWith("Борис") ? 0 : 1;
            l.getOnItemLongClickListener().onItemLongClick(l, row(a, pos), pos, pos);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // Menu items 0, 1 and 2 are chosen in turn. The checks below show these cover pinning,
            // muting and marking read.
            d.getListView().performItemClick(null, item, item);
        }
        waitFor(() -> serverLists("pins") != null && serverLists("mutes") != null
                && serverLists("pins").optJSONArray("users").optInt(0) == 2
                && serverLists("mutes").optJSONArray("users").optInt(0) == 2);
        settle();

        // Только сервер помнит: местное стёрто, экран открыт заново.
        for (String f : new String[] {"7ya_pins", "7ya_mutes"}) {
            app.getSharedPreferences(f, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Clearing ChatStore along with the pin and mute prefs leaves the server as the only
        // source for the reloaded list.
        ChatStore.clearAll(app);
        ChatListActivity b = openList();
        waitFor(() -> text(row(b, 0), R.id.row_mute).equals("🔕"));
        assertEquals("Борис Соколов", text(row(b, 0), R.id.row_title));
        assertEquals("📌", text(row(b, 0), R.id.row_pin));
        // No badge remains, so marking read also reached the server.
        assertEquals("", text(row(b, 0), R.id.row_badge));
    }

    @Test
    public void theLastListShowsWhenTheServerIsGone() {
        openList();
        // With the server stopped, the second screen can show only what the first one kept
        // locally.
        server.stop();
        ChatListActivity b = openList();
        // User 3's chat, the most recent, is still first and keeps its unread count.
        assertEquals("Вера Орлова", text(row(b, 0), R.id.row_title));
        assertEquals("1", text(row(b, 0), R.id.row_badge));
    }

    @Test
    public void aMessageFromAnotherUserOverTheSocketUpdatesTheRowAndTheBadge() throws Exception {
        ChatListActivity a = openList();
        waitFor(() -> server.online().contains(1));
        send(2, "Уже выезжаю");
        waitFor(() -> text(row(a, 0), R.id.row_preview).equals("Уже выезжаю"));
        assertEquals("Борис Соколов", text(row(a, 0), R.id.row_title));
        // User 2's unread count rises from 2 to 3 and the total from 3 to 4, and the row moves to
        // the top.
        assertEquals("3", text(row(a, 0), R.id.row_badge));
        assertEquals(4, BottomTabs.chatsUnread);
    }

    @Test
    public void anOwnProfileChangeOverTheSocketRepaintsTheDayStatusChip() throws Exception {
        ChatListActivity a = openList();
        waitFor(() -> server.online().contains(1));
        settle();     // DayStatus.refresh on resume has had its GET /me
        new ApiClient().callJson(server.tokenFor(1), "POST", "/me/profile",
                new JSONObject().put("day_status", "🏠 дома"));
        // The chip shows the posted status with a capital letter and a trailing arrow once the
        // socket pushes the own profile change.
        waitFor(() -> ShownText.of(a.findViewById(R.id.chat_list_toolbar)).contains("🏠 Дома ▾"));
    }

    @Test
    public void searchFindsAMessageAndOpensItsChat() {
        ChatListActivity a = openList();
        ListView l = a.findViewById(R.id.chat_list);
        ((EditText) a.findViewById(R.id.chat_list_search)).setText("ПИРОГ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));     // the search waits for typing to stop
        waitFor(() -> l.getAdapter().getCount() == 1);
        View hit = row(a, 0);
        assertEquals("Борис Соколов", text(hit, R.id.row_title));
        assertEquals("Пирог готов", text(hit, R.id.row_preview));
        l.performItemClick(hit, 0, 0);
        Intent i = nextStarted();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("id", 0));
        assertEquals("user", i.getStringExtra("kind"));
        // scroll_to_message carries the found message's id, so the chat opens at that message.
        assertTrue(i.getIntExtra("scroll_to_message", 0) > 0);
        // The query is saved as typed, at the head of the recent searches.
        assertEquals("ПИРОГ", SearchRecents.load(a).get(0));
    }

    @Test
    public void aGroupLinkKeptAtLoginJoinsThatGroupOnceAndOpensIt() throws Exception {
        // Group 1 is set to members 2 and 3 only, so a successful join must add user 1.
        synchronized (server.store) { server.store.groups.get(1).put("member_ids", new JSONArray("[2,3]")); }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/g/FamilyGroupLink0001"));
        // Login is started with the group link as a view intent and passes it on to the screen it
        // opens next.
        start(LoginActivity.class, link);
        // The list screen is started with the intent that login launched.
        ChatListActivity a = start(ChatListActivity.class, nextStarted());
        // Other screens (a permission ask) may open first: the chat is looked for among them.
        Intent[] chat = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && ChatActivity.class.getName().equals(i.getComponent().getClassName())) chat[0] = i;
            return chat[0] != null;
        });
        assertEquals("group", chat[0].getStringExtra("kind"));
        assertEquals(1, chat[0].getIntExtra("id", 0));
        synchronized (server.store) { assertTrue(server.store.groups.get(1).getJSONArray("member_ids").toString().contains("1")); }
        // The kept join value is gone from prefs, so the link is acted on only once.
        assertNull(app.getSharedPreferences("b1194", Context.MODE_PRIVATE).getString("join", null));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        ChatListActivity a = openList();
        // Logging out from the menu must clear the session, start login and finish the list
        // screen.
        shadowOf(a).clickMenuItem(R.id.action_logout);
        assertFalse(new SessionPrefs(app).hasSession());
        assertEquals(LoginActivity.class.getName(),
                nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
