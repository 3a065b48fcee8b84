/*
 * Builds the request path and the banner text for birthdays that fall today or tomorrow. path()
 * sends the device's current UTC offset in minutes, and bannerText() sorts users from a JSON array
 * into a today group and a tomorrow group. Each user's month-day is compared against the local
 * calendar; when no date can be parsed, a "when" field from the response decides the group
 * instead. Each group is joined into one banner line, and the today line comes first.
 */
package ru.cyrero.chat7ya;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Клиентская логика дней рождения. */
final class Birthdays {

    private Birthdays() {}

    static String path() {
        // getOffset is taken at the current instant, so daylight saving is included; milliseconds
        // divided by 60000 give minutes, e.g. UTC+3 gives 10800000/60000 = 180, and zones west of
        // UTC give negative values.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return "/birthdays/today?tz_offset_min=" + offset;
    }

    /** Текст баннера по списку пользователей с полем birthday. */
    static String bannerText(JSONArray list) {
        // A null or empty list returns the empty string, which callers can treat as no banner.
        if (list == null || list.length() == 0) return "";
        Calendar now = Calendar.getInstance();
        String todayMd = mmdd(now);
        // The clone keeps now unchanged; Calendar.add rolls over months and years, so Dec 31 gives
        // a tomorrow of "01-01".
        Calendar tmw = (Calendar) now.clone();
        tmw.add(Calendar.DATE, 1);
        String tomorrowMd = mmdd(tmw);
        List<String> today = new ArrayList<>();
        List<String> tomorrow = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.optJSONObject(i);
            if (u == null) continue;
            String name = u.optString("username", "");
            if (name.isEmpty()) continue;
            // An explicit JSON null is turned into a Java null before parsing, so that user goes
            // to the "when" fallback.
            String bd = u.isNull("birthday") ? null : u.optString("birthday", null);
            String md = bdMmdd(bd);
            String when;
            // With a parsed date, the local calendar decides the group, and a birthday on neither
            // day gives null so the user is skipped; otherwise the server's "when" is used,
            // defaulting to "today" when absent.
            if (md != null) {
                when = md.equals(todayMd) ? "today" : md.equals(tomorrowMd) ? "tomorrow" : null;
            } else {
                when = u.optString("when", "today");
            }
            if ("today".equals(when)) today.add(name);
            else if ("tomorrow".equals(when)) tomorrow.add(name);
        }
        StringBuilder b = new StringBuilder();
        if (!today.isEmpty()) {
            b.append("🎂 Сегодня день рождения у ").append(join(today));
        }
        if (!tomorrow.isEmpty()) {
            if (b.length() > 0) b.append('\n');
            b.append("🎉 Завтра день рождения у ").append(join(tomorrow));
        }
        return b.toString();
    }

    private static String join(List<String> names) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(names.get(i));
        }
        return b.toString();
    }

    private static String mmdd(Calendar c) {
        // Locale.US keeps ASCII digits on any device locale; MONTH is zero-based, hence +1, e.g.
        // March 5 gives "03-05".
        return String.format(Locale.US, "%02d-%02d",
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** MM-DD из birthday ("YYYY-MM-DD", "MM-DD" или iso). */
    static String bdMmdd(String val) {
        // "1990-03-05" passes the dash checks at indexes 4 and 7 and yields "03-05"; an ISO
        // timestamp like "1990-03-05T10:00:00Z" takes the same branch since only the first ten
        // chars are read; "03-05" is returned as is; anything else gives null.
        if (val == null) return null;
        String s = val.trim();
        if (s.length() >= 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
            return s.substring(5, 7) + "-" + s.substring(8, 10);
        }
        if (s.length() == 5 && s.charAt(2) == '-') return s;
        return null;
    }
}
