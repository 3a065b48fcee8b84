package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test public void afterBootTheAlarmIsArmedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        ReminderAlarms.arm(app, 7, 12, System.currentTimeMillis() + 3_600_000L, "Позвонить маме");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // the device restarts: the alarms are gone, the table stays
        am.cancel(shadowOf(am).getNextScheduledAlarm().operation);
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(a);
        assertEquals(12, shadowOf(a.operation).getSavedIntent().getIntExtra(ReminderAlarms.EXTRA_SCHED_ID, 0));
    }

    @Test public void probeFire() {
        Application app = RuntimeEnvironment.getApplication();
        new SessionPrefs(app).saveSession("tok", 7, "anna");
        ReminderReceiver.checkForTests = (t, id) -> 200;
        ReminderReceiver.runner = Runnable::run;
        ReminderAlarms.arm(app, 7, 12, System.currentTimeMillis() + 3_600_000L, "Позвонить маме");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG notifs=" + shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().size());
    }
}
