/*
 * Keeps each signed-in account's quick-reply settings in static fields and syncs them with the
 * server: an enabled flag, an asked flag and up to ten short reply texts. The settings are cached
 * in SharedPreferences as one JSON string per user id. Every state getter first calls restore,
 * which resets and reloads the fields whenever the session's user id changes, so the static state
 * follows the current account. GET and PUT on /me/quick-replies run on background threads. Their
 * answers pass through apply, which updates the fields and bumps version, and then remember, which
 * writes the cache; callbacks are posted to the main thread. The UI part shows a one-time opt-in
 * dialog and an editor dialog that works on a copy of the list and saves it by PUT.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Быстрые ответы: короткие готовые реплики, которые показываются над строкой ввода
 * и отправляются одним нажатием.
 *
 * Кэш лежит в SharedPreferences, завязан на user_id и перечитывается при смене
 * аккаунта.
 */
final class QuickReplies {

    /**
     * Preferences file name; inside it, each account's cached JSON lives under the key "u_" plus
     * its user id.
     */
    private static final String PREFS = "7ya_qr2";
    /**
     * Caps the list both when a server answer is parsed in apply and when the editor's add button
     * adds a row.
     */
    static final int MAX_ITEMS = 10;
    /**
     * Applied only by the editor's per-field LengthFilter; apply does not shorten texts that come
     * from the server.
     */
    static final int MAX_LEN = 100;

    /**
     * Background threads post their callbacks through this handler so UI code runs on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean loaded;
    private static boolean confirmed;   // ответ сервера пришёл хоть раз в этой сессии
    private static boolean loading;
    private static long confirmedAt;    // когда последний раз получили ответ сервера
    private static long failAt;         // когда последний раз запрос не удался
    /**
     * Account whose state the fields currently hold; restore compares the session's user id
     * against it, and -1 makes the next call reload.
     */
    private static int uid = -1;
    private static boolean enabled;
    private static boolean asked;
    /**
     * Starts as the defaults and is reset to them on every account change; an account with no
     * cache keeps them.
     */
    private static List<String> items = new ArrayList<>(Arrays.asList(QuickReplyDefaults.CHIPS));

    /**
     * Номер версии списка. Растёт при каждом применении ответа сервера
     * и при сбросе кэша.
     */
    static volatile int version = 0;

    /** Получен ли уже список (из кэша или с сервера). */
    static boolean loaded(Context c) { restore(c); return loaded; }

    /** Есть ли у нас хоть один ответ с сервера в этой сессии. */
    static boolean confirmed(Context c) { restore(c); return confirmed; }

    /** Спрашивали ли уже этого пользователя: включить ли ответы. */
    static boolean asked(Context c) { restore(c); return asked; }

    /** Включены ли ответы. */
    static boolean enabled(Context c) { restore(c); return enabled; }

    /** Текущий список. Копия, чтобы вызывающий не менял исходный. */
    static synchronized List<String> items(Context c) {
        // Reloads for the current account first, then hands out a fresh list so callers can edit
        // it freely.
        restore(c); return new ArrayList<>(items);
    }

    /** Сбросить кэш при выходе из аккаунта. */
    static synchronized void forget(Context c) {
        // clear() removes the cache of every account in this file, not only the current one.
        prefs(c).edit().clear().apply();
        uid = -1;
        // Lets the opt-in dialog appear again for the next account in the same process.
        askShown = false;
        asked = enabled = confirmed = loaded = false;
        items = new ArrayList<>(Arrays.asList(QuickReplyDefaults.CHIPS));
        // Bumped so anything comparing version sees the list has changed back to the defaults.
        version++;
    }

    /** Перечитать кэш, если сменился аккаунт. */
    private static synchronized void restore(Context c) {
        int id = new SessionPrefs(c).getUserId();
        // Same account: the fields are already current, and nothing is reread.
        if (id == uid) return;
        uid = id;
        // Resets before reading, so a missing or unreadable cache leaves the defaults with loaded
        // false.
        asked = enabled = confirmed = loaded = false;
        items = new ArrayList<>(Arrays.asList(QuickReplyDefaults.CHIPS));
        try {
            String s = prefs(c).getString("u_" + id, null);
            // apply marks the data confirmed, but a cache copy is not a server answer from this
            // session, so confirmed is cleared again; loaded stays true.
            if (s != null) { apply(new JSONObject(s)); confirmed = false; }
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context c) {
        // Uses the application context so no Activity is held while the preferences are open.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Подзаголовок настройки «Быстрые ответы» по текущему состоянию. */
    static String subtitle(Context c) {
        restore(c);
        // Until something is loaded the setting shows only a general hint; for example, enabled
        // with 3 items gives "Включены · 3 ответа".
        if (!loaded) return "Над полем ввода, когда задали вопрос";
        int n = items.size();
        if (enabled) return "Включены · " + n + " " + plural(n);
        return asked ? "Выключены" : "Пока не выбрано";
    }

    /** Подзаголовок строки «Мои быстрые ответы». */
    static String listSubtitle(Context c) {
        restore(c);
        int n = items.size();
        if (!loaded) return "Добавить, изменить, удалить";
        return n + " " + plural(n) + " · один список на все чаты";
    }

    /** Слово «ответ» по числу: 1 ответ, 2 ответа, 5 ответов. */
    static String plural(int n) {
        // Russian noun forms by the last two digits: 1 and 21 take "ответ"; 2 to 4 and 22 to 24
        // take "ответа"; 11 to 14, 0 and 5 to 9 take "ответов". For example, 112 has mod10 2 but
        // mod100 12, so it falls through to "ответов".
        int mod100 = n % 100, mod10 = n % 10;
        if (mod10 == 1 && mod100 != 11) return "ответ";
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) return "ответа";
        return "ответов";
    }

    /**
     * Missing flags read as false. A missing "items" array keeps the current list. Empty entries
     * are skipped, and parsing stops once ten non-empty texts are collected, so ["", "Ок"] gives a
     * one-item list.
     */
    private static synchronized void apply(JSONObject j) {
        enabled = j.optBoolean("enabled", false);
        asked = j.optBoolean("asked", false);
        JSONArray a = j.optJSONArray("items");
        if (a != null) {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < a.length() && l.size() < MAX_ITEMS; i++) {
                String s = a.optString(i, "");
                if (!s.isEmpty()) l.add(s);
            }
            items = l;
        }
        loaded = true;
        confirmed = true;
        // Used by refresh's throttle for background calls.
        confirmedAt = System.currentTimeMillis();
        version++;
    }

    /**
     * Called only after the caller has checked that uid still matches the account that sent the
     * request, so the key written belongs to that account.
     */
    private static void remember(Context c, JSONObject j) {
        try {
            // Кэшируем уже применённое состояние, а не сырой ответ сервера.
            JSONObject own = new JSONObject()
                    .put("enabled", enabled)
                    .put("asked", asked)
                    .put("items", new JSONArray(items));
            prefs(c).edit().putString("u_" + uid, own.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Получить настройки с сервера в фоновом потоке.
     *
     * Защиты от лишних запросов:
     *  - loading: пока идёт запрос, второй не запускаем;
     *  - без onFail (фоновый вызов) не ходим, если ответ получен меньше минуты назад
     *    или запрос не удался меньше 20 секунд назад.
     */
    static void refresh(Context ctx, Runnable onLoaded, Runnable onFail) {
        // The background thread keeps only the application context, so a closed Activity is not
        // held alive.
        Context a = ctx.getApplicationContext();
        restore(a);
        String token = new SessionPrefs(a).getToken();
        // With no token, or with a request already running, it returns at once and neither
        // callback runs.
        if (token == null || token.isEmpty() || loading) return;
        if (onFail == null) {
            // Фоновый вызов без реакции на ошибку: недавно получили или недавно упало — молчим.
            long now = System.currentTimeMillis();
            // For example, a server answer from 30 seconds ago makes a background call return
            // without a request.
            if (confirmed && now - confirmedAt < 60_000) return;
            if (now - failAt < 20_000) return;
        }
        loading = true;
        // Records which account started the request, so the answer can be checked against the
        // account signed in when it arrives.
        int owner = uid;
        new Thread(() -> {
            boolean ok = false;
            try {
                JSONObject j = new ApiClient().callJson(token, "GET", "/me/quick-replies", null);
                // An answer for an account left meanwhile is not applied to the one signed in now.
                restore(a);
                // If the account changed in the meantime, the answer is dropped, but ok is still
                // set, so onLoaded runs.
                if (uid == owner) { apply(j); remember(a, j); }
                ok = true;
            } catch (Exception e) {
                // Starts the 20-second quiet period that background calls respect.
                failAt = System.currentTimeMillis();
            }
            // Cleared on both paths, so a failed request does not block later ones.
            loading = false;
            Runnable r = ok ? onLoaded : onFail;
            if (r != null) MAIN.post(r);
        }, "7ya-qr2").start();
    }

    /**
     * Receives the outcome on the main thread; error is null on success and user-facing text on
     * failure.
     */
    interface Result { void done(boolean ok, String error); }

    /**
     * Сохранить настройки PUT-запросом. Ответ сервера применяется так же,
     * как ответ GET, и кладётся в кэш.
     */
    static void save(Context ctx, JSONObject body, Result res) {
        Context a = ctx.getApplicationContext();
        restore(a);
        // Unlike refresh, it neither checks the token nor waits for the loading flag; each call
        // starts its own request.
        String token = new SessionPrefs(a).getToken();
        int owner = uid;
        new Thread(() -> {
            try {
                JSONObject j = new ApiClient().callJson(token, "PUT", "/me/quick-replies", body);
                restore(a);
                if (uid == owner) { apply(j); remember(a, j); }
                // Reports success even when the answer was dropped because the account changed.
                MAIN.post(() -> { if (res != null) res.done(true, null); });
            } catch (ApiClient.ApiException e) {
                // Shows the server's message when it has one, and a generic save error otherwise.
                String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                        ? e.getMessage() : "Не получилось сохранить";
                MAIN.post(() -> { if (res != null) res.done(false, msg); });
            } catch (Exception e) {
                // Any other failure, such as an I/O error, is reported to the user as a connection
                // problem.
                MAIN.post(() -> { if (res != null) res.done(false, "Нет связи. Попробуйте ещё раз"); });
            }
        }, "7ya-qr2").start();
    }

    /** Включить или выключить быстрые ответы. */
    static void setEnabled(Context ctx, boolean on, Result res) {
        try {
            // JSONObject.put declares a checked JSONException. If it is thrown, failure is
            // reported at once on the caller's thread rather than posted.
            save(ctx, new JSONObject().put("enabled", on), res);
        } catch (Exception e) {
            if (res != null) res.done(false, "Не получилось сохранить");
        }
    }

    /**
     * Process-wide guard: after the dialog has been shown once, it is not shown again until
     * forget, even if it was closed without a choice.
     */
    private static boolean askShown;

    /**
     * Спросить, включить ли быстрые ответы, если этого пользователя ещё не спрашивали.
     *
     * Возвращает true, если диалог показали. after зовём после успешного
     * сохранения ответа.
     */
    static boolean maybeAsk(Activity a, Runnable after) {
        if (a.isFinishing() || a.isDestroyed()) return false;
        // A fresh server answer is required, so the asked flag is the server's current value
        // rather than a cached one.
        if (!confirmed(a) || asked(a) || askShown) return false;
        askShown = true;
        // Simple mode or large text switches every size below to the bigger variant.
        boolean big = UiPrefs.isSimple(a) || UiPrefs.isLargeText(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(a, 22);
        col.setPadding(p, Ui.dp(a, 18), p, Ui.dp(a, 10));

        col.addView(Ui.text(a, "Быстрые ответы", big ? 23f : 20f, R.color.theme_text, true));
        String[] body = new String[]{
                "Это готовые короткие ответы-кнопки. Когда в чате вам задают вопрос, "
                + "они появляются над полем ввода. Например: «Едем 🚗», «Через 15 минут», «Ок 👍».",
                "Как пользоваться: нажмите на кнопку — ответ сразу отправится. Печатать ничего не нужно.",
                "Свои ответы можно придумать и поменять: Настройки → «Быстрые ответы». "
                + "Там же их можно выключить в любой момент."};
        for (String s : body) {
            TextView t = Ui.text(a, s, big ? 19f : 15f, R.color.theme_text, false);
            t.setPadding(0, Ui.dp(a, 8), 0, 0);
            col.addView(t);
        }

        TextView q = Ui.text(a, "Включить быстрые ответы?", big ? 19f : 16f, R.color.theme_text, true);
        q.setPadding(0, Ui.dp(a, 14), 0, 0);
        col.addView(q);

        // The click listener is created before the dialog exists, so it reaches the dialog later
        // through this one-element array.
        final AlertDialog[] dlg = new AlertDialog[1];
        Button yes = new Button(a);
        Button no = new Button(a);
        yes.setText("Включить");
        no.setText("Не нужно");
        Ui.bigButton(yes, false, false, big);
        Ui.bigButton(no, true, false, big);
        col.addView(yes);
        col.addView(no);

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        View.OnClickListener click = v -> {
            boolean ok = v == yes;
            // Both buttons stay disabled until the save answers, which blocks double taps and
            // conflicting choices.
            yes.setEnabled(false);
            no.setEnabled(false);
            setEnabled(a, ok, (saved, err) -> {
                if (saved) {
                    if (dlg[0] != null) dlg[0].dismiss();
                    if (after != null) after.run();
                } else {
                    yes.setEnabled(true);
                    no.setEnabled(true);
                    Toast.makeText(a, err, Toast.LENGTH_LONG).show();
                }
            });
        };
        yes.setOnClickListener(click);
        no.setOnClickListener(click);

        dlg[0] = new AlertDialog.Builder(a).setView(sv).create();
        dlg[0].show();
        // Fonts are applied after show because the window's decor view exists only then.
        if (dlg[0].getWindow() != null) AppTheme.applyFonts(dlg[0].getWindow().getDecorView());
        return true;
    }

    /**
     * Открыть редактор списка. Если список ещё не получен с сервера,
     * сначала загружаем его и только потом открываем.
     */
    static void openEditor(Activity a, Runnable after) {
        // The editor must start from the server's current list. Passing a non-null onFail skips
        // refresh's throttle, and on success the method calls itself again, now with confirmed
        // set.
        if (!loaded(a) || !confirmed(a)) {
            // Both callbacks arrive later through the main handler, so the Activity may already be
            // gone and is checked again.
            refresh(a, () -> { if (!a.isFinishing() && !a.isDestroyed()) openEditor(a, after); },
                     () -> { if (!a.isFinishing() && !a.isDestroyed())
                        Toast.makeText(a, "Не получилось загрузить список. Проверьте связь", Toast.LENGTH_LONG).show(); });
            return;
        }
        Editor ed = new Editor(a);
        LinearLayout col = ed.build();
        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The buttons are created with null listeners, and Save is wired after show through
        // getButton; an AlertDialog dismisses itself on its own button listeners, so this keeps it
        // open while saving and after an error.
        AlertDialog d = Ui.dialogButtons(
                new AlertDialog.Builder(a)
                        .setView(sv)
                        .setPositiveButton("Сохранить", null)
                        .setNegativeButton("Отмена", null)
                        .show(), false);
        Button pos = d.getButton(AlertDialog.BUTTON_POSITIVE);
        pos.setOnClickListener(v -> {
            JSONArray out = new JSONArray();
            for (String s : ed.draft) {
                // Collapses runs of whitespace and trims, so " Едем \n скоро " becomes "Едем
                // скоро"; rows left blank are dropped from the request.
                String t = s == null ? "" : s.replaceAll("\\s+", " ").trim();
                if (!t.isEmpty()) out.put(t);
            }
            // Disabled while the request runs, so repeated taps cannot send duplicate PUTs.
            pos.setEnabled(false);
            try {
                JSONObject body = new JSONObject().put("items", out);
                // Если ещё не спрашивали — сохранение списка заодно включает ответы.
                if (!asked(a)) body.put("enabled", true);
                save(a, body, (saved, err) -> {
                    pos.setEnabled(true);
                    if (saved) {
                        d.dismiss();
                        Toast.makeText(a, "Сохранено", Toast.LENGTH_SHORT).show();
                        if (after != null) after.run();
                    } else {
                        Toast.makeText(a, err, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) { pos.setEnabled(true); }
        });
    }

    /** Редактор списка: правит черновик и следит за лимитом количества. */
    private static final class Editor {
        final Activity a;
        final boolean big;
        /**
         * Works on a copy from items(), so edits reach the cached list only through a successful
         * save and apply.
         */
        final List<String> draft;
        /**
         * These three views are created in build; render uses them, so build must run before any
         * render.
         */
        LinearLayout list;
        TextView count;
        Button add;

        Editor(Activity a) {
            this.a = a;
            this.big = UiPrefs.isSimple(a) || UiPrefs.isLargeText(a);
            this.draft = items(a);
        }

        LinearLayout build() {
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 4));

            col.addView(Ui.text(a, "Мои быстрые ответы", big ? 22f : 19f, R.color.theme_text, true));

            TextView hint = Ui.text(a,
                    "Они появляются над полем ввода, когда вам задали вопрос. Список один на все чаты "
                    + "и группы, его видите только вы.", big ? 17f : 14f, R.color.theme_text_muted, false);
            hint.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
            col.addView(hint);

            list = new LinearLayout(a);
            list.setOrientation(LinearLayout.VERTICAL);
            col.addView(list);

            count = Ui.text(a, "", big ? 15f : 13f, R.color.theme_text_muted, false);
            count.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 4));
            col.addView(count);

            add = tool("+ Добавить ответ");
            Button std = tool("Вернуть стандартные");
            col.addView(add);
            col.addView(std);

            add.setOnClickListener(v -> {
                // Repeats the limit check, because render only dims and disables the button.
                if (draft.size() >= MAX_ITEMS) return;
                draft.add("");
                // Rebuilds the rows and focuses the new empty one.
                render(draft.size() - 1);
            });
            std.setOnClickListener(v -> {
                // Restores the defaults only in the draft; nothing is stored until Save.
                draft.clear();
                draft.addAll(Arrays.asList(QuickReplyDefaults.CHIPS));
                render(-1);
            });

            render(-1);
            return col;
        }

        /**
         * Outlined full-width action button at least 48dp tall.
         */
        private Button tool(String t) {
            Button b = new Button(a);
            b.setText(t);
            b.setAllCaps(false);
            b.setTextSize(big ? 17f : 15f);
            b.setTextColor(AppTheme.text(a));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(a, 12));
            bg.setStroke(Ui.dp(a, 1), AppTheme.line(a));
            b.setBackground(bg);
            b.setMinHeight(Ui.dp(a, 48));
            // Sets both the TextView minimum and the View minimum, because the two are kept
            // separately and the larger one wins.
            b.setMinimumHeight(Ui.dp(a, 48));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(a, 6);
            b.setLayoutParams(lp);
            return b;
        }

        /** Маленькая кнопка со значком в строке ответа. */
        private TextView mini(String glyph, String desc, boolean enabled, View.OnClickListener click) {
            TextView t = Ui.text(a, glyph, 20f, R.color.theme_text, false);
            t.setGravity(Gravity.CENTER);
            int w = Ui.dp(a, 44), h = Ui.dp(a, big ? 56 : 48);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            lp.leftMargin = Ui.dp(a, 4);
            t.setLayoutParams(lp);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(a, 12));
            bg.setStroke(Ui.dp(a, 1), AppTheme.line(a));
            t.setBackground(bg);
            t.setContentDescription(desc);
            t.setAlpha(enabled ? 1f : 0.3f);
            t.setClickable(enabled);
            t.setFocusable(enabled);
            if (enabled) t.setOnClickListener(click);
            return t;
        }

        /**
         * Rebuilds every row from draft; focusAt is the index of the row to focus and open the
         * keyboard on, and -1 means none.
         */
        void render(int focusAt) {
            list.removeAllViews();
            EditText toFocus = null;
            for (int i = 0; i < draft.size(); i++) {
                // Each row's index is fixed at build time; every move, delete, add or reset calls
                // render again, so the index keeps matching draft.
                final int pos = i;

                LinearLayout row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Ui.dp(a, 6);
                row.setLayoutParams(lp);

                EditText e = Ui.input(a, "Например: Буду через час", big);
                e.setText(draft.get(i));
                // Длину режем сразу при вводе.
                e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LEN)});
                e.setContentDescription("Быстрый ответ " + (i + 1));
                e.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Writes each keystroke into the draft; the bound check skips an index
                        // that is no longer in the list.
                        if (pos < draft.size()) draft.set(pos, s.toString());
                    }
                });
                row.addView(e, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // The first row gets a disabled up arrow and the last row a disabled down arrow,
                // so swap is never asked to cross an end.
                row.addView(mini("↑", "Выше, ответ " + (i + 1), i > 0, v -> { swap(pos, pos - 1); render(-1); }));
                row.addView(mini("↓", "Ниже, ответ " + (i + 1), i < draft.size() - 1, v -> { swap(pos, pos + 1); render(-1); }));
                row.addView(mini("×", "Удалить ответ " + (i + 1), true, v -> { draft.remove(pos); render(-1); }));

                list.addView(row);
                if (i == focusAt) toFocus = e;
            }

            // For example, 3 items show "3 из 10", while 10 show "10 из 10 — больше добавить
            // нельзя" and dim the add button.
            int left = MAX_ITEMS - draft.size();
            count.setText(draft.isEmpty()
                    ? "Список пуст — быстрые ответы показываться не будут"
                    : draft.size() + " из " + MAX_ITEMS + (left > 0 ? "" : " — больше добавить нельзя"));
            add.setEnabled(left > 0);
            add.setAlpha(left > 0 ? 1f : 0.4f);

            if (toFocus != null) {
                final EditText f = toFocus;
                // Posted, so focus and the keyboard request run after the new row is attached to
                // the window.
                f.post(() -> {
                    f.requestFocus();
                    InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) im.showSoftInput(f, 0);
                });
            }
        }

        private void swap(int i, int j) {
            // Out-of-range positions, such as swap(0, -1), leave the draft unchanged.
            if (i < 0 || j < 0 || i >= draft.size() || j >= draft.size()) return;
            String t = draft.get(i);
            draft.set(i, draft.get(j));
            draft.set(j, t);
        }
    }

    /**
     * Not instantiable; all state and behaviour are static.
     */
    private QuickReplies() {}
}
