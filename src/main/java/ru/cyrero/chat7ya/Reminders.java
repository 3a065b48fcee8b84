/*
 * Offers a "remind me" sheet for a chat message and draws reminder card messages in the chat. The
 * sheet lists QuickTimes options without the "mid" one, plus an optional date and time picker. A
 * choice goes through create, which checks the range, makes sure a favourites group exists, posts
 * a reminder schedule and arms a local alarm; the static busy flag blocks duplicate posts. For
 * each card row, bind reads the shared static caches CARDS, NONE and WANT, which are reset when
 * the user id changes. Ids with no cached card are batched into one delayed fetch, which calls the
 * server on a worker thread and hands results back through the main-looper Handler. act sends
 * "done" or "snooze", updates the cached card and re-renders through the caller's refresh.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * «Напомнить»: лист выбора времени и карточка-напоминание в чате.
 * Состояние карточки (готово / перенесено) хранится на сервере.
 */
final class Reminders {
    private Reminders() {}

    /**
     * Main-looper handler. It runs the busy timeout and brings fetch results back to the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True while a create request is outstanding, so repeated taps do not post duplicate
     * reminders. It is cleared by the success callback or by UNBUSY after 8 seconds.
     */
    private static volatile boolean busy;
    private static final Runnable UNBUSY = () -> busy = false;

    // ── варианты QuickTimes без «mid»
    static List<QuickTimes.Opt> options(Calendar now) {
        // Copies the QuickTimes list in order, leaving out only the option whose id is "mid".
        List<QuickTimes.Opt> a = new ArrayList<>();
        for (QuickTimes.Opt o : QuickTimes.options(now)) if (!"mid".equals(o.id)) a.add(o);
        return a;
    }

    // ── форматтеры ──────────────────────────────────────────────────────────────
    private static final String[] DAYS = {"вс", "пн", "вт", "ср", "чт", "пт", "сб"};
    /**
     * Hours are not padded and minutes are padded, so 9:05 and 19:00. Locale.US keeps the digits
     * ASCII.
     */
    private static String hm(Calendar c) { return String.format(Locale.US, "%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)); }
    /**
     * Two times match only on the same calendar date in their own zones.
     */
    private static boolean sameDay(Calendar a, Calendar b) { return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR); }

    static String right(long at, Calendar now) {   // «19:00» «вт, 10:00»
        // d is built in now's time zone, so sameDay compares both values in the same zone.
        Calendar d = Calendar.getInstance(now.getTimeZone()); d.setTimeInMillis(at);
        // DAY_OF_WEEK runs from 1 for Sunday, which is why DAYS starts with "вс".
        // Tuesday is 3, so it gives DAYS[2] = "вт".
        return sameDay(d, now) ? hm(d) : DAYS[d.get(Calendar.DAY_OF_WEEK) - 1] + ", " + hm(d);
    }
    static String when(long at, Calendar now) {    // «19:00» «завтра, 10:00» «вт, 10:00»
        Calendar d = Calendar.getInstance(now.getTimeZone()); d.setTimeInMillis(at);
        // tm is a copy of now moved one calendar day ahead. At 23:30 on a Monday it falls on
        // Tuesday, and a Tuesday 10:00 target gives "завтра, 10:00".
        Calendar tm = (Calendar) now.clone(); tm.add(Calendar.DATE, 1);
        if (sameDay(d, now)) return hm(d);
        if (sameDay(d, tm)) return "завтра, " + hm(d);
        return DAYS[d.get(Calendar.DAY_OF_WEEK) - 1] + ", " + hm(d);
    }
    static String ago(long at, Calendar now) {     // «21:40» «26.07, 10:00»
        Calendar d = Calendar.getInstance(now.getTimeZone()); d.setTimeInMillis(at);
        if (sameDay(d, now)) return hm(d);
        // MONTH is zero-based, hence the +1. Day 5 of the third month formats as "05.03".
        String date = String.format(Locale.US, "%02d.%02d", d.get(Calendar.DATE), d.get(Calendar.MONTH) + 1);
        if (d.get(Calendar.YEAR) != now.get(Calendar.YEAR)) date += "." + d.get(Calendar.YEAR);   // другой год — дописываем
        return date + ", " + hm(d);
    }

    // ── что за сообщение по ссылке ──────────────────────────────────────────────
    static String kindLabel(ApiClient.MessageDto m) {
        // Checks run in a fixed order: null, then poll, then "voice_" or "circle" anywhere in the
        // lower-cased name plus URL, then the URL's extension, then any URL at all.
        if (m == null) return "Сообщение";
        if (m.poll != null || "__poll__".equals(m.fileName)) return "Опрос";
        String hay = ((m.fileName != null ? m.fileName : "") + " " + (m.fileUrl != null ? m.fileUrl : "")).toLowerCase(Locale.US);
        if (hay.contains("voice_")) return "Голосовое";
        if (hay.contains("circle")) return "Кружок";
        String u = (m.fileUrl != null ? m.fileUrl.toLowerCase(Locale.US) : "");
        // Only the last path segment is examined, so a dot in a directory name cannot be taken for
        // the extension.
        int slash = u.lastIndexOf('/'); String base = slash >= 0 ? u.substring(slash + 1) : u;
        // A name without a dot yields an empty extension that matches neither list. Such a message
        // falls through to "Файл" if it has a URL.
        String ext = base.contains(".") ? base.substring(base.lastIndexOf('.') + 1) : "";
        if (ext.matches("jpg|jpeg|png|webp|heic|heif|gif|bmp")) return "Фото";
        if (ext.matches("mp4|mov|m4v|3gp|mkv|webm")) return "Видео";
        if (m.fileUrl != null && !m.fileUrl.isEmpty()) return "Файл";
        return "Сообщение";
    }
    static String preview(ApiClient.MessageDto m) {
        // Poll messages ignore their content. Runs of whitespace, including newlines, collapse to
        // single spaces.
        String t = (m == null || m.content == null || m.poll != null) ? "" : m.content.replaceAll("\\s+", " ").trim();
        if (t.isEmpty()) return kindLabel(m);
        // Text over 160 characters keeps 159 of them plus the ellipsis, so the result is exactly
        // 160. For example, a 200-character text becomes 159 characters followed by "…".
        return t.length() > 160 ? t.substring(0, 159) + "\u2026" : t;
    }

    static boolean isCardMsg(ApiClient.MessageDto m, int myId) {
        // A card is one of the user's own sent messages with a positive id and no file, whose text
        // starts with the alarm clock sign U+23F0. Only such messages get card rendering in bind.
        return m != null && m.id > 0 && m.senderId == myId && !m.failed
            && (m.fileUrl == null || m.fileUrl.isEmpty())
            && m.content != null && m.content.startsWith("\u23F0");
    }

    // ══ sheet ══════════════════════════════════════════════════════════════════
    private static GradientDrawable box(Context a, int fill, int stroke, float radiusDp) {
        // The radius is truncated to whole dp before conversion. A stroke colour of 0 means no
        // border is drawn.
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Ui.dp(a, (int) radiusDp)); g.setColor(fill);
        if (stroke != 0) g.setStroke(Ui.dp(a, 1f), stroke);
        return g;
    }

    private static TextView tv(Context a, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        // The font comes from AppTheme rather than setTypeface(Typeface.BOLD), so the app's own
        // font family is kept.
        t.setTypeface(AppTheme.font(a, bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /** Цитата: акцентная полоса слева + фон, сверху отправитель, ниже текст. */
    private static LinearLayout quote(Context a, String who, String text, int bg, boolean big) {
        // A 3 dp accent rail sits on the left, and the text column takes the rest of the width
        // through weight 1. The sender and text lines are added only when non-empty.
        LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(box(a, bg, 0, 8));
        View rail = new View(a); rail.setBackground(box(a, AppTheme.accent(a), 0, 2));
        row.addView(rail, new LinearLayout.LayoutParams(Ui.dp(a, 3f), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 10f), Ui.dp(a, 6f), Ui.dp(a, 10f), Ui.dp(a, 6f));
        if (who != null && !who.isEmpty()) col.addView(tv(a, who, big ? 15 : 13, AppTheme.text(a), true));
        if (text != null && !text.isEmpty()) col.addView(tv(a, text, big ? 17 : 15, AppTheme.text(a), false));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    static void showSheet(Activity a, ApiClient.MessageDto msg, String who, String note) {
        // Messages without a positive server id cannot be referenced by a reminder, so no sheet
        // opens for them.
        if (msg == null || msg.id <= 0) return;
        // Large-text and simple modes both switch every size on the sheet to the bigger variant.
        boolean big = UiPrefs.isLargeText(a) || UiPrefs.isSimple(a);
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 18f), Ui.dp(a, 16f), Ui.dp(a, 18f), Ui.dp(a, 4f));

        TextView title = tv(a, "Когда напомнить?", big ? 21 : 19, AppTheme.text(a), true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 0, 0, Ui.dp(a, 10f));
        col.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // цитата: полоса слева + фон
        LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ql.bottomMargin = Ui.dp(a, 10f);
        col.addView(quote(a, who, preview(msg), AppTheme.surface2(a), big), ql);

        final AlertDialog[] dlg = new AlertDialog[1];
        // now is read once, so each row's label, its displayed time and the timestamp passed to
        // create all agree.
        Calendar now = Calendar.getInstance();
        String[] icons = {"\u23F1\uFE0F", "\uD83C\uDF06", "\u2600\uFE0F"};   // ⏱️ 🌆 ☀️
        for (QuickTimes.Opt o : options(now)) {
            // Id "hour" gets the stopwatch and "eve" the dusk city. Any other id gets the sun.
            String ic = "hour".equals(o.id) ? icons[0] : ("eve".equals(o.id) ? icons[1] : icons[2]);
            col.addView(optRow(a, ic, o.label, right(o.at, now), big, v -> create(a, msg.id, o.at, dlg[0])), rowLp(a));
        }
        // Simple mode offers only the quick options, without the free date and time picker.
        if (!UiPrefs.isSimple(a)) {
            col.addView(optRow(a, "\uD83D\uDCC5", "Выбрать день и время…", "", big,
                v -> pickOwn(a, msg.id, dlg[0])), rowLp(a));
        }

        TextView n = tv(a, note, big ? 15 : 13, AppTheme.muted(a), false);
        n.setGravity(Gravity.CENTER_HORIZONTAL);
        n.setPadding(0, Ui.dp(a, 4f), 0, Ui.dp(a, 6f));
        col.addView(n, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wrapped in a ScrollView so the sheet still fits when large text makes it taller than the
        // screen.
        android.widget.ScrollView sc = new android.widget.ScrollView(a); sc.addView(col);
        // The negative button has no listener; it only closes the dialog.
        dlg[0] = new AlertDialog.Builder(a).setView(sc).setNegativeButton("Отмена", null).create();
        dlg[0].show();
    }

    private static LinearLayout.LayoutParams rowLp(Context a) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves an 8 dp gap below each option row.
        p.bottomMargin = Ui.dp(a, 8f); return p;
    }

    /** Строка варианта: квадратик с иконкой, подпись и время справа. */
    private static View optRow(Activity a, String icon, String label, String time, boolean big, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // Minimum height is 56 dp in large mode and 52 dp otherwise. The time view is skipped when
        // empty, as for the picker row.
        r.setMinimumHeight(Ui.dp(a, big ? 56f : 52f));
        r.setPadding(Ui.dp(a, 10f), Ui.dp(a, 6f), Ui.dp(a, 12f), Ui.dp(a, 6f));
        r.setBackground(box(a, AppTheme.surface(a), AppTheme.line(a), 14));
        TextView ic = tv(a, icon, 18, AppTheme.text(a), false);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(box(a, AppTheme.surface2(a), 0, 8));
        r.addView(ic, new LinearLayout.LayoutParams(Ui.dp(a, 34f), Ui.dp(a, 34f)));
        TextView l = tv(a, label, big ? 18 : 16, AppTheme.text(a), true);
        l.setPadding(Ui.dp(a, 12f), 0, Ui.dp(a, 8f), 0);
        r.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (time != null && !time.isEmpty()) r.addView(tv(a, time, big ? 17 : 15, AppTheme.text(a), true));
        r.setClickable(true); r.setFocusable(true);
        // Screen readers hear the label and the time together, for example "label, 19:00".
        r.setContentDescription(label + (time != null && !time.isEmpty() ? ", " + time : ""));
        r.setOnClickListener(click);
        return r;
    }

    private static void pickOwn(Activity a, int msgId, AlertDialog sheet) {
        // The picker starts one hour ahead with seconds and milliseconds zeroed, so the chosen
        // time falls on a whole minute.
        Calendar w = Calendar.getInstance();
        w.add(Calendar.HOUR_OF_DAY, 1); w.set(Calendar.SECOND, 0); w.set(Calendar.MILLISECOND, 0);
        // The date dialog opens the 24-hour time dialog, and both callbacks change the same
        // Calendar. Range checks are left to create, so a past time only produces its toast.
        new android.app.DatePickerDialog(a, (dp, y, mo, d) -> {
            w.set(y, mo, d);
            new android.app.TimePickerDialog(a, (tp, h, mi) -> {
                w.set(Calendar.HOUR_OF_DAY, h); w.set(Calendar.MINUTE, mi);
                create(a, msgId, w.getTimeInMillis(), sheet);
            }, w.get(Calendar.HOUR_OF_DAY), w.get(Calendar.MINUTE), true).show();
        }, w.get(Calendar.YEAR), w.get(Calendar.MONTH), w.get(Calendar.DATE)).show();
    }

    // ══ создание ═══════════════════════════════════════════════════════════════
    /** ISO-UTC с миллисекундами. */
    static String utc(long ms) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // output is UTC with milliseconds and a literal 'Z'.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    static void ensureSaved(Context app, ApiClient api, String token, int myId) throws Exception {
        // Child accounts get no favourites group created for them.
        if (KidMode.isChild(app)) return;   // детскому «Избранное» не выдумываем
        JSONArray groups = api.getJsonArray(token, "/groups");
        JSONObject fav = FavSlot.pick(groups, myId);
        // If FavSlot.pick finds no group, one named "Избранное" with an empty member list is
        // created and ChatStore is notified. The id is stored only when it is positive.
        if (fav == null) {
            JSONObject body = new JSONObject();
            body.put("name", "Избранное"); body.put("member_ids", new JSONArray());
            fav = api.callJson(token, "POST", "/groups", body);
            ChatStore.notifyChanged();
        }
        if (fav != null && fav.optInt("id") > 0) FavSlot.setGid(app, fav.optInt("id"));
    }

    static void create(Activity a, int msgId, long at, AlertDialog sheet) {
        // Allowed delays run from 1 minute to 30 days after the present moment.
        long dt = at - System.currentTimeMillis();
        if (dt < 60000) { SiteExtras.toast(a, "Слишком рано — минимум через 1 минуту."); return; }
        // The 30L keeps the product in long: 30·24·3600·1000 = 2,592,000,000, which exceeds the
        // int maximum of 2,147,483,647.
        if (dt > 30L * 24 * 3600 * 1000) { SiteExtras.toast(a, "Слишком далеко — максимум на 30 дней вперёд."); return; }
        // The busy check comes after the range checks, so an out-of-range time still shows its
        // toast while a request is running.
        if (busy) return;
        busy = true;
        int myId = new SessionPrefs(a).getUserId();
        Context app = a.getApplicationContext();
        SiteExtras.call(a, (api, token) -> {
            // A failure to set up the favourites group is swallowed; the reminder is still posted.
            try { ensureSaved(app, api, token, myId); } catch (Exception ignore) {}   // best-effort
            JSONObject p = new JSONObject();
            // Content is sent empty. send_at goes as UTC ISO text, and the referenced message is
            // given by ref_message_id.
            p.put("kind", "reminder"); p.put("content", ""); p.put("send_at", utc(at));
            p.put("ref_message_id", msgId);
            return api.callJson(token, "POST", "/schedule", p);
        }, r -> {
            busy = false;
            // The alarm is armed under the server's schedule id, or 0 if missing, with the
            // server's content. A JSON null content becomes "".
            ReminderAlarms.arm(app, myId, r.optInt("id", 0), at, r.isNull("content") ? "" : r.optString("content", ""));
            if (sheet != null) sheet.dismiss();
            SiteExtras.toast(a, "Напомню: " + when(at, Calendar.getInstance()));
        }, "Не удалось поставить напоминание");
        // страховка от зависшего колбэка
        // The timer of an earlier reminder is dropped, so it cannot clear busy while this request
        // runs.
        MAIN.removeCallbacks(UNBUSY);
        MAIN.postDelayed(UNBUSY, 8000);
    }

    // ══ карточка-сообщение ═════════════════════════════════════════════════════
    private static final java.util.Map<Integer, JSONObject> CARDS = new java.util.HashMap<>();
    private static final java.util.Set<Integer> NONE = new java.util.HashSet<>();   // сервер карточку не вернул
    /**
     * Message ids waiting for the next batched fetch.
     */
    private static final java.util.Set<Integer> WANT = new java.util.HashSet<>();
    /**
     * scheduled marks a delayed fetch already posted. inflight marks a request that has not
     * returned yet.
     */
    private static boolean scheduled, inflight;
    /**
     * The user id the three caches belong to.
     */
    private static int owner;

    private static void checkOwner(int myId) {
        // A different user id empties every cache, so one account's cards are never shown to
        // another.
        if (owner != myId) { CARDS.clear(); NONE.clear(); WANT.clear(); owner = myId; }
    }

    /** WS-событие {state, message_id, snooze_at} — пришивает к кэшу. */
    static void onWs(JSONObject o) {
        // Only cards already cached are updated. Unknown ids are ignored and get their state when
        // bind fetches them.
        int mid = o.optInt("message_id", 0);
        JSONObject c = CARDS.get(mid);
        if (c == null) return;
        try {
            // A missing state is stored as "", which bind treats as untouched and shows the action
            // buttons for.
            c.put("state", o.optString("state", ""));
            if (!o.isNull("snooze_at")) c.put("snooze_at", o.optString("snooze_at"));
            if ("snoozed".equals(o.optString("state"))) c.put("alive", true);   // что-то опять пришло
        } catch (Exception ignore) {}
    }

    /**
     * Drops the cached card and the "no card" mark, so the next bind of this id fetches it again.
     */
    static void forget(int id) { CARDS.remove(id); NONE.remove(id); }

    private static void fetch(Activity a, Runnable refresh) {
        // Reset first so later binds can post another batch. While a request is in flight, the ids
        // remain in WANT for a later batch.
        scheduled = false;
        if (inflight || WANT.isEmpty()) return;
        List<Integer> ids = new ArrayList<>(WANT); WANT.clear(); inflight = true;
        final int me = owner;
        String token = new SessionPrefs(a).getToken();
        new Thread(() -> {
            JSONArray rows = null;
            try {
                StringBuilder q = new StringBuilder();
                // Joins at most the first 200 ids with commas, so [12, 15] gives "12,15".
                for (int i = 0; i < ids.size() && i < 200; i++) q.append(i == 0 ? "" : ",").append(ids.get(i));
                rows = new ApiClient().getJsonArray(token, "/reminders/cards?ids=" + q);
            } catch (Exception ignore) {}
            final JSONArray res = rows;
            MAIN.post(() -> {
                inflight = false;
                if (me != owner || res == null) return;
                java.util.Set<Integer> got = new java.util.HashSet<>();
                for (int i = 0; i < res.length(); i++) { JSONObject c = res.optJSONObject(i); if (c != null) { CARDS.put(c.optInt("message_id"), c); got.add(c.optInt("message_id")); } }
                // Only the ids sent (the first 200) can be known to have no card; the rest are
                // asked for on their next bind.
                for (int i = 0; i < ids.size() && i < 200; i++) if (!got.contains(ids.get(i))) NONE.add(ids.get(i));
                // Re-render only while the activity is still alive.
                if (!a.isFinishing() && !a.isDestroyed() && refresh != null) refresh.run();
            });
        }, "7ya-rem1").start();
    }

    /**
     * Runs on every row bind. The row may be reused, so the box is emptied and hidden first. An
     * uncached card id is queued and one fetch is posted 150 ms later, so rows bound together
     * share a single request. The card appears once refresh binds again.
     */
    static void bind(Activity a, View row, TextView bubble, ApiClient.MessageDto msg, int myId, Runnable refresh) {
        LinearLayout box = row.findViewById(R.id.message_rem1);
        if (box == null) return;
        box.removeAllViews(); box.setVisibility(View.GONE);
        // строка переиспользуется: снимаем жирный шрифт, оставшийся от прежней карточки
        if (Boolean.TRUE.equals(box.getTag())) { bubble.setTypeface(AppTheme.font(a, Typeface.NORMAL)); box.setTag(null); }
        checkOwner(myId);
        if (!isCardMsg(msg, myId)) return;

        JSONObject c = CARDS.get(msg.id);
        if (c == null) {
            if (!NONE.contains(msg.id)) {
                WANT.add(msg.id);
                if (!scheduled) { scheduled = true; MAIN.postDelayed(() -> fetch(a, refresh), 150); }
            }
            return;
        }

        boolean big = UiPrefs.isLargeText(a) || UiPrefs.isSimple(a);
        // пузырь: жирное «⏰ Напоминание»
        bubble.setVisibility(View.VISIBLE);
        bubble.setText("\u23F0 Напоминание");
        bubble.setTypeface(AppTheme.font(a, Typeface.BOLD));
        box.setTag(Boolean.TRUE);
        // Removes the leading alarm sign and following spaces, so "⏰ Купить хлеб" is quoted as
        // "Купить хлеб".
        String text = msg.content.replaceFirst("^\u23F0\\s*", "");

        JSONObject ref = c.optJSONObject("ref");
        String who = "";
        // A ref with ok shows its sender and age. A ref without ok shows "Сообщение удалено". With
        // no ref the header is empty, and quote leaves it out.
        if (ref != null && ref.optBoolean("ok")) {
            who = ref.optString("sender_name", "");
            java.util.Date t = ChatActivity.parseServerTime(ref.isNull("timestamp") ? null : ref.optString("timestamp", null));
            if (t != null) who += " \u00B7 " + ago(t.getTime(), Calendar.getInstance());
        } else if (ref != null) {
            who = "Сообщение удалено";
        }
        box.setVisibility(View.VISIBLE);

        // цитата: полоса слева + фон surface
        LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ql.topMargin = Ui.dp(a, 4f); ql.bottomMargin = Ui.dp(a, 8f);
        box.addView(quote(a, who, text, AppTheme.surface(a), big), ql);

        // "done" shows a check line, and "snoozed" with a parseable snooze_at shows the new time.
        // Any other state gets no status line.
        String st = c.optString("state", "");
        // статус Готово / Перенесено
        if ("done".equals(st)) {
            box.addView(tv(a, "\u2713 Готово", big ? 15 : 13, AppTheme.text(a), true));
        } else if ("snoozed".equals(st) && !c.isNull("snooze_at")) {
            java.util.Date snoozeAt = ChatActivity.parseServerTime(c.optString("snooze_at", null));
            if (snoozeAt != null) box.addView(tv(a, "\u23F0 Перенесено: " + when(snoozeAt.getTime(), Calendar.getInstance()), big ? 15 : 13, AppTheme.text(a), true));
        }

        LinearLayout r1 = new LinearLayout(a); r1.setOrientation(LinearLayout.HORIZONTAL);
        if (st.isEmpty()) {     // Готово / Ещё через час — пока не тронуто
            r1.addView(btn(a, "Готово \u2713", true, big, v -> act(a, msg, c, "done", refresh)), btnLp(a));
            // The snooze button appears only while the card's alive flag is true.
            if (c.optBoolean("alive")) r1.addView(btn(a, "Ещё через час", false, big, v -> act(a, msg, c, "snooze", refresh)), btnLp(a));
        }
        if (r1.getChildCount() > 0) box.addView(r1);

        // The jump button is shown even for a deleted reference; go then just shows a toast.
        if (ref != null) {
            LinearLayout r2 = new LinearLayout(a); r2.setOrientation(LinearLayout.HORIZONTAL);
            r2.addView(btn(a, "К сообщению", false, big, v -> go(a, ref)), btnLp(a));
            box.addView(r2);
        }
    }

    private static LinearLayout.LayoutParams btnLp(Context a) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves 6 dp to the right of and below each button.
        p.rightMargin = Ui.dp(a, 6f); p.bottomMargin = Ui.dp(a, 6f); return p;
    }

    private static TextView btn(Context a, String s, boolean accent, boolean big, View.OnClickListener click) {
        TextView b = tv(a, s, big ? 16 : 14, accent ? AppTheme.onAccent(a) : AppTheme.text(a), true);
        // Minimum height of 48 dp for a comfortable touch target. Accent buttons are filled and
        // the others are outlined.
        b.setGravity(Gravity.CENTER); b.setMinHeight(Ui.dp(a, 48f)); b.setMinimumHeight(Ui.dp(a, 48f));
        b.setPadding(Ui.dp(a, 12f), Ui.dp(a, 6f), Ui.dp(a, 12f), Ui.dp(a, 6f));
        b.setBackground(box(a, accent ? AppTheme.accent(a) : AppTheme.surface(a), accent ? AppTheme.accent(a) : AppTheme.line(a), 14));
        b.setClickable(true); b.setFocusable(true); b.setContentDescription(s);
        b.setOnClickListener(click);
        return b;
    }

    /** Готово / Ещё через час. */
    private static void act(Activity a, ApiClient.MessageDto msg, JSONObject c, String what, Runnable refresh) {
        int myId = new SessionPrefs(a).getUserId();
        // The snooze request needs the schedule id from the card; optInt gives 0 if it is missing.
        int sid = c.optInt("sched_id");
        Context app = a.getApplicationContext();
        String text = msg.content != null ? msg.content.replaceFirst("^\u23F0\\s*", "") : "";
        SiteExtras.call(a, (api, token) -> {
            if ("done".equals(what)) return api.callJson(token, "POST", "/reminders/cards/" + msg.id + "/done", new JSONObject());
            // A snooze always moves the reminder by 60 minutes and names the card message.
            JSONObject p = new JSONObject(); p.put("minutes", 60); p.put("card_message_id", msg.id);
            try {
                return api.callJson(token, "POST", "/schedule/" + sid + "/snooze", p);
            } catch (ApiClient.ApiException ex) {
                // On 404 the card is marked not alive on the main thread and re-rendered, which
                // hides the snooze button. The error is rethrown so SiteExtras still reports the
                // failure.
                if (ex.code == 404) MAIN.post(() -> { try { c.put("alive", false); } catch (Exception ignore) {} if (refresh != null) refresh.run(); });
                throw ex;
            }
        }, r -> {
            try {
                // For "done" only the local state changes. For a snooze, the alarm is re-armed
                // under the same schedule id at the server's send_at.
                if ("done".equals(what)) { c.put("state", "done"); }
                else {
                    // правду берём с сервера — ему виднее, куда встал сдвиг
                    c.put("state", "snoozed"); c.put("snooze_at", r.optString("send_at"));
                    java.util.Date sendAt = ChatActivity.parseServerTime(r.optString("send_at", null));
                    if (sendAt != null) { ReminderAlarms.arm(app, myId, sid, sendAt.getTime(), text); SiteExtras.toast(a, "Напомню: " + when(sendAt.getTime(), Calendar.getInstance())); }
                }
            } catch (Exception ignore) {}
            // Runs even if updating the card failed, so the row always re-renders.
            if (refresh != null) refresh.run();
        }, "Не получилось");
    }

    private static void go(Activity a, JSONObject ref) {
        // A deleted or missing reference only shows a toast.
        if (ref == null || !ref.optBoolean("ok")) { SiteExtras.toast(a, "Сообщение удалено"); return; }
        Intent i = new Intent(a, ChatActivity.class);
        // A positive group id takes priority over the peer. With neither one positive, nothing
        // opens.
        int gid = ref.isNull("group_id") ? 0 : ref.optInt("group_id", 0);
        if (gid > 0) { i.putExtra("kind", "group"); i.putExtra("id", gid); }
        else {
            int peer = ref.isNull("peer_id") ? 0 : ref.optInt("peer_id", 0);
            if (peer <= 0) return;
            i.putExtra("kind", "user"); i.putExtra("id", peer);
        }
        i.putExtra("title", ref.optString("chat_title", "Чат"));
        // ChatActivity is asked to scroll to the referenced message's id.
        i.putExtra("scroll_to_message", ref.optInt("id"));
        a.startActivity(i);
    }
}
