/*
 * Checks that ChatActivity.parseServerTime reads Z times, offset times, zone-less times as UTC,
 * and fractional seconds. It must return null for unparseable text and for null.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Время сервера — на нём стоят напоминания (Reminders, ReminderAlarms). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityStaticsTest {
    @Test public void serverTimeAcceptsZoneOffsetFractionAndNaiveUtc() {
        long z = ChatActivity.parseServerTime("2024-03-01T10:00:00Z").getTime();
        assertEquals(z, ChatActivity.parseServerTime("2024-03-01T13:00:00+03:00").getTime());
        assertEquals(z, ChatActivity.parseServerTime("2024-03-01T10:00:00").getTime());
        // The fraction .123456 adds 123 ms, so digits below a millisecond are dropped.
        assertEquals(z + 123, ChatActivity.parseServerTime("2024-03-01T10:00:00.123456Z").getTime());
        assertNull(ChatActivity.parseServerTime("вчера"));
        assertNull(ChatActivity.parseServerTime(null));
    }
}
