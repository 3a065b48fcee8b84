/*
 * Schedules reminder notifications with AlarmManager and mirrors each armed reminder in one JSON
 * object under a single preferences key, mapping id to {at, text, owner}. arm, cancel and forget
 * change single entries; syncFromServer reconciles one account's entries against the server queue;
 * rearmAll sets alarms again from the table; clearAll drops everything. Every public method is
 * synchronized on the class and does load, edit, then save, so concurrent callers do not overwrite
 * each other's edits. The alarms fire ReminderReceiver with the id, owner and text as extras.
 */
package ru.cyrero.chat7ya;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Напоминания через будильник ОС (AlarmManager), чтобы они срабатывали,
 * даже когда приложение убито. Взведённые напоминания хранятся как JSON
 * в отдельных SharedPreferences: id → {at, text, owner}.
 */
final class ReminderAlarms {

    static final String ACTION_FIRE = "ru.cyrero.chat7ya.REMINDER_FIRE";
    static final String EXTRA_SCHED_ID = "sched_id";
    static final String EXTRA_OWNER = "owner";
    static final String EXTRA_TEXT = "text";

    private static final String PREFS = "7ya_reminders";
    private static final String KEY = "armed";

    private ReminderAlarms() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unreadable stored JSON yields an empty table, so the next save replaces the old contents.
     */
    private static JSONObject load(Context c) {
        try {
            return new JSONObject(prefs(c).getString(KEY, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void save(Context c, JSONObject o) {
        prefs(c).edit().putString(KEY, o.toString()).apply();
    }

    /** Взвести/перепоставить напоминание (после сохранения или переноса). */
    static synchronized void arm(Context c, int ownerUserId, int schedId, long atMillis, String text) {
        // A non-positive id or time is ignored. The record is saved before the alarm is set.
        if (schedId <= 0 || atMillis <= 0) return;
        JSONObject j = load(c);
        try {
            JSONObject e = new JSONObject();
            e.put("at", atMillis);
            e.put("text", text == null ? "" : text);
            e.put("owner", ownerUserId);
            j.put(String.valueOf(schedId), e);
        } catch (Exception ignore) {}
        save(c, j);
        setAlarm(c, ownerUserId, schedId, atMillis, text);
    }

    /** Снять (напоминание отменили/перенесли) — AlarmManager + запись. */
    static synchronized void cancel(Context c, int schedId) {
        JSONObject j = load(c);
        j.remove(String.valueOf(schedId));
        save(c, j);
        cancelAlarm(c, schedId);
    }

    /** Убрать запись без отмены самого будильника — он всё равно уже отработал. */
    static synchronized void forget(Context c, int schedId) {
        JSONObject j = load(c);
        j.remove(String.valueOf(schedId));
        save(c, j);
    }

    /** Сверка с очередью, полученной с сервера. */
    static synchronized void syncFromServer(Context c, int ownerUserId, JSONArray server) {
        if (server == null || ownerUserId <= 0) return;
        JSONObject j = load(c);
        Set<String> alive = new HashSet<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < server.length(); i++) {
            JSONObject n = server.optJSONObject(i);
            // Only "reminder" items whose sent_at is null or empty count. Items without a positive
            // id or a parseable send_at are skipped.
            if (n == null || !"reminder".equals(n.optString("kind", ""))) continue;
            // берём только ещё не отправленные (sent_at пуст)
            if (!(n.isNull("sent_at") || n.optString("sent_at", "").isEmpty())) continue;
            int sid = n.optInt("id", 0);
            Date at = ChatActivity.parseServerTime(n.optString("send_at", null));
            if (sid <= 0 || at == null) continue;
            String text = n.isNull("content") ? "" : n.optString("content", "");
            String key = String.valueOf(sid);
            // The key is marked alive before the staleness check, so an entry more than a minute
            // overdue is neither re-armed nor removed as an orphan. Example: at 12:00:00, a
            // send_at of 11:59:30 is armed and fires about a second later, while 11:58:00 is left
            // as it is.
            alive.add(key);
            // просроченное больше чем на минуту не взводим заново; чуть просроченное
            // AlarmManager поставит «сразу» (см. setAlarm).
            if (at.getTime() >= now - 60_000) {
                try {
                    JSONObject e = new JSONObject();
                    e.put("at", at.getTime());
                    e.put("text", text);
                    e.put("owner", ownerUserId);
                    j.put(key, e);
                } catch (Exception ignore) {}
                setAlarm(c, ownerUserId, sid, at.getTime(), text);
            }
        }
        // убрать сирот этого же пользователя, которых сервер больше не числит активными,
        // и битые записи
        Iterator<String> it = j.keys();
        // Keys are collected first and removed after the loop, so the object is not changed while
        // its key iterator is being walked. Other accounts' entries are kept; non-object entries
        // are dropped whatever their owner.
        Set<String> orphan = new HashSet<>();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject e = j.optJSONObject(k);
            if (e == null) { orphan.add(k); continue; }
            if (e.optInt("owner", 0) != ownerUserId || alive.contains(k)) continue;
            orphan.add(k);
        }
        for (String k : orphan) {
            j.remove(k);
            // A non-numeric key makes parseInt throw. The key is still removed; only the alarm
            // cancel is skipped.
            try { cancelAlarm(c, Integer.parseInt(k)); } catch (Exception ignore) {}
        }
        save(c, j);
    }

    /** После перезагрузки/обновления — перевзвести напоминания текущего пользователя. */
    static synchronized void rearmAll(Context c) {
        // With no signed-in account the id is 0 and every entry is skipped. The table is not
        // rewritten here; stored times already in the past fire about a second later through
        // setAlarm.
        int me = new SessionPrefs(c).getUserId();
        JSONObject j = load(c);
        Iterator<String> it = j.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject e = j.optJSONObject(k);
            if (e == null) continue;
            // только записи вошедшего пользователя
            if (e.optInt("owner", 0) != me || me <= 0) continue;
            try {
                setAlarm(c, me, Integer.parseInt(k),
                        e.optLong("at", 0), e.optString("text", ""));
            } catch (Exception ignore) {}
        }
    }

    /** Снять все будильники и очистить таблицу, не глядя на владельца. */
    static synchronized void clearAll(Context c) {
        JSONObject j = load(c);
        Iterator<String> it = j.keys();
        while (it.hasNext()) {
            // Cancels by id regardless of owner, then replaces the whole table with an empty one.
            try { cancelAlarm(c, Integer.parseInt(it.next())); } catch (Exception ignore) {}
        }
        save(c, new JSONObject());
    }

    private static PendingIntent pending(Context c, int schedId, int owner, String text, boolean creating) {
        Intent i = new Intent(c, ReminderReceiver.class);
        i.setAction(ACTION_FIRE);
        i.putExtra(EXTRA_SCHED_ID, schedId);
        i.putExtra(EXTRA_OWNER, owner);
        i.putExtra(EXTRA_TEXT, text == null ? "" : text);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent. FLAG_NO_CREATE
        // makes getBroadcast return null when no match exists, and cancelAlarm relies on that.
        // Matching ignores extras, so cancelling with owner 0 and null text still finds the armed
        // intent.
        int flags = (creating ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        // requestCode: 50000 + младшие 20 бит schedId
        int rc = 50_000 + (schedId & 0xFFFFF);
        // The request code is what keeps reminders' intents apart: id 5 maps to 50005.
        return PendingIntent.getBroadcast(c, rc, i, flags);
    }

    private static void setAlarm(Context c, int owner, int schedId, long atMillis, String text) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Past times are moved to one second from now, so a slightly overdue reminder still fires
        // instead of being lost.
        long at = Math.max(atMillis, System.currentTimeMillis() + 1000);
        PendingIntent pi = pending(c, schedId, owner, text, true);
        try {
            // Below Android 12, exact alarms need no grant. From 12 on, canScheduleExactAlarms
            // decides, and a SecurityException also falls back to an inexact alarm.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            // нет разрешения на точный будильник — ставим неточный
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static void cancelAlarm(Context c, int schedId) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(c, schedId, 0, null, false);
        // A null intent means no alarm is armed for this id, so there is nothing to cancel.
        if (am != null && pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }
}
