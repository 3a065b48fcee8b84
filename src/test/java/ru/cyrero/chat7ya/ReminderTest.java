/*
 * Tests the reminder path from arming to notification against the test server held in AppTest's
 * `server`. An alarm armed with ReminderAlarms is fired at once through Robolectric's AlarmManager
 * shadow, with no waiting for its time. A notification is expected only for a reminder the server
 * still holds for the signed-in user. A boot broadcast is expected to re-arm alarms that the app
 * keeps stored after the system alarms are gone.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {

    /**
     * Looked up on each call, so every shadowOf(alarms()) reads the same system service of the
     * current app.
     */
    private AlarmManager alarms() { return app.getSystemService(AlarmManager.class); }

    private List<Notification> shown() {
        // Everything posted so far, read from the NotificationManager shadow rather than from a
        // real status bar.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** A reminder the server keeps, as POST /schedule makes it. */
    private int serverReminder(int owner, String text) throws Exception {
        // The area lookup, id allocation and put run under the store lock, so the server thread
        // never sees a schedule id without its entry.
        synchronized (server.store) {
            Map<Integer, JSONObject> schedule = server.store.area("schedule", LinkedHashMap::new);
            // The id comes from the store's own "schedule" counter, and the entry is keyed by it,
            // so the app can look it up by that id.
            int id = server.store.nextId("schedule");
            schedule.put(id, new JSONObject().put("id", id).put("owner", owner).put("kind", "reminder")
                    .put("content", text));
            return id;
        }
    }

    @Test public void alarmShowsReminderWhoseTapOpensListThenMore() throws Exception {
        int me = login("anna", "anna-pass-1").getUserId();
        int id = serverReminder(me, "Позвонить маме");
        // Armed an hour ahead (3,600,000 ms); the next line fires it directly.
        ReminderAlarms.arm(app, me, id, System.currentTimeMillis() + 3_600_000L, "Позвонить маме");
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        // The notification does not appear within the fire call, so the test polls until exactly
        // one is shown.
        waitFor(() -> shown().size() == 1);
        Notification n = shown().get(0);
        assertEquals("Позвонить маме", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap opens a stack of intents: the chat list at the bottom and MoreActivity on top,
        // so Back from More lands on the list.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(ChatListActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(MoreActivity.class.getName(), stack[1].getComponent().getClassName());
    }

    @Test public void reminderDeletedOnServerIsNotShown() throws Exception {
        int me = login("anna", "anna-pass-1").getUserId();
        // The reminder exists on the server but is owned by boris, not by the signed-in anna.
        int other = serverReminder(server.userId("boris"), "Чужое");
        // Id 40 is never put into the store by this test.
        ReminderAlarms.arm(app, me, 40, System.currentTimeMillis() + 3_600_000L, "Удалённое");
        ReminderAlarms.arm(app, me, other, System.currentTimeMillis() + 3_600_000L, "Чужое");
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            shadowOf(alarms()).fireAlarm(a);
        }
        // Lets the pending work after both firings finish, so the zero count below is not checked
        // too early.
        settle();
        assertEquals(0, shown().size());
    }

    @Test public void afterBootTheAlarmIsArmedAgain() {
        // A saved session for user 7 gives the boot handler a signed-in user without any server
        // login.
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        ReminderAlarms.arm(app, 7, 12, System.currentTimeMillis() + 3_600_000L, "Позвонить маме");
        // the device restarts: the alarms are gone, the table stays
        alarms().cancel(shadowOf(alarms()).getNextScheduledAlarm().operation);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(alarms()).getNextScheduledAlarm();
        // The re-armed alarm carries schedule id 12, the one armed before the reboot.
        assertEquals(12, shadowOf(a.operation).getSavedIntent().getIntExtra(ReminderAlarms.EXTRA_SCHED_ID, 0));
    }
}
