package ru.cyrero.chat7ya;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Пресеты быстрого отложенного времени: «Через час», «Сегодня вечером»,
 * «Завтра утром», «В 00:00». «Сегодня вечером» и «В 00:00» показываются,
 * только если до них не меньше [MIN_AHEAD].
 * Считается только по часам устройства.
 */
final class QuickTimes {

    /** не показываем пресет, до которого меньше этого. */
    static final long MIN_AHEAD = 2 * 60 * 1000L;

    private QuickTimes() {}

    /**
     * One preset: id is a stable key, label and sub are display texts, at is the target moment in
     * epoch milliseconds.
     */
    static final class Opt {
        final String id;
        final String label;
        final String sub;
        final long at;
        Opt(String id, String label, String sub, long at) {
            this.id = id; this.label = label; this.sub = sub; this.at = at;
        }
    }

    /** [addDays] дней от сегодняшнего дня (0 = сегодня), время H:M устройства. */
    private static Calendar at(Calendar now, int addDays, int h, int m) {
        // Works on a clone so the caller's now stays unchanged. The day shift comes before the
        // time is set, so addDays 1 with 0:00 gives the midnight that ends today.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Пресеты относительно момента [now] (дата+время устройства). */
    static List<Opt> options(Calendar now) {
        List<Opt> out = new ArrayList<>();
        long nowMs = now.getTimeInMillis();

        // Через час — с точностью до минуты: 10:07:42 → 11:07:00.
        Calendar hour = (Calendar) now.clone();
        hour.add(Calendar.HOUR_OF_DAY, 1);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        String hLbl = String.format(Locale.US, "в %d:%02d",
                hour.get(Calendar.HOUR_OF_DAY), hour.get(Calendar.MINUTE));
        out.add(new Opt("hour", "Через час", hLbl, hour.getTimeInMillis()));

        // Shown only up to 20:58:00, since MIN_AHEAD is 120 000 ms. From 21:00 on the difference
        // is negative.
        Calendar tonight = at(now, 0, 21, 0);
        if (tonight.getTimeInMillis() - nowMs >= MIN_AHEAD) {
            out.add(new Opt("eve", "Сегодня вечером", "21:00", tonight.getTimeInMillis()));
        }

        // «Завтра утром», но если сейчас уже почти ночь (до 04:00) — «Утром», сегодня.
        boolean nightOwl = now.get(Calendar.HOUR_OF_DAY) < 4;
        // Before 04:00 the same date's morning is still ahead, e.g. 02:30 → 9:00 today.
        Calendar morn = at(now, nightOwl ? 0 : 1, 9, 0);
        out.add(new Opt("morn", nightOwl ? "Утром" : "Завтра утром", "9:00", morn.getTimeInMillis()));

        Calendar mid = at(now, 1, 0, 0);
        // Hidden only in the last two minutes of the day: at 23:58:30 midnight is just 90 000 ms
        // away.
        if (mid.getTimeInMillis() - nowMs >= MIN_AHEAD) {
            out.add(new Opt("mid", "В 00:00", "в полночь", mid.getTimeInMillis()));
        }
        return out;
    }
}
