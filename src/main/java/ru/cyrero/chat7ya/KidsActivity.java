package ru.cyrero.chat7ya;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * «Дети». Родитель создаёт ребёнку аккаунт, видит список детских аккаунтов
 * и решает входящие запросы на переписку с ребёнком.
 */
public class KidsActivity extends BaseScreen {

    private static final String CACHE_KEY = "kids";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    LinearLayout reqBox;
    private LinearLayout listBox;
    private TextView status;
    private boolean large;

    // Fingerprints of what's currently rendered, so a reload does not rebuild
    // the views when nothing actually changed on the server.
    private String shownKidsFp;
    private String shownReqFp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!requireSession()) return;
        setupScreen("Дети");

        // Внутри детского аккаунта этот экран недоступен.
        if (KidMode.isChild(this)) { finish(); return; }

        large = UiPrefs.isLargeText(this);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, Ui.dp(this, 8), p, p);

        col.addView(Ui.text(this,
                "Детский аккаунт видит и пишет только родителям и тем, кого вы "
                        + "разрешите. Посторонние находят ребёнка по логину или имени, "
                        + "но написать не могут — только попросить разрешение у вас. "
                        + "Переписку ребёнка родители не читают.",
                large ? 16 : 14, R.color.theme_text_muted, false));

        reqBox = new LinearLayout(this);
        reqBox.setOrientation(LinearLayout.VERTICAL);
        reqBox.setTag("kids_requests");
        col.addView(reqBox, Ui.matchWrap());

        status = Ui.text(this, "Загрузка…", large ? 17 : 15,
                R.color.theme_text_muted, false);
        status.setPadding(0, Ui.dp(this, 12), 0, 0);
        col.addView(status);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(listBox, Ui.matchWrap());

        Button add = MoreActivity.chip(this, "+ Добавить ребёнка", large);
        add.setTag("kids_add");
        add.setOnClickListener(v -> showAddDialog());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = Ui.dp(this, 16);
        col.addView(add, alp);

        scroll.addView(col);
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Show the last list instantly (also the offline view).
        try {
            String cached = ChatStore.readExtra(this, session.getUserId(), CACHE_KEY);
            if (cached != null) show(KidMode.parseList(cached));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null && session.hasSession()) load();
    }

    void load() {
        String token = session.getToken();
        io.execute(() -> {
            try {
                String raw = KidMode.backend().children(token);
                List<ApiClient.UserDto> kids = KidMode.parseList(raw);
                try { ChatStore.writeExtra(getApplicationContext(), session.getUserId(), CACHE_KEY, raw); }
                catch (Exception ignored) {}
                // A failure to load requests must not break the screen; the requests already shown
                // stay.
                List<KidMode.Request> reqs;
                try { reqs = KidMode.pendingIncoming(KidMode.backend().requests(token)); }
                catch (Exception ignored) { reqs = null; }
                List<KidMode.Request> rq = reqs;
                main.post(() -> { show(kids); if (rq != null) showRequests(rq); });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    if (listBox.getChildCount() == 0) {
                        listBox.removeAllViews();
                        status.setVisibility(View.VISIBLE);
                        status.setText(e.code == 404
                                ? KidMode.OLD_SERVER
                                : e.getMessage());
                    }
                });
            } catch (Exception e) {
                // Keep the lists already on screen rather than blanking them.
                main.post(() -> {
                    status.setVisibility(View.VISIBLE);
                    status.setText("Нет связи с сервером");
                });
            }
        });
    }

    private void show(List<ApiClient.UserDto> kids) {
        if (isFinishing()) return;
        StringBuilder sb = new StringBuilder();
        if (kids != null) for (ApiClient.UserDto k : kids) {
            sb.append(k.id).append('\u0001').append(k.displayName())
                    .append('\u0001').append(k.username).append('\u0001')
                    .append(k.avatarUrl).append('\u0001')
                    .append(k.allowed != null ? k.allowed.size() : 0).append('\n');
        }
        String fp = sb.toString();
        // The status follows every answer, an unchanged one after a failed load too.
        status.setVisibility(kids.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText("Пока нет детских аккаунтов.");
        if (fp.equals(shownKidsFp) && listBox.getChildCount() > 0) return;
        shownKidsFp = fp;
        listBox.removeAllViews();

        for (ApiClient.UserDto k : kids) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            int rp = Ui.dp(this, 14);
            row.setPadding(rp, Ui.dp(this, 12), rp, Ui.dp(this, 12));
            row.setTag("kid_row_" + k.id);
            row.addView(Ui.avatar(this, k.displayName(), k.avatarUrl, false, 44, k.id));

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Ui.dp(this, 12), 0, 0, 0);
            texts.addView(Ui.text(this, k.displayName(),
                    large ? 19 : 17, R.color.theme_text, true));
            texts.addView(Ui.text(this,
                    "логин: " + k.username + " · разрешено: " + (k.allowed != null ? k.allowed.size() : 0),
                    large ? 15 : 13, R.color.theme_text_muted, false));
            row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.text(this, "›", 22, R.color.theme_text_muted, false));

            row.setOnClickListener(v -> openCard(k.id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 10);
            listBox.addView(row, lp);
        }
    }

    // ---------------------------------------------- запросы на переписку

    /**
     * Входящие запросы на переписку с ребёнком: разрешить, отказать или
     * заблокировать отправителя.
     */
    void showRequests(List<KidMode.Request> reqs) {
        if (isFinishing() || reqBox == null) return;
        StringBuilder sig = new StringBuilder();
        if (reqs != null) for (KidMode.Request r : reqs) {
            sig.append(r.id).append('\u0001').append(r.fromName).append('\u0001')
                    .append(r.childName).append('\u0001').append(r.note).append('\n');
        }
        String fp = sig.toString();
        if (fp.equals(shownReqFp) && (reqBox.getChildCount() > 0 || (reqs != null && reqs.isEmpty()))) return;
        shownReqFp = fp;
        reqBox.removeAllViews();
        if (reqs.isEmpty()) return;

        boolean big = large || UiPrefs.isSimple(this);
        TextView head = Ui.text(this, "Запросы на переписку (" + reqs.size() + ")",
                big ? 17 : 15, R.color.theme_text, true);
        head.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        reqBox.addView(head);

        for (KidMode.Request r : reqs) {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundResource(R.drawable.bg_row);
            int rp = Ui.dp(this, 14);
            box.setPadding(rp, Ui.dp(this, 12), rp, Ui.dp(this, 12));
            box.setTag("kid_request_" + r.id);

            String line = r.fromName + " (@" + r.fromLogin + ") просит разрешения писать: " + r.childName;
            box.addView(Ui.text(this, line, big ? 18 : 16, R.color.theme_text, false));
            if (!r.note.isEmpty()) {
                TextView note = Ui.text(this, r.note, big ? 16 : 14, R.color.theme_text_muted, false);
                note.setPadding(0, Ui.dp(this, 6), 0, 0);
                box.addView(note);
            }

            LinearLayout acts = new LinearLayout(this);
            acts.setOrientation(big ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            acts.setPadding(0, Ui.dp(this, 8), 0, 0);
            acts.addView(reqButton("Разрешить", 0xFF6F9A62, 0xFFFFFFFF, big,
                    "kid_req_ok_" + r.id, () -> decide(r, "approve")), reqLp(big));
            acts.addView(reqButton("Отказать", 0x29E06C6C, 0xFFF0A3A3, big,
                    "kid_req_no_" + r.id, () -> decide(r, "decline")), reqLp(big));
            TextView block = Ui.text(this, "Заблокировать", big ? 15 : 13,
                    R.color.theme_text_muted, false);
            block.setPaintFlags(block.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            block.setPadding(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
            block.setTag("kid_req_block_" + r.id);
            block.setOnClickListener(v -> Ui.dialogButtons(new AlertDialog.Builder(this)
                    .setMessage("Заблокировать «" + r.fromName + "»? Этот человек больше не найдёт «"
                            + r.childName + "» и не сможет просить снова. Он увидит, что вы отказали.")
                    .setPositiveButton("Заблокировать", (d, w) -> decide(r, "block"))
                    .setNegativeButton("Отмена", null)
                    .show(), true));
            acts.addView(block);
            box.addView(acts);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 8);
            reqBox.addView(box, lp);
        }
    }

    /** В крупном режиме — столбиком на всю ширину, иначе в ряд. */
    private LinearLayout.LayoutParams reqLp(boolean big) {
        LinearLayout.LayoutParams lp = big
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 56))
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44));
        int m = Ui.dp(this, 8);
        if (big) lp.topMargin = m; else lp.rightMargin = m;
        return lp;
    }

    private Button reqButton(String label, int bg, int fg, boolean big, String tag, Runnable onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTag(tag);
        b.setTextColor(fg);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, big ? 18 : 15);
        b.setTypeface(AppTheme.font(this, Typeface.BOLD));
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        android.graphics.drawable.GradientDrawable bgd = new android.graphics.drawable.GradientDrawable();
        bgd.setCornerRadius(Ui.dp(this, 12));
        bgd.setColor(bg);
        b.setBackground(bgd);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    void decide(KidMode.Request r, String action) {
        String token = session.getToken();
        io.execute(() -> {
            String err = null;
            try { KidMode.backend().decide(token, r.id, action); }
            catch (ApiClient.ApiException e) { err = e.getMessage(); }
            catch (Exception e) { err = "Нет связи с сервером"; }
            final String er = err;
            main.post(() -> {
                if (isFinishing()) return;
                if (er != null) Toast.makeText(this, er, Toast.LENGTH_LONG).show();
                KidMode.refresh(this, null);
                load();
            });
        });
    }

    void openCard(int childId) {
        Intent i = new Intent(this, KidCardActivity.class);
        i.putExtra("child_id", childId);
        startActivity(i);
    }

    // ------------------------------------------------------------ создание

    private EditText field(LinearLayout col, String label, String hint, int type, String tag) {
        TextView t = Ui.text(this, label, large ? 15 : 13, R.color.theme_text_muted, false);
        t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        col.addView(t);
        EditText e = Ui.input(this, hint, large);
        e.setInputType(type);
        e.setTag(tag);
        col.addView(e, Ui.matchWrap());
        return e;
    }

    AlertDialog addDialog;
    String newBirthday;
    private Button newBirthdayBtn;

    void showAddDialog() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        col.setPadding(p, Ui.dp(this, 8), p, 0);

        col.addView(Ui.text(this,
                "Приглашение не нужно. После создания войдите на телефоне ребёнка "
                        + "с этим логином и паролем.",
                large ? 15 : 13, R.color.theme_text_muted, false));

        EditText first = field(col, "Имя", "Например, Маша",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, "kid_first");
        EditText last = field(col, "Фамилия", "Можно не писать",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, "kid_last");
        EditText login = field(col, "Логин (латиницей)", "masha_ivanova",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                "kid_login");
        EditText pw = field(col, "Пароль (минимум 6 знаков)", "",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, "kid_password");
        CheckBox show = new CheckBox(this);
        show.setText("Показать пароль");
        show.setTag("kid_password_show");
        show.setTextColor(AppTheme.res(this, R.color.theme_text));
        show.setOnCheckedChangeListener((b, on) -> {
            pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | (on ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
            pw.setSelection(pw.getText().length());
        });
        col.addView(show);

        TextView bl = Ui.text(this, "День рождения", large ? 15 : 13,
                R.color.theme_text_muted, false);
        bl.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        col.addView(bl);
        newBirthday = null;
        Button bday = MoreActivity.chip(this, "Выбрать дату", large);
        bday.setTag("kid_birthday");
        newBirthdayBtn = bday;
        bday.setOnClickListener(v -> {
            java.util.Calendar c = java.util.Calendar.getInstance();
            DatePickerDialog picker = new DatePickerDialog(this,
                    (dpk, y, m, d) -> setBirthday(String.format(java.util.Locale.US,
                            "%04d-%02d-%02d", y, m + 1, d)),
                    c.get(java.util.Calendar.YEAR) - 8, java.util.Calendar.JANUARY, 1);
            picker.getDatePicker().setMaxDate(c.getTimeInMillis());
            picker.show();
        });
        col.addView(bday, Ui.matchWrap());

        CheckBox sib = new CheckBox(this);
        sib.setText("Может переписываться с братьями и сёстрами");
        sib.setChecked(true);
        sib.setTag("kid_siblings");
        sib.setTextColor(AppTheme.res(this, R.color.theme_text));
        col.addView(sib);

        TextView err = Ui.text(this, "", large ? 15 : 13, R.color.theme_text, false);
        err.setTextColor(0xFFE05A5A);
        err.setTag("kid_error");
        err.setVisibility(View.GONE);
        col.addView(err);

        android.widget.ScrollView sc = new android.widget.ScrollView(this);
        sc.addView(col);
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("Новый детский аккаунт")
                .setView(sc)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Создать", null)
                .create();
        addDialog = d;
        d.setOnShowListener(dlg -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String firstName = first.getText().toString().trim();
            String lastName = last.getText().toString().trim();
            String username = login.getText().toString().trim();
            String password = pw.getText().toString();
            String bad = KidMode.validate(firstName, username, password, newBirthday);
            err.setVisibility(View.GONE);
            if (!bad.isEmpty()) { err.setText(bad); err.setVisibility(View.VISIBLE); return; }
            v.setEnabled(false);
            String token = session.getToken();
            boolean siblings = sib.isChecked();
            String birthday = newBirthday;
            io.execute(() -> {
                try {
                    ApiClient.UserDto kid = KidMode.parse(KidMode.backend()
                            .create(token, KidMode.createBody(firstName, lastName, username, password, birthday, siblings)));
                    main.post(() -> {
                        d.dismiss();
                        KidMode.refresh(this, null);
                        load();
                        openCard(kid.id);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        v.setEnabled(true);
                        err.setText(e instanceof ApiClient.ApiException
                                && ((ApiClient.ApiException) e).code == 404
                                ? KidMode.OLD_SERVER
                                : e instanceof ApiClient.ApiException ? e.getMessage()
                                : "Нет связи с сервером");
                        err.setVisibility(View.VISIBLE);
                    });
                }
            });
        }));
        d.show();
        Ui.dialogButtons(d, false);
    }

    void setBirthday(String iso) {
        newBirthday = iso;
        if (newBirthdayBtn != null) newBirthdayBtn.setText(Ui.formatBirthday(iso));
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
