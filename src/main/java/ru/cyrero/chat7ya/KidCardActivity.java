/*
 * Parent's screen for one child account. load fetches the card in the background; show rebuilds
 * every row and keeps the card in child for the dialogs. Every edit goes through change, which
 * runs one backend call with the session token off the main thread and toasts the error or done
 * text. It then refreshes KidMode and reloads, so the screen redraws from the server. Form dialogs
 * check input locally and stay open on error. The allow dialog debounces search and uses searchSeq
 * to drop stale replies. onDestroy cancels posted work.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Карточка детского аккаунта для родителя: родители, кому разрешено писать, и всё, что родитель
 * может поменять — имя, разрешения, пароль, выход везде, второй родитель, удаление.
 * Открывается из «Дети» с extra child_id.
 */
public class KidCardActivity extends BaseScreen {

    /**
     * Single thread, so this screen's background calls run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Delivers background results to views and runs the 350 ms search debounce.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * From the child_id extra; 0 when absent, which makes onCreate finish.
     */
    private int childId;
    /**
     * Read once in onCreate; picks the larger size of each font pair used below.
     */
    private boolean large;
    private TextView status;
    private LinearLayout box;
    /** The card last shown; dialogs take names from it. */
    private ApiClient.UserDto child;
    /** Search replies older than the last edit are dropped. */
    private int searchSeq;

    /** Одно изменение на сервере. */
    interface Change { void run(String token) throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout when requireSession() reports false; onResume makes its own
        // session check.
        if (!requireSession()) return;
        childId = getIntent().getIntExtra("child_id", 0);
        setupScreen("Детский аккаунт");
        // A missing or non-positive id finishes the screen after the toolbar is set up but before
        // the layout is built.
        if (childId <= 0) { finish(); return; }
        large = UiPrefs.isLargeText(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, Ui.dp(this, 8), p, p);
        status = Ui.text(this, "Загрузка…", large ? 17 : 15, R.color.theme_text_muted, false);
        col.addView(status);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        col.addView(box, Ui.matchWrap());
        scroll.addView(col);
        // Height 0 with weight 1 lets the scroll view take the remaining space of content.
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate never calls load, so this first resume is what fills the card; each later
        // resume reloads it.
        if (session != null && session.hasSession() && childId > 0) load();
    }

    void load() {
        // The token is read on the main thread before the hop; the response is parsed in the
        // background.
        String token = session.getToken();
        io.execute(() -> {
            try {
                ApiClient.UserDto c = KidMode.parse(KidMode.backend().child(token, childId));
                main.post(() -> { if (!isFinishing()) show(c); });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    if (isFinishing()) return;
                    // Удалён (или не наш) — карточке показывать нечего.
                    if (e.code == 404) {
                        Toast.makeText(this, "Этого детского аккаунта больше нет", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // Other API errors show the server message in the status line and leave any
                    // card already drawn in place.
                    status.setVisibility(View.VISIBLE);
                    status.setText(e.getMessage());
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (isFinishing()) return;
                    status.setVisibility(View.VISIBLE);
                    // Any failure other than an API error is treated as lost connection.
                    status.setText("Нет связи с сервером");
                });
            }
        });
    }

    private void show(ApiClient.UserDto c) {
        // Stored before building, so dialogs opened from these chips read this card.
        child = c;
        status.setVisibility(View.GONE);
        // A full rebuild, so repeated loads never duplicate rows.
        box.removeAllViews();
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(c.displayName());

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.avatar(this, c.displayName(), c.avatarUrl, false, 64, c.id));
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Ui.dp(this, 14), 0, 0, 0);
        TextView name = Ui.text(this, c.displayName(), large ? 21 : 19, R.color.theme_text, true);
        name.setTag("kid_card_name");
        names.addView(name);
        names.addView(Ui.text(this, "логин: " + c.username, large ? 15 : 13, R.color.theme_text_muted, false));
        head.addView(names);
        box.addView(head, Ui.matchWrap());
        addChip("Изменить имя", "kid_card_rename", this::showRename);
        // Only a note; the delete button is still shown.
        if (c.waitingOtherParents) {
            box.addView(Ui.text(this, "Удаление ждёт согласия других родителей.",
                    large ? 16 : 14, R.color.theme_text_muted, false));
        }

        section("Родители");
        // Removing a parent needs confirmation, unlike allowed contacts. For the creator rm is
        // null, so person draws no ✕.
        for (ApiClient.UserDto pa : c.parents) {
            // Создателя аккаунта убрать нельзя.
            Runnable rm = pa.id == c.creatorId ? null : () -> confirm(
                    "Убрать «" + pa.displayName() + "» из родителей?", "Убрать",
                    t -> KidMode.backend().removeParent(t, childId, pa.id), null);
            person(pa, "kid_parent_" + pa.id, rm);
        }
        // max_parents 0 means the server sets no limit.
        if (c.maxParents <= 0 || c.parents.size() < c.maxParents) {
            // Example: with maxParents 2, two parents hide the chip and one parent shows it.
            addChip("+ Добавить родителя", "kid_parent_add", this::showAddParent);
        }

        section("Кому можно писать (" + c.allowed.size() + ")");
        // With an empty list the section still gets a note that only parents can write.
        if (c.allowed.isEmpty()) {
            box.addView(Ui.text(this, "Пока только родителям.", large ? 16 : 14,
                    R.color.theme_text_muted, false));
        }
        for (ApiClient.UserDto a : c.allowed) {
            // ✕ on an allowed contact disallows at once, with no confirmation and no done text.
            person(a, "kid_allowed_" + a.id,
                    () -> change(t -> KidMode.backend().disallow(t, childId, a.id), null));
        }
        addChip("+ Разрешить писать…", "kid_allow_add", this::showAllow);

        section("Вход");
        addChip("Сменить пароль", "kid_card_password", this::showPassword);
        addChip("Выйти на всех устройствах", "kid_card_logout", () -> confirm(
                "Выйти из аккаунта «" + c.displayName() + "» на всех устройствах?", "Выйти",
                t -> KidMode.backend().logoutAll(t, childId), "Вход на всех устройствах сброшен"));

        // A red text button on a transparent background; it opens the password-confirmed form
        // rather than deleting.
        Button del = new Button(this);
        del.setText("Удалить детский аккаунт");
        del.setAllCaps(false);
        del.setTextColor(Ui.DANGER);
        del.setBackgroundColor(0x00000000);
        del.setTag("kid_card_delete");
        del.setOnClickListener(v -> showDelete());
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dlp.topMargin = Ui.dp(this, 20);
        box.addView(del, dlp);
    }

    private void section(String title) {
        TextView t = Ui.text(this, title, large ? 17 : 15, R.color.theme_text, true);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        box.addView(t);
    }

    private void addChip(String label, String tag, Runnable onClick) {
        Button b = MoreActivity.chip(this, label, large);
        b.setTag(tag);
        b.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        box.addView(b, lp);
    }

    /** Строка человека; «✕» — только если его можно убрать. */
    private void person(ApiClient.UserDto u, String tag, Runnable remove) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.bg_row);
        int rp = Ui.dp(this, 12);
        row.setPadding(rp, Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        row.setTag(tag);
        row.addView(Ui.avatar(this, u.displayName(), u.avatarUrl, false, 40, u.id));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(rp, 0, 0, 0);
        texts.addView(Ui.text(this, u.displayName(), large ? 17 : 15, R.color.theme_text, false));
        texts.addView(Ui.text(this, "@" + u.username, large ? 14 : 12, R.color.theme_text_muted, false));
        // Width 0 with weight 1 gives the texts the free space and pushes ✕ to the row end.
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (remove != null) {
            TextView x = Ui.text(this, "✕", 18, R.color.theme_text_muted, false);
            x.setGravity(Gravity.CENTER);
            x.setTag(tag + "_remove");
            x.setContentDescription("Убрать");
            x.setOnClickListener(v -> remove.run());
            // ✕ gets a 44 dp square, a larger tap area than the glyph itself.
            int ds = Ui.dp(this, 44);
            row.addView(x, new LinearLayout.LayoutParams(ds, ds));
        }
        MoreActivity.addSpaced(box, row, 8);
    }

    /**
     * Отправляет изменение, затем освежает карточку и флаги KidMode — и при успехе, и при
     * ошибке (её текст показывается).
     */
    void change(Change fn, String doneText) {
        // The token is captured on the main thread and handed to fn on io.
        String token = session.getToken();
        io.execute(() -> {
            String err = null;
            try { fn.run(token); }
            catch (ApiClient.ApiException e) { err = e.getMessage(); }
            catch (Exception e) { err = "Нет связи с сервером"; }
            String er = err;
            main.post(() -> {
                if (isFinishing()) return;
                // An error wins over doneText; with no error and a null doneText no toast is
                // shown.
                String msg = er != null ? er : doneText;
                if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                // Refresh and reload run after success and failure alike, so the card shows the
                // server state either way.
                KidMode.refresh(this, null);
                load();
            });
        });
    }

    private void confirm(String message, String okLabel, Change fn, String doneText) {
        // The positive button passes fn to change; the true flag is the same one form passes only
        // for the delete form.
        Ui.dialogButtons(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(okLabel, (d, w) -> change(fn, doneText))
                .setNegativeButton("Отмена", null)
                .show(), true);
    }

    // ------------------------------------------------------------ диалоги

    /** Проверка полей формы: текст ошибки или null, если всё верно и изменение ушло. */
    interface Check { String apply(); }

    private EditText field(LinearLayout col, String hint, String value, int type, String tag) {
        EditText e = Ui.input(this, hint, large);
        e.setInputType(type);
        e.setTag(tag);
        // A null value leaves the field empty with only its hint.
        if (value != null) e.setText(value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        col.addView(e, lp);
        return e;
    }

    private LinearLayout formCol(String note) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        col.setPadding(p, Ui.dp(this, 8), p, 0);
        if (note != null) {
            col.addView(Ui.text(this, note, large ? 15 : 13, R.color.theme_text_muted, false));
        }
        return col;
    }

    /** Диалог-форма: ошибка проверки остаётся в диалоге, иначе он закрывается. */
    private AlertDialog form(String title, LinearLayout col, String okLabel, boolean danger, Check check) {
        // Hidden until a check fails; added last, so it sits below the fields.
        TextView err = Ui.text(this, "", large ? 15 : 13, R.color.theme_text, false);
        err.setTextColor(Ui.DANGER);
        err.setTag("kid_card_error");
        err.setVisibility(View.GONE);
        col.addView(err);
        // A null listener here; the real one is set once the dialog is shown, replacing the
        // default handler that would dismiss it.
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(col)
                .setNegativeButton("Отмена", null)
                .setPositiveButton(okLabel, null)
                .create();
        // The dialog stays open while check returns text; only a null result dismisses it.
        d.setOnShowListener(dlg -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String bad = check.apply();
            if (bad != null) { err.setText(bad); err.setVisibility(View.VISIBLE); return; }
            d.dismiss();
        }));
        d.show();
        // Called after show because getButton returns the buttons only once the dialog is shown.
        Ui.dialogButtons(d, danger);
        return d;
    }

    /**
     * Reached only through a chip that show() adds after setting child, so child is non-null here.
     */
    void showRename() {
        LinearLayout col = formCol(null);
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        EditText first = field(col, "Имя", child.firstName, type, "kid_card_first");
        EditText last = field(col, "Фамилия", child.lastName, type, "kid_card_last");
        form("Имя ребёнка", col, "Сохранить", false, () -> {
            String f = first.getText().toString().trim();
            String l = last.getText().toString().trim();
            // Only the first name is required; an empty last name is sent as is.
            if (f.isEmpty()) return "Напишите имя ребёнка";
            change(t -> KidMode.backend().rename(t, childId, f, l), null);
            return null;
        });
    }

    void showPassword() {
        LinearLayout col = formCol("После смены пароля войдите на телефоне ребёнка с новым паролем.");
        EditText pw = field(col, "Новый пароль", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                "kid_card_new_password");
        form("Новый пароль", col, "Сменить", false, () -> {
            String p = pw.getText().toString();
            // Checked untrimmed, so spaces count: "12345" is refused and "123456" is sent.
            if (p.length() < 6) return "Пароль — минимум 6 символов";
            // Only this change and logout toast a done text; the other forms show their result
            // only through the reload.
            change(t -> KidMode.backend().password(t, childId, p), "Пароль изменён");
            return null;
        });
    }

    void showAddParent() {
        LinearLayout col = formCol("Второй родитель увидит этот аккаунт в своём разделе «Дети».");
        EditText login = field(col, "Логин родителя", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "kid_parent_login");
        form("Добавить родителя", col, "Добавить", false, () -> {
            String lg = login.getText().toString().trim();
            // The login is trimmed, and an empty one keeps the dialog open with an error.
            if (lg.isEmpty()) return "Напишите логин";
            change(t -> KidMode.backend().addParent(t, childId, lg), null);
            return null;
        });
    }

    void showDelete() {
        LinearLayout col = formCol("Аккаунт «" + child.displayName()
                + "» удалится вместе с перепиской. Для подтверждения введите свой пароль.");
        EditText pw = field(col, "Ваш пароль", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "kid_card_own_password");
        form("Удалить детский аккаунт", col, "Удалить", true, () -> {
            String p = pw.getText().toString();
            // The parent's own password, untrimmed, only has to be non-empty; true is the danger
            // flag.
            if (p.isEmpty()) return "Введите свой пароль";
            // If the reload after deleting gets a 404, load toasts that the account is gone and
            // closes the screen.
            change(t -> KidMode.backend().delete(t, childId, p), null);
            return null;
        });
    }

    /** Поиск человека по логину или имени, тап — разрешить ему переписку с ребёнком. */
    void showAllow() {
        // Not built with form: there is no submit button, and a tap on a result acts directly.
        LinearLayout col = formCol(null);
        EditText q = field(col, "Ник, имя или фамилия…", null, InputType.TYPE_CLASS_TEXT, "kid_allow_query");
        LinearLayout found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        col.addView(found, Ui.matchWrap());
        ScrollView sc = new ScrollView(this);
        sc.addView(col);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("Кому разрешить писать")
                .setView(sc)
                .setNegativeButton("Закрыть", null)
                .show();
        Ui.dialogButtons(d, false);
        // A one-element array lets the anonymous watcher replace and cancel the pending search.
        Runnable[] pending = new Runnable[1];
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Each edit bumps searchSeq, so replies to all earlier queries are ignored, even
                // for a search already running.
                int my = ++searchSeq;
                // Debounce: only the last pause in typing reaches the server.
                if (pending[0] != null) main.removeCallbacks(pending[0]);
                // Old results clear at once, and empty text sends nothing.
                found.removeAllViews();
                if (text.isEmpty()) return;
                pending[0] = () -> search(text, my, found, d);
                // Example: typing "ann" quickly gives seq 1, 2, 3 and cancels the first two posts;
                // only seq 3 searches, 350 ms after the last key.
                main.postDelayed(pending[0], 350);
            }
        });
    }

    private void search(String text, int my, LinearLayout found, AlertDialog d) {
        String token = session.getToken();
        io.execute(() -> {
            List<ApiClient.UserDto> list;
            // Any failure, parsing included, becomes null and shows as no connection.
            try { list = KidMode.parseList(KidMode.backend().search(token, text)); }
            catch (Exception e) { list = null; }
            List<ApiClient.UserDto> res = list;
            main.post(() -> {
                // Drops the reply if there was an edit after this query or the screen is
                // finishing.
                if (my != searchSeq || isFinishing()) return;
                found.removeAllViews();
                if (res == null) {
                    found.addView(MoreActivity.muted(this, "Нет связи с сервером", large));
                    return;
                }
                int n = 0;
                for (ApiClient.UserDto u : res) {
                    // Сам ребёнок и те, кому уже можно, в выдаче не нужны.
                    if (u.id == childId || isAllowed(u.id)) continue;
                    TextView row = Ui.text(this, u.displayName() + " · @" + u.username,
                            large ? 18 : 16, R.color.theme_text, false);
                    row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
                    row.setTag("kid_found_" + u.id);
                    // A tap closes the dialog and allows the user; after the reload, isAllowed
                    // hides them from later results.
                    row.setOnClickListener(v -> {
                        d.dismiss();
                        change(t -> KidMode.backend().allow(t, childId, u.id), null);
                    });
                    found.addView(row, Ui.matchWrap());
                    n++;
                }
                // Shown both when the server finds nobody and when every result was filtered out.
                if (n == 0) found.addView(MoreActivity.muted(this, "Никого не нашли", large));
            });
        });
    }

    private boolean isAllowed(int userId) {
        // Checks the last loaded card; before any load, nobody counts as allowed.
        if (child != null) for (ApiClient.UserDto a : child.allowed) if (a.id == userId) return true;
        return false;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending debounce and posted results; shutdownNow discards queued calls and
        // interrupts the running one.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
