/*
 * Covers MoreActivity for a signed-in user: album rows, reminder rows tied to alarms, and the
 * children entry with its count of pending requests. Each test seeds the stub server's store under
 * its lock, builds the activity, and waits for tagged rows. It then checks taps, scheduled alarms
 * or the store. The reminder test shows that an alarm is armed when the list loads and cancelled
 * when the reminder is deleted.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MoreTest extends AppTest {
    private int uid;

    @Before public void signIn() throws Exception {
        uid = login("anna", "anna-pass-1").getUserId();
    }


    /**
     * Looks views up by tag under the content root, the tags the screen puts on each row.
     */
    private View tagged(MoreActivity a, String tag) {
        return a.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    @Test public void moreListsTwoAlbumsAndOpensOne() throws Exception {
        synchronized (server.store) {
            Map<Integer, JSONObject> albums = server.store.area("albums", LinkedHashMap::new);
            // Album 7 was made by another user inside group 1, so its row names who can see it;
            // album 8 is the user's own and has no group.
            albums.put(7, new JSONObject().put("id", 7).put("title", "Дача 2024").put("created_by", 2).put("group_id", 1));
            albums.put(8, new JSONObject().put("id", 8).put("title", "Свадьба").put("created_by", uid));
        }
        MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
        waitFor(() -> tagged(a, "more_album_7") != null && tagged(a, "more_album_8") != null);
        assertTrue(ShownText.of(tagged(a, "more_album_7")).contains("Видит группа «Семья»"));

        tagged(a, "more_album_7").performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("album_id", 0));
        assertEquals("Дача 2024", open.getStringExtra("title"));
    }

    @Test public void aReminderListedInMoreIsArmedAndRemovingItCancelsTheAlarm() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One hour ahead, so the reminder is still in the future and gets armed.
        long at = System.currentTimeMillis() + 3_600_000L;
        synchronized (server.store) {
            Map<Integer, JSONObject> sched = server.store.area("schedule", LinkedHashMap::new);
            sched.put(5, new JSONObject().put("id", 5).put("owner", uid).put("kind", "reminder")
                    .put("content", "⏰ Позвонить маме").put("send_at", f.format(new Date(at))));
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
        waitFor(() -> tagged(a, "more_reminder_5") != null);
        assertTrue(ShownText.of(tagged(a, "more_reminder_5")).contains("Позвонить маме"));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(at, shadowOf(am).getNextScheduledAlarm().triggerAtTime);

        tagged(a, "more_reminder_del_5").performClick();
        // Deleting must cancel the alarm and remove the row, and also remove entry 5 from the
        // server's schedule.
        waitFor(() -> shadowOf(am).getScheduledAlarms().isEmpty() && tagged(a, "more_reminder_5") == null);
        synchronized (server.store) {
            assertFalse(server.store.<Map<Integer, JSONObject>>area("schedule", LinkedHashMap::new).containsKey(5));
        }
    }

    @Test public void kidsAreOfferedToWhoMayHaveChildrenWithTheRequestsAsABadge() throws Exception {
        // The pending count is set straight on the user record, and the entry's badge must show
        // that 2.
        synchronized (server.store) { server.store.users.get(uid).put("child_requests_pending", 2); }
        MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
        waitFor(() -> tagged(a, "more_kids") != null);
        assertTrue(ShownText.of(tagged(a, "more_kids")).contains("2"));

        // A second account logs in; the waitFor on KidMode's stored uid ensures the flags now
        // belong to that account before checking that the entry is absent.
        int boris = login("boris", "boris-pass-2").getUserId();
        MoreActivity b = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // KidMode keeps the flags of the user they were fetched for.
        waitFor(() -> app.getSharedPreferences(KidMode.PREFS, 0).getInt("uid", 0) == boris);
        settle();
        assertNull(tagged(b, "more_kids"));
    }

    @Test public void aRequestToWriteToAChildShowsAsTheKidsBadge() throws Exception {
        int kid;
        synchronized (server.store) {
            // The child gets the logged-in user as its only parent, and user 2 then asks through
            // the same backend call the chat uses, so the badge of 1 comes from a real request
            // rather than a preset count.
            kid = server.store.nextId("users");
            server.store.users.put(kid, new JSONObject().put("id", kid).put("username", "masha").put("first_name", "Маша")
                    .put("is_child", true).put("parent_ids", new org.json.JSONArray().put(uid)));
        }
        // Борис просит написать Маше — так, как это делает его чат.
        KidMode.backend().ask(server.tokenFor(2), kid, "masha", "");
        MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
        waitFor(() -> tagged(a, "more_kids") != null && ShownText.of(tagged(a, "more_kids")).contains("1"));
    }
}
