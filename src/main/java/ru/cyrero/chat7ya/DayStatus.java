/*
 * Manages the user's day status: a fixed set of tiles, a chip at the end of the toolbar showing
 * the current status, a bottom dialog for choosing one, and a centred pill that replaces the
 * bubble for status lines in chat. The known status lives in the static myStatus/myUntil cache,
 * which is filled from GET /me (refresh), from the WebSocket (onWsMe), or from profile-update
 * responses (pick, flush), and paint redraws the chip from that cache plus any queued entry.
 * Picking a tile sends day_status and day_status_until on a worker thread, and adds status_line
 * with the group id when the share switch is on and the status actually changes. A failure that is
 * not an ApiException queues the tile in per-user preferences, and a network callback then retries
 * it through flush. open must run before pick can share to a group, because pick reads the group
 * from the share section that open stores in lastShare.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Статус дня: плитки выбора, плашка в тулбаре и строка статуса в чате.
 *
 * Устройство: плитки → /me day_status+until; при выборе галка «Сообщить в группу» дополнительно
 * передаёт status_line, и строку в группу отправляет сервер. Настройки хранятся отдельно по пользователю.
 */
final class DayStatus {

    /**
     * Marker compared with a message's fileName in isLine: a message is drawn as a status line
     * only when its file name equals this value and it carries no attachment URL.
     */
    static final String FILE = "__status__";

    /**
     * Handler bound to the main looper; the worker threads in this class post cache writes and
     * view updates through it, so paint runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private DayStatus() {
    }

    /** Строка статуса в чат — по маркеру в имени файла (не по тексту), без URL вложения. */
    static boolean isLine(ApiClient.MessageDto m) {
        // A null message gives false; a null fileUrl and an empty one both count as no attachment.
        return m != null && FILE.equals(m.fileName)
                && (m.fileUrl == null || m.fileUrl.isEmpty());
    }

    /** Плитка выбора статуса. */
    static final class Tile {
        /**
         * Looked up by byId and stored as "tile" in the queued entry; the id "own" marks the
         * custom tile, which pick and open handle separately.
         */
        final String id;
        /**
         * Emoji used as the prefix in the chip label, on the tile and in toasts.
         */
        final String ic;
        final String title;   // подпись в окне выбора
        final String sub;     // подсказка в окне выбора (что будет)
        final String st;      // то, что уйдёт в day_status; у «Свой…» — null
        final String shortL;  // короткий вариант для верхней плашки
        final int hours;      // сколько часов действует (0 — не по таймеру)
        final int at;         // или «до такого-то часа» сегодня (21 = до 21:00)

        /**
         * hours and at are not checked against each other; until reads hours first, so a tile with
         * both set would use the timer.
         */
        Tile(String id, String ic, String title, String sub, String st, String shortL,
             int hours, int at) {
            this.id = id;
            this.ic = ic;
            this.title = title;
            this.sub = sub;
            this.st = st;
            this.shortL = shortL;
            this.hours = hours;
            this.at = at;
        }
    }

    /**
     * Array order is the dialog order, two tiles per row; every tile except "own" has a non-null
     * st, which pick relies on when it calls t.st.equals.
     */
    static final Tile[] TILES = {
            new Tile("home", "🏠", "Я дома", "сейчас", "🏠 дома", "Дома", 0, 0),
            new Tile("out", "🚗", "Выехал", "уберётся через 2 ч", "🚗 в пути", "В пути", 2, 0),
            new Tile("work", "💼", "На работе", "до 18:00", "💼 на работе", "На работе", 0, 18),
            new Tile("shop", "🛒", "В магазине", "на 1 час", "🛒 в магазине", "В магазине", 1, 0),
            new Tile("dnd", "🌙", "Не беспокоить", "до 21:00", "🌙 не беспокоить", "Не беспокоить", 0, 21),
            new Tile("own", "✏️", "Свой…", "текст и время", null, null, 0, 0),
    };

    private static final String K_PENDING = "pending"; // статус, который не удалось поставить из‑за сети
    private static final String K_GROUP = "group";     // выбранная группа
    private static final String K_ON = "on";           // включено ли «сообщить в группу»

    /**
     * One private preferences file under the application context; every key goes through
     * sessionKey, so settings of different users on one device stay apart.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("7ya_st1", Context.MODE_PRIVATE);
    }

    /** Ключ настройки для текущего пользователя. */
    private static String sessionKey(Context c, String base) {
        // For example, K_PENDING with user id 42 becomes "pending_42"; the suffix is whatever
        // getUserId returns.
        return base + "_" + new SessionPrefs(c).getUserId();
    }

    /** Момент окончания плитки в миллисекундах; null — без срока. */
    static Long until(Tile t, long now) {
        // The timer is checked first and the long literal keeps the multiplication in long; "out"
        // (2 h) chosen at 10:00 ends at 12:00.
        if (t.hours > 0) {
            return now + t.hours * 3600_000L;
        }
        if (t.at > 0) {
            // Calendar uses the default time zone, so at is an hour on the local clock of the same
            // day as now, and the result never rolls over to the next day.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, t.at);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            // Worked case for "work" (at 18): chosen at 17:00 it gives 18:00 today; at 17:59:30
            // the target is only 30 s ahead, not more than 60 s, so the result is null.
            c.set(Calendar.MILLISECOND, 0);
            // час уже прошёл (или до него меньше минуты) — без срока
            return c.getTimeInMillis() > now + 60_000 ? c.getTimeInMillis() : null;
        }
        // Tiles with neither a timer nor an hour ("home" and "own") have no end.
        return null;
    }

    /** ISO‑8601 в UTC/Z. */
    static String utc(long ms) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and utc runs
        // on worker threads; milliseconds are dropped from the output.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Текущий статус из /me, с учётом срока: истёкшего статуса нет. */
    private static String effective() {
        // Reads only the static cache; an empty string means no status.
        if (myStatus == null || myStatus.isEmpty()) {
            return "";
        }
        if (myUntil != null && !myUntil.isEmpty()) {
            // A parse result of 0 or less is treated as unreadable, and the status is kept; expiry
            // is checked only at read time, so the chip changes only when paint runs again.
            long u = Ui.parseLocalIso(myUntil);
            if (u > 0 && u < System.currentTimeMillis()) {
                return "";
            }
        }
        return myStatus;
    }

    /**
     * Cache written by the callbacks that refresh, pick and flush post to MAIN, and directly by
     * onWsMe.
     */
    private static String myStatus = "";
    private static String myUntil = "";

    /**
     * Linear search; an unknown id, or null from a missing value, gives null.
     */
    private static Tile byId(String id) {
        for (Tile t : TILES) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Какая плитка сейчас — по (возможно отложенному) статусу. Своё (не из плиток) — null. */
    private static Tile current(Context c) {
        // A queued entry wins over the server status, so the chip already shows the chosen tile
        // while it waits; a queued entry with an unknown tile id gives null.
        JSONObject p = pending(c);
        if (p != null) {
            return byId(p.optString("tile"));
        }
        String s = effective();
        // The custom tile has a null st and is skipped; a custom text that equals a tile's st
        // exactly is shown as that tile.
        for (Tile t : TILES) {
            if (t.st != null && t.st.equals(s)) {
                return t;
            }
        }
        return null;
    }

    // ────────── верхняя плашка ──────────

    private static TextView chipView;

    /**
     * Adds the chip at the end of the toolbar and keeps it in the static chipView; only the most
     * recently added chip is repainted later. A null toolbar adds nothing.
     */
    static void addChip(Activity a, Toolbar tb) {
        if (tb == null) {
            return;
        }
        TextView chip = new TextView(a);
        chip.setText("Статус ▾");
        chip.setTextSize(UiPrefs.isSimple(a) ? 17 : 15);
        chip.setTypeface(AppTheme.font(a, Typeface.BOLD));
        chip.setTextColor(AppTheme.text(a));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setMaxWidth(Ui.dp(a, 170));
        chip.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setOnClickListener(x -> {
            ActionLog.tap("st1.open");
            open(a);
        });
        // Touch height of 48 dp in simple mode and 46 dp otherwise.
        int h = Ui.dp(a, UiPrefs.isSimple(a) ? 48 : 46);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h,
                Gravity.END | Gravity.CENTER_VERTICAL);
        lp.setMarginEnd(Ui.dp(a, 8));
        tb.addView(chip, lp);
        // Stored before paint, because paint returns early while chipView is null.
        chipView = chip;
        paint(a);
    }

    static void paint(Context c) {
        TextView chip = chipView;
        if (chip == null) {
            return;
        }
        // Label rule: a known tile shows icon and short label; custom text over 14 characters is
        // cut to its first 13 plus "…", so a 20-character text shows 14 characters; with no status
        // the label is "Статус".
        Tile t = current(c);
        String s = effective();
        String label;
        if (t != null) {
            label = t.ic + " " + t.shortL;
        } else if (!s.isEmpty()) {
            // свой текст — покажем, насколько позволяет место
            label = s.length() > 14 ? s.substring(0, 13) + "…" : s;
        } else {
            label = "Статус";
        }
        chip.setText(label + " ▾");

        // Any status fills the chip with the soft accent; a queued status makes box draw a dashed
        // outline.
        boolean set = t != null || !s.isEmpty();
        boolean wait = pending(c) != null;
        // Theme colours come from the chip's own context, because callers often pass the
        // application context.
        Context cx = chip.getContext();
        chip.setTextColor(AppTheme.text(cx));
        chip.setBackground(box(cx, set ? AppTheme.accentSoft(cx) : AppTheme.surface(cx),
                AppTheme.line(cx), 14, wait));
        chip.setContentDescription("Где я сейчас: " + (t != null ? t.shortL : (s.isEmpty() ? "статус не выбран" : s))
                + (wait ? ", поставлю, когда будет связь" : ""));
    }

    // ────────── синхронизация с сервером (тихий опрос /me) ──────────

    static void refresh(Activity a) {
        // The application context goes to paint and flush, which run after the thread finishes.
        Context app = a.getApplicationContext();
        String token = new SessionPrefs(a).getToken();
        // The request runs off the main thread; any failure is dropped and the cache stays as it
        // was.
        new Thread(() -> {
            try {
                JSONObject me = new ApiClient().callJson(token, "GET", "/me", null);
                // isNull is checked first, so a JSON null becomes an empty string rather than the
                // text "null" that optString would give.
                MAIN.post(() -> {
                    myStatus = me.isNull("day_status") ? "" : me.optString("day_status", "");
                    myUntil = me.isNull("day_status_until") ? "" : me.optString("day_status_until", "");
                    paint(app);
                });
                // Reached only when /me succeeded, so the connection works; flush makes its own
                // request synchronously on this same worker thread.
                flush(app); // пока связь есть — отложенный (не ушедший из‑за обрыва) статус
            } catch (Exception ignored) {
                // ошибки молча пропускаем
            }
        }, "7ya-st1").start();
    }

    /** Обновление своего профиля, пришедшее по WebSocket. */
    static void onWsMe(Context c, JSONObject me) {
        // Same parsing as refresh, but without posting: paint touches views, so callers must be on
        // the main thread.
        myStatus = me.isNull("day_status") ? "" : me.optString("day_status", "");
        myUntil = me.isNull("day_status_until") ? "" : me.optString("day_status_until", "");
        paint(c);
    }

    // ────────── окно выбора ──────────

    static final class Grp {

        /**
         * Plain holder; ids of 0 or less are filtered out in groups().
         */
        final int id;
        final String name;

        Grp(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Keeps the server order and skips null entries, ids of 0 or less, the group returned by
     * FavSlot.gid, and an "Избранное" group with a member list of at most one; a null array gives
     * an empty list.
     */
    private static List<Grp> groups(Context c, JSONArray arr) {
        List<Grp> out = new ArrayList<>();
        int fav = FavSlot.gid(c);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null || g.optInt("id") <= 0 || g.optInt("id") == fav) {
                continue;
            }
            String name = g.optString("name", "");
            JSONArray m = g.optJSONArray("members");
            // «Избранное», в котором не больше одного участника, на выбор не попадает
            if ("Избранное".equals(name) && m != null && m.length() <= 1) {
                continue;
            }
            out.add(new Grp(g.optInt("id"), name));
        }
        return out;
    }

    private static Grp chosen(Context c, List<Grp> list) {
        // The saved id defaults to 0, which never matches because groups() drops such ids.
        // Fallback order: saved id, a name equal to "семья" after trimming and ignoring case, a
        // name containing it, then the first group; an empty list gives null. Nothing is saved
        // here.
        int saved = prefs(c).getInt(sessionKey(c, K_GROUP), 0);
        for (Grp g : list) {
            if (g.id == saved) {
                return g;
            }
        }
        // по названию «Семья» — первая такая; иначе первая попавшаяся
        for (Grp g : list) {
            if (g.name.trim().equalsIgnoreCase("семья")) {
                return g;
            }
        }
        for (Grp g : list) {
            if (g.name.toLowerCase(Locale.ROOT).contains("семья")) {
                return g;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Tiles are built synchronously, and the share section stays hidden until the group list
     * arrives. The dialog is shown, focus moves to a tile, and then /groups is fetched on a worker
     * thread to reveal the section. The section is stored in lastShare for pick.
     */
    static void open(Activity a) {
        boolean simple = UiPrefs.isSimple(a);
        // Large sizes apply in simple mode or when large text is on.
        boolean big = simple || UiPrefs.isLargeText(a);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 4));

        TextView head = new TextView(a);
        head.setText("Где я сейчас?");
        head.setTextSize(big ? 21 : 19);
        head.setTypeface(AppTheme.font(a, Typeface.BOLD));
        head.setTextColor(AppTheme.text(a));
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setPadding(0, 0, 0, Ui.dp(a, 12));
        col.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // One-element array so tile click lambdas can reach the dialog that is created later;
        // clicks can only happen after show, when dlg[0] is already set.
        final AlertDialog[] dlg = {null};
        Tile cur = current(a);
        long now = System.currentTimeMillis();

        // плитки — по две в ряд; в простом режиме — без плитки «Свой»
        List<Tile> shown = new ArrayList<>();
        // Simple mode drops "own", so five tiles make rows of 2, 2 and 1; otherwise six tiles make
        // three full rows.
        for (Tile t : TILES) {
            if (!simple || !"own".equals(t.id)) {
                shown.add(t);
            }
        }
        LinearLayout row = null;
        View first = null;
        // A new row starts at each even index, so row is never null when addView runs.
        for (int i = 0; i < shown.size(); i++) {
            Tile t = shown.get(i);
            if (i % 2 == 0) {
                row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rl.bottomMargin = Ui.dp(a, 8);
                col.addView(row, rl);
            }
            boolean current = cur != null && cur.id.equals(t.id);
            String sub = t.sub;
            // A tile that runs until an hour shows "без срока" when until gives null; for example,
            // "work" opened at 19:00.
            if (t.at > 0 && until(t, now) == null) {
                sub = "без срока";
            }
            View b = tile(a, t, sub, current, big, x -> pick(a, t, dlg[0]));
            // Focus goes to the current tile if there is one, otherwise to the first tile.
            if (first == null || current) {
                first = b;
            }
            // The last tile alone in a row gets no end margin and, with weight 1, spans the whole
            // row; with five tiles, i = 4 is such a tile.
            boolean lastOdd = (i == shown.size() - 1) && (i % 2 == 0);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i % 2 == 0 && !lastOdd) {
                bl.setMarginEnd(Ui.dp(a, 8));
            }
            row.addView(b, bl);
        }

        // «сообщить в группу»
        LinearLayout share = new LinearLayout(a);
        share.setOrientation(LinearLayout.VERTICAL);
        share.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        share.setBackground(box(a, AppTheme.surface2(a), 0, 14, false));
        share.setVisibility(View.GONE); // проявится, когда узнаем про группы

        LinearLayout swRow = new LinearLayout(a);
        swRow.setOrientation(LinearLayout.HORIZONTAL);
        swRow.setGravity(Gravity.CENTER_VERTICAL);
        swRow.setMinimumHeight(Ui.dp(a, 48));
        LinearLayout swText = new LinearLayout(a);
        swText.setOrientation(LinearLayout.VERTICAL);
        TextView swL = new TextView(a);
        swL.setText("Сообщить в группу");
        swL.setTextSize(big ? 17 : 15);
        swL.setTypeface(AppTheme.font(a, Typeface.BOLD));
        swL.setTextColor(AppTheme.text(a));
        swText.addView(swL);
        TextView swH = new TextView(a);
        swH.setText("одна короткая строка в чате, без звука");
        swH.setTextSize(big ? 15 : 13);
        swH.setTypeface(AppTheme.font(a, Typeface.NORMAL));
        swH.setTextColor(AppTheme.text(a));
        swText.addView(swH);
        swRow.addView(swText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch sw = new Switch(a);
        // The switch state is per user, and the listener saves each change at once, so the choice
        // persists even if the dialog is closed without a pick.
        sw.setChecked(prefs(a).getBoolean(sessionKey(a, K_ON), false));
        sw.setContentDescription(swL.getText());
        sw.setOnCheckedChangeListener((x, ok) -> prefs(a).edit().putBoolean(sessionKey(a, K_ON), ok).apply());
        swRow.addView(sw);
        // Tapping anywhere on the row toggles the switch.
        swRow.setOnClickListener(x -> sw.toggle());
        share.addView(swRow);

        TextView grp = new TextView(a);
        grp.setText("");
        grp.setTextSize(big ? 16 : 14);
        grp.setTypeface(AppTheme.font(a, Typeface.NORMAL));
        grp.setTextColor(AppTheme.text(a));
        grp.setMinimumHeight(Ui.dp(a, 44));
        grp.setGravity(Gravity.CENTER_VERTICAL);
        // The group picker becomes visible only when more than one group is offered.
        grp.setVisibility(View.GONE);
        grp.setClickable(true);
        grp.setFocusable(true);
        share.addView(grp);

        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sl.topMargin = Ui.dp(a, 2);
        col.addView(share, sl);

        TextView note = new TextView(a);
        note.setText("«Выехал» сменится на «Я дома», когда нажмёте, или уберётся сам");
        note.setTextSize(big ? 15 : 13);
        note.setTypeface(AppTheme.font(a, Typeface.NORMAL));
        note.setTextColor(AppTheme.text(a));
        note.setGravity(Gravity.CENTER_HORIZONTAL);
        note.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 6));
        col.addView(note, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(a);
        scroll.addView(col);

        // A null listener on the negative button only closes the dialog.
        dlg[0] = new AlertDialog.Builder(a)
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create();
        // The window can be null; when it exists, the dialog sits at the bottom on a rounded
        // background inset by 16 dp.
        if (dlg[0].getWindow() != null) {
            dlg[0].getWindow().setBackgroundDrawable(new InsetDrawable(
                    box(a, AppTheme.bg(a), 0, 20, false), Ui.dp(a, 16)));
            dlg[0].getWindow().setGravity(Gravity.BOTTOM);
        }
        dlg[0].show();
        // The button exists only after show().
        Button neg = dlg[0].getButton(AlertDialog.BUTTON_NEGATIVE);
        if (neg != null) {
            neg.setTextColor(AppTheme.text(a));
            neg.setMinHeight(Ui.dp(a, 48));
        }
        if (first != null) {
            // Posted so that focus is requested after the first layout pass.
            first.post(first::requestFocus);
        }

        // группы — после показа окна
        share.setTag(0);
        // Until the groups arrive, the tag is 0 and the section is hidden, so shareGroup returns
        // 0. lastShare always points at the section of the latest dialog.
        lastShare = share;
        String token = new SessionPrefs(a).getToken();
        new Thread(() -> {
            try {
                // If loading the groups fails, the error is ignored and the section stays hidden,
                // so nothing is shared.
                JSONArray arr = new ApiClient().getJsonArray(token, "/groups");
                MAIN.post(() -> {
                    // If the activity is finishing or destroyed, the result is dropped.
                    if (a.isFinishing() || a.isDestroyed()) {
                        return;
                    }
                    List<Grp> list = groups(a, arr);
                    Grp g = chosen(a, list);
                    if (g == null) {
                        return; // нет групп — галку просто не показываем
                    }
                    share.setVisibility(View.VISIBLE);
                    swL.setText("Сообщить в «" + g.name + "»");
                    sw.setContentDescription("Сообщить в «" + g.name + "»");
                    // With a single group, only the switch label names it.
                    if (list.size() > 1) {
                        grp.setVisibility(View.VISIBLE);
                        grp.setText("Группа: " + g.name + " ▾");
                        grp.setOnClickListener(x -> {
                            String[] names = new String[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                names[i] = list.get(i).name;
                            }
                            new AlertDialog.Builder(a).setTitle("Куда сообщать")
                                    .setItems(names, (dd, which) -> {
                                        Grp ng = list.get(which);
                                        // The chosen id is saved per user and written into the
                                        // tag, so the next pick shares there and the next dialog's
                                        // chosen() selects it first.
                                        prefs(a).edit().putInt(sessionKey(a, K_GROUP), ng.id).apply();
                                        swL.setText("Сообщить в «" + ng.name + "»");
                                        sw.setContentDescription("Сообщить в «" + ng.name + "»");
                                        grp.setText("Группа: " + ng.name + " ▾");
                                        share.setTag(ng.id);
                                    }).show();
                        });
                    }
                    // Runs once per load with the initial group; later changes come from the
                    // picker above.
                    share.setTag(g.id);
                });
            } catch (Exception ignored) {
            }
        }, "7ya-st1-g").start();

        // Registered after show, so the chip is repainted whenever the dialog closes, whichever
        // way it is closed.
        dlg[0].setOnDismissListener(d -> paint(a));
    }

    /**
     * The current tile is drawn with inverted accent colours and marked selected; its content
     * description adds "выбрано".
     */
    private static View tile(Activity a, Tile t, String sub, boolean current, boolean big,
                             View.OnClickListener click) {
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.BOTTOM | Gravity.START);
        b.setMinimumHeight(Ui.dp(a, big ? 104 : 76));
        b.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        int fg = current ? AppTheme.onAccent(a) : AppTheme.text(a);
        b.setBackground(box(a, current ? AppTheme.accent(a) : AppTheme.surface(a),
                current ? AppTheme.accent(a) : AppTheme.line(a), 14, false));

        TextView ic = new TextView(a);
        ic.setText(t.ic);
        ic.setTextSize(big ? 28 : 22);
        ic.setTypeface(AppTheme.font(a, Typeface.NORMAL));
        ic.setTextColor(fg);
        b.addView(ic);
        TextView ti = new TextView(a);
        ti.setText(t.title);
        ti.setTextSize(big ? 20 : 16);
        ti.setTypeface(AppTheme.font(a, Typeface.BOLD));
        ti.setTextColor(fg);
        b.addView(ti);
        TextView su = new TextView(a);
        su.setText(sub);
        su.setTextSize(big ? 15 : 13);
        su.setTypeface(AppTheme.font(a, Typeface.BOLD));
        su.setTextColor(fg);
        b.addView(su);

        b.setClickable(true);
        b.setFocusable(true);
        b.setSelected(current);
        b.setContentDescription(t.title + ", " + sub + (current ? ", выбрано" : ""));
        b.setOnClickListener(click);
        return b;
    }

    // ────────── выбор плитки ──────────

    private static LinearLayout lastShare;

    /**
     * Returns a group id only when the section is visible, its tag is an Integer and the saved
     * switch state is on. The switch listener saves every change, so the preference matches the
     * switch.
     */
    private static int shareGroup(Context c) {
        // тег share = id группы; 0 = группа ещё не известна или групп нет
        if (lastShare == null || lastShare.getVisibility() != View.VISIBLE
                || !(lastShare.getTag() instanceof Integer)) {
            return 0;
        }
        return prefs(c).getBoolean(sessionKey(c, K_ON), false) ? (Integer) lastShare.getTag() : 0;
    }

    /**
     * Allows one update at a time: set on the main thread before the worker starts and cleared in
     * each posted callback; taps in between are ignored.
     */
    private static volatile boolean busy;

    private static void pick(Activity a, Tile t, AlertDialog dlg) {
        // "own" is not guarded by busy: it closes this dialog, opens a text dialog with the
        // current status, and re-reads /me when that dialog reports back.
        if ("own".equals(t.id)) {
            if (dlg != null) {
                dlg.dismiss();
            }
            SiteExtras.showDayStatusDialog(a, effective(), () -> refresh(a));
            return;
        }
        if (busy) {
            return;
        }
        ActionLog.tap("st1.tile." + t.id);
        long now = System.currentTimeMillis();
        // The end time is fixed at tap time; a queued entry keeps this absolute value.
        Long until = until(t, now);
        int gid = shareGroup(a);
        // Compared with the effective status, so choosing again a status that has already expired
        // counts as a change and may share.
        boolean same = t.st.equals(effective()); // статус тот же — строку в группу не шлём

        Context app = a.getApplicationContext();
        String token = new SessionPrefs(a).getToken();
        busy = true;
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("day_status", t.st);
                // A JSON null clears the end time on the server.
                p.put("day_status_until", until != null ? utc(until) : JSONObject.NULL);
                if (gid > 0 && !same) {
                    // For example, tile "work" with group 7 sends {"group_id":7,"tile":"work"};
                    // the server sends the line itself.
                    p.put("status_line", new JSONObject().put("group_id", gid).put("tile", t.id));
                }
                ApiClient api = new ApiClient();
                JSONObject me = api.updateProfile(token, p);
                // Read on the same worker thread right after updateProfile; a null value counts as
                // empty, and the value picks the toast below.
                String line = ApiClient.STATUS_LINE.get();
                String s = line == null ? "" : line;
                MAIN.post(() -> {
                    busy = false;
                    // The server's value is used when present; a null day_status falls back to the
                    // tile text.
                    myStatus = me.isNull("day_status") ? t.st : me.optString("day_status", t.st);
                    myUntil = me.isNull("day_status_until") ? "" : me.optString("day_status_until", "");
                    // Success removes any older queued entry, so flush cannot later replace this
                    // choice.
                    prefs(app).edit().remove(sessionKey(app, K_PENDING)).apply();
                    paint(app);
                    // Toast mapping: "sent", "rate" and "denied" each have their own text;
                    // anything else, including the empty value when no line was requested, gives
                    // the plain status toast.
                    if (dlg != null) {
                        dlg.dismiss();
                    }
                    // итог отправки строки в группу
                    if ("sent".equals(s)) {
                        SiteExtras.toast(app, t.ic + " Статус поставлен, сообщил в группу");
                    } else if ("rate".equals(s)) {
                        SiteExtras.toast(app, "Статус поставлен. В группу — не чаще раза в 5 минут, строку не отправил");
                    } else if ("denied".equals(s)) {
                        SiteExtras.toast(app, "Статус поставлен. В эту группу вам писать нельзя — строку не отправил");
                    } else {
                        SiteExtras.toast(app, t.ic + " Статус: " + t.shortL);
                    }
                });
            } catch (ApiClient.ApiException e) {
                // сервер отказал — показать его сообщение, это не «нет сети»
                String msg = e.getMessage();
                // A server rejection is not queued and the dialog stays open for another try; only
                // busy is cleared.
                MAIN.post(() -> {
                    busy = false;
                    SiteExtras.toast(app, (msg != null && !msg.isEmpty()) ? msg
                            : "Не удалось сохранить статус");
                });
            } catch (Exception e) {
                // нет связи: запомнить и докинуть, когда появится (строку в группу — не шлём)
                try {
                    // Any other failure counts as no connection. The tile id and the absolute end
                    // (0 for none) are stored without status_line, so a queued status never
                    // reaches a group; a new failure overwrites the earlier entry.
                    JSONObject q = new JSONObject();
                    q.put("tile", t.id);
                    q.put("until_ms", until != null ? until : 0);
                    prefs(app).edit().putString(sessionKey(app, K_PENDING), q.toString()).apply();
                } catch (Exception ignored) {
                }
                MAIN.post(() -> {
                    busy = false;
                    if (dlg != null) {
                        dlg.dismiss();
                    }
                    // paint now shows the queued tile with a dashed outline, because current()
                    // prefers the queued entry.
                    paint(app);
                    SiteExtras.toast(app, "Нет связи. Статус поставлю, когда связь вернётся. В чат сообщать не буду.");
                    // The network callback is registered from the main thread, after the entry is
                    // stored.
                    watchNet(app);
                });
            }
        }, "7ya-st1-set").start();
    }

    /**
     * Unreadable JSON gives null, which counts as nothing queued, but the stored string stays in
     * place.
     */
    private static JSONObject pending(Context c) {
        String s = prefs(c).getString(sessionKey(c, K_PENDING), null);
        if (s == null) {
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Пока связь есть — довести статус, не ушедший из‑за её обрыва. В чат не пишет никогда. */
    static void flush(Context c) {
        // Runs the request synchronously on the caller's thread, from the refresh worker or the
        // network watcher; it is not guarded by busy and never sends status_line.
        JSONObject q = pending(c);
        if (q == null) {
            return;
        }
        Tile t = byId(q.optString("tile"));
        long until = q.optLong("until_ms", 0);
        // Example: "out" is queued at 10:00 with an end at 12:00; if the connection returns at
        // 12:30, the entry is dropped instead of setting a status that has already expired. An end
        // of 0 means no end.
        if (t == null || t.st == null || (until > 0 && until <= System.currentTimeMillis())) {
            // плитки нет или срок уже истёк — отложенный статус больше не нужен
            prefs(c).edit().remove(sessionKey(c, K_PENDING)).apply();
            MAIN.post(() -> paint(c));
            return;
        }
        try {
            JSONObject p = new JSONObject();
            p.put("day_status", t.st);
            // The stored absolute end is reused rather than recomputed, so a queued two-hour
            // status still ends at its original time.
            p.put("day_status_until", until > 0 ? utc(until) : JSONObject.NULL);
            JSONObject me = new ApiClient().updateProfile(new SessionPrefs(c).getToken(), p);
            // The entry is removed only after the server accepts it; a network failure keeps it
            // for the next try.
            prefs(c).edit().remove(sessionKey(c, K_PENDING)).apply();
            MAIN.post(() -> {
                myStatus = me.isNull("day_status") ? t.st : me.optString("day_status", t.st);
                myUntil = me.isNull("day_status_until") ? "" : me.optString("day_status_until", "");
                paint(c);
            });
        } catch (ApiClient.ApiException e) {
            // сервер не принял — убрать отложенный статус, чтобы не повторять его при каждом опросе
            prefs(c).edit().remove(sessionKey(c, K_PENDING)).apply();
            MAIN.post(() -> paint(c));
        } catch (Exception ignored) {
            // связь ещё не вернулась
        }
    }

    // ────────── слушатель сети: докинуть отложенный статус ──────────

    private static boolean watching;

    /**
     * Registers at most once per process: watching is set only after registration succeeds. This
     * class does not unregister the callback, so each later onAvailable starts a round that ends
     * at once when nothing is queued.
     */
    private static void watchNet(Context app) {
        if (watching) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // несколько попыток с нарастающей паузой
                    new Thread(() -> {
                        // Attempts come 1.5 s, 6.5 s and 21.5 s after the network appears; the
                        // loop stops early once the entry is gone, and an interrupt ends it.
                        long[] pauses = {1500, 5000, 15000};
                        for (long wait : pauses) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (pending(app) == null) {
                                return;
                            }
                            flush(app);
                        }
                    }, "7ya-st1-net").start();
                }
            });
            watching = true;
        } catch (Exception ignored) {
        }
    }

    // ────────── отрисовка строки статуса в чате ──────────

    /** Строка‑пилюля по центру вместо обычного пузыря сообщения. */
    static View lineView(Context c, View convert, ApiClient.MessageDto m, String time, View.OnLongClickListener lp) {
        // A recycled view is reused only when it is a FrameLayout tagged "st1", which this method
        // sets; its child 0 is the pill TextView.
        FrameLayout f;
        TextView t;
        if (convert instanceof FrameLayout && "st1".equals(convert.getTag())) {
            f = (FrameLayout) convert;
            t = (TextView) f.getChildAt(0);
        } else {
            f = new FrameLayout(c);
            f.setTag("st1");
            f.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 4));
            t = new TextView(c);
            t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 4));
            FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            f.addView(t, tl);
        }
        boolean big = UiPrefs.isLargeText(c) || UiPrefs.isSimple(c);
        t.setTextSize(big ? 15 : 13);
        t.setTypeface(AppTheme.font(c, Typeface.BOLD));
        t.setTextColor(AppTheme.text(c));
        // A 999 dp corner radius makes both ends fully round.
        t.setBackground(box(c, AppTheme.surface(c), AppTheme.line(c), 999, false));
        // The text is the content, then two spaces and the time when one is given; null content
        // becomes empty, so a missing content leaves only the time.
        String body = (m.content != null ? m.content : "")
                + (time == null || time.isEmpty() ? "" : "  " + time);
        t.setText(body);
        t.setContentDescription(body);
        // The same long-click listener goes on the frame and on the pill.
        f.setOnLongClickListener(lp); // на всю строку, не только на пилюлю
        t.setOnLongClickListener(lp);
        return f;
    }

    // ────────── мелкие хелперы ──────────

    private static GradientDrawable box(Context c, int fill, int stroke, int radiusDp, boolean dashed) {
        // A stroke colour of 0 draws no outline; a dashed stroke is 1 dp wide, with 4 dp dashes
        // and 3 dp gaps.
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Ui.dp(c, radiusDp));
        g.setColor(fill);
        if (stroke != 0) {
            if (dashed) {
                g.setStroke(Ui.dp(c, 1), stroke, Ui.dp(c, 4), Ui.dp(c, 3));
            } else {
                g.setStroke(Ui.dp(c, 1), stroke);
            }
        }
        return g;
    }
}
