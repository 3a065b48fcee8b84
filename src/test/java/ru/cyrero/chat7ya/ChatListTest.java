package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.ChatServer;

/** The Chats tab against the stand-in server: Анна (1) with Борис (2), Вера (3) and «Семья» (group 1). */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private ChatServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = ChatServer.start(0);
        ApiClient.apiBase = server.base();
        WsHub.baseOverride = server.wsBase();
        new SessionPrefs(app).saveSession(server.tokenFor(1), 1, "anna");
        send(2, "Пирог готов");
        send(2, "Приходите к шести");
        send(3, "Я в поезде");
    }

    @After
    public void tearDown() {
        WsHub.resetForTests();
        server.stop();
    }

    /** A personal message to Анна from another user, through the server. */
    private void send(int from, String text) throws Exception {
        new ApiClient().sendMessage(server.tokenFor(from), 1, null, text);
    }

    private ChatListActivity start() {
        ActivityController<ChatListActivity> c = Robolectric.buildActivity(ChatListActivity.class).setup();
        ListView l = c.get().findViewById(R.id.chat_list);
        waitFor(() -> l.getAdapter().getCount() >= 3);
        return c.get();
    }

    private static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (ok.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static View row(ChatListActivity a, int i) {
        ListView l = a.findViewById(R.id.chat_list);
        return l.getAdapter().getView(i, null, l);
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private JSONObject serverLists(String area) {
        synchronized (server.store) {
            java.util.Map<Integer, JSONObject> m = server.store.area(area, java.util.HashMap::new);
            return m.get(1);
        }
    }

    @Test
    public void listShowsTheServersChatsPinnedFirstWithUnreadCounts() throws Exception {
        new ApiClient().setPinJson(server.tokenFor(1), "group", 1, true);
        ChatListActivity a = start();
        assertEquals("Семья", text(row(a, 0), R.id.row_title));
        assertEquals("📌", text(row(a, 0), R.id.row_pin));
        assertEquals("Вера Орлова", text(row(a, 1), R.id.row_title));
        assertEquals("1", text(row(a, 1), R.id.row_badge));
        assertEquals("Борис Соколов", text(row(a, 2), R.id.row_title));
        assertEquals("Приходите к шести", text(row(a, 2), R.id.row_preview));
        assertEquals("2", text(row(a, 2), R.id.row_badge));
        assertEquals(3, BottomTabs.chatsUnread);
    }

    @Test
    public void pinAndMuteReachTheServerAndSurviveAReload() {
        ChatListActivity a = start();
        ListView l = a.findViewById(R.id.chat_list);
        for (int item = 0; item < 2; item++) {
            int pos = text(row(a, 0), R.id.row_title).startsWith("Борис") ? 0 : 1;
            l.getOnItemLongClickListener().onItemLongClick(l, row(a, pos), pos, pos);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getListView().performItemClick(null, item, item);
        }
        waitFor(() -> serverLists("pins") != null && serverLists("mutes") != null
                && serverLists("pins").optJSONArray("users").optInt(0) == 2
                && serverLists("mutes").optJSONArray("users").optInt(0) == 2);

        // Только сервер помнит: местное стёрто, экран открыт заново.
        for (String f : new String[] {"7ya_pins", "7ya_mutes"}) {
            app.getSharedPreferences(f, Context.MODE_PRIVATE).edit().clear().commit();
        }
        ChatListActivity b = start();
        waitFor(() -> text(row(b, 0), R.id.row_mute).equals("🔕"));
        assertEquals("Борис Соколов", text(row(b, 0), R.id.row_title));
        assertEquals("📌", text(row(b, 0), R.id.row_pin));
    }

    @Test
    public void aMessageFromAnotherUserOverTheSocketUpdatesTheRowAndTheBadge() throws Exception {
        ChatListActivity a = start();
        waitFor(() -> server.online().contains(1));
        send(2, "Уже выезжаю");
        waitFor(() -> text(row(a, 0), R.id.row_preview).equals("Уже выезжаю"));
        assertEquals("Борис Соколов", text(row(a, 0), R.id.row_title));
        assertEquals("3", text(row(a, 0), R.id.row_badge));
        assertEquals(4, BottomTabs.chatsUnread);
    }

    @Test
    public void searchFindsAMessageAndOpensItsChat() {
        ChatListActivity a = start();
        ListView l = a.findViewById(R.id.chat_list);
        ((EditText) a.findViewById(R.id.chat_list_search)).setText("ПИРОГ");
        waitFor(() -> l.getAdapter().getCount() == 1);
        View hit = row(a, 0);
        assertEquals("Борис Соколов", text(hit, R.id.row_title));
        assertEquals("Пирог готов", text(hit, R.id.row_preview));
        l.performItemClick(hit, 0, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("id", 0));
        assertEquals("user", i.getStringExtra("kind"));
        assertTrue(i.getIntExtra("scroll_to_message", 0) > 0);
        assertEquals("ПИРОГ", SearchRecents.load(a).get(0));
    }

    @Test
    public void aGroupLinkKeptAtLoginJoinsThatGroupOnceAndOpensIt() throws Exception {
        synchronized (server.store) { server.store.groups.get(1).put("member_ids", new JSONArray("[2,3]")); }
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/g/FamilyGroupLink0001"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        Intent list = shadowOf(login).getNextStartedActivity();
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class, list).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("group", chat.getStringExtra("kind"));
        assertEquals(1, chat.getIntExtra("id", 0));
        synchronized (server.store) { assertTrue(server.store.groups.get(1).getJSONArray("member_ids").toString().contains("1")); }
        assertNull(app.getSharedPreferences("b1194", Context.MODE_PRIVATE).getString("join", null));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        ChatListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_logout);
        assertFalse(new SessionPrefs(app).hasSession());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
