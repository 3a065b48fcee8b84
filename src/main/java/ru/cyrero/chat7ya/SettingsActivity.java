/*
 * Builds the settings screen: the layout file supplies the profile row, font radios, notification
 * row and version, and onCreate inserts the theme row, the simple-mode switch and a container
 * holding the phone book, quick replies, «Ещё» and report rows by child index into the scroll
 * view's column. onResume refreshes every subtitle and switch from stored state and then reloads
 * the profile on a background thread, caching it per user id in SharedPreferences. The shared
 * binding flag stops switch listeners from firing while bind methods set a switch from code. Theme
 * and text size changes go through AppTheme.ensure.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Настройки: профиль, тема, размер текста, простой режим, уведомления,
 * телефонная книга, быстрые ответы, «Ещё», сообщить о проблеме и версия.
 * С "as_tab" открыты как вкладка (внизу таб-бар), иначе — со стрелкой «назад».
 */
public class SettingsActivity extends BaseScreen {

    /** Снимок GET /me для строки профиля; ключ — id пользователя. */
    private static final String PROFILE_PREFS = "7ya_profile";

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean large;
    private LinearLayout col;
    /**
     * These views exist only after onCreate has run past requireSession; onResume checks col for
     * null to detect that case.
     */
    private TextView themeSub, notifState, phonebookSub, qrSub, qrListSub;
    private Switch phonebookSwitch, qrSwitch;
    private View tabs;
    /** Обновление переключателя из кода не должно снова звать сервер. */
    private boolean binding;

    /**
     * Registered as a field initializer because the launcher must be registered before the
     * activity starts. After either answer, bindPhonebook resets the switch to whatever
     * Phonebook.enabled now reports.
     */
    private final ActivityResultLauncher<String> contactsPerm = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) { Phonebook.setEnabled(this, true); syncPhonebook(); }
                else SiteExtras.toast(this, "Без доступа к контактам телефонная книга не работает");
                bindPhonebook();
            });

    /** Забыть снимок профиля (выход из аккаунта). */
    static void clearProfileCache(Context c) {
        c.getApplicationContext().getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    /** Снимок профиля текущего пользователя или null. */
    static JSONObject cachedProfile(Context c) {
        // The per-user key is "u_" plus the session's user id, so each account on the device reads
        // only its own snapshot.
        int uid = new SessionPrefs(c).getUserId();
        String raw = c.getApplicationContext().getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
                .getString("u_" + uid, null);
        // A stored string that is not valid JSON yields null, the same as no snapshot.
        try { return raw == null ? null : new JSONObject(raw); } catch (Exception e) { return null; }
    }

    static void saveProfile(Context c, JSONObject me) {
        int uid = new SessionPrefs(c).getUserId();
        // An id of zero or less means no logged-in user, so nothing is stored.
        if (uid <= 0 || me == null) return;
        c.getApplicationContext().getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
                .edit().putString("u_" + uid, me.toString()).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves no content view and col null, which the onResume guard relies on.
        if (!requireSession()) return;
        large = UiPrefs.isLargeText(this);
        setContentView(R.layout.activity_settings);
        Toolbar tb = findViewById(R.id.settings_toolbar);
        tb.setTitleTextColor(AppTheme.text(this));
        ThemeChrome.styleFloatingHeader(tb);
        setSupportActionBar(tb);
        setTitle(R.string.settings_title);
        // The column is the scroll view's first child, and all rows built in code are inserted
        // into it by index.
        col = (LinearLayout) ((ScrollView) findViewById(R.id.settings_scroll)).getChildAt(0);

        findViewById(R.id.settings_profile_row).setOnClickListener(
                v -> startActivity(new Intent(this, ProfileActivity.class)));
        // The cached snapshot is shown at once. onResume replaces it once the server answers.
        showProfile(cachedProfile(this));

        // Тема — сразу под профилем.
        int at = col.indexOfChild(findViewById(R.id.settings_profile_row)) + 1;
        // The index is taken before any insertion, so the theme row lands directly after the
        // profile row. Its subtitle starts empty and is filled in onResume.
        themeSub = subtitle("");
        View theme = row("Тема оформления", themeSub, this::openThemePicker);
        theme.setTag("settings_theme");
        col.addView(theme, at);

        // The radio state comes from the large-text flag read at the start of onCreate.
        RadioButton normal = findViewById(R.id.settings_font_normal);
        RadioButton big = findViewById(R.id.settings_font_large);
        (large ? big : normal).setChecked(true);
        normal.setOnClickListener(v -> setLarge(false));
        big.setOnClickListener(v -> setLarge(true));

        // Простой режим — под размером текста.
        Switch simple = toggle(getString(R.string.settings_simple_more), UiPrefs.isSimple(this),
                (b, on) -> UiPrefs.setSimple(this, on));
        // Inserted after the container holding the large-text radio, not after the radio itself.
        col.addView(simple, col.indexOfChild((View) big.getParent()) + 1);

        LinearLayout notifRow = findViewById(R.id.settings_notif_row);
        notifState = subtitle("");
        // Index 1 puts the state text second in the notification row.
        notifRow.addView(notifState, 1);
        Button notifButton = findViewById(R.id.settings_notif_button);
        notifButton.setBackground(ThemeChrome.pill(this, AppTheme.surface2(this), 14));
        notifButton.setTextColor(AppTheme.text(this));
        notifButton.setOnClickListener(v -> {
            // As in MainActivity: API 26+ has a per-app notification screen, older ones the app page.
            Intent i = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + getPackageName()));
            }
            // If no settings screen can be opened, the tap does nothing.
            try { startActivity(i); } catch (Exception ignored) {}
        });

        // Остальное — между уведомлениями и версией.
        int pos = col.indexOfChild(notifRow) + 1;
        // A single container is inserted at one index and then filled, so phone book, quick
        // replies, «Ещё» and the report row keep this order between notifications and the version.
        LinearLayout rest = new LinearLayout(this);
        rest.setOrientation(LinearLayout.VERTICAL);
        col.addView(rest, pos);
        buildPhonebook(rest);
        buildQuickReplies(rest);
        View more = row("Ещё", subtitle("Избранное, дети, альбомы, доски, напоминания"),
                () -> startActivity(new Intent(this, MoreActivity.class)));
        more.setTag("settings_more");
        rest.addView(more);
        rest.addView(row("Сообщить о проблеме", subtitle("Отправить отчёт разработчикам"),
                () -> BugReports.askManual(this)));

        ((TextView) findViewById(R.id.settings_version_value)).setText(ActionLog.versionLabel(this));
        // The launch intent decides between tab mode and back-arrow mode.
        applyTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one.
        setIntent(intent);
        applyTab(intent);
    }

    /** Вкладкой — таб-бар внизу; иначе — стрелка «назад» в шапке. */
    private void applyTab(Intent i) {
        // A null intent or a missing extra means back-arrow mode.
        boolean asTab = i != null && i.getBooleanExtra("as_tab", false);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(!asTab);
        Toolbar tb = findViewById(R.id.settings_toolbar);
        // Tinted after the up arrow is enabled, so the icon it creates follows the theme text
        // colour.
        if (tb.getNavigationIcon() != null) tb.getNavigationIcon().setTint(AppTheme.text(this));
        // The tab bar is built once, so repeated intents with as_tab never add a second bar.
        if (asTab && tabs == null) {
            tabs = BottomTabs.build(this, BottomTabs.SETTINGS);
            ((LinearLayout) findViewById(R.id.settings_root)).addView(tabs);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips refreshing when there is no session or onCreate returned early.
        if (session == null || !session.hasSession() || col == null) return;
        themeSub.setText(AppTheme.nameOf(AppTheme.choice(this)));
        notifState.setText(NotificationManagerCompat.from(this).areNotificationsEnabled()
                ? "Включены" : getString(R.string.settings_notif_hint));
        bindPhonebook();
        bindQuickReplies();
        // Local state is shown first. The refresh then calls bindQuickReplies again with fresh
        // data.
        QuickReplies.refresh(this, this::bindQuickReplies, null);
        loadProfile();
    }

    // ---- профиль ----

    private void loadProfile() {
        // Token and application context are taken on the main thread before the worker starts.
        String token = session.getToken();
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject me = api.getMeRaw(token);
                // The application context is used so the background work does not hold the
                // activity.
                saveProfile(app, me);
                // The isFinishing check avoids touching views of a screen that is closing.
                main.post(() -> { if (!isFinishing()) showProfile(me); });
            } catch (Exception ignored) {
                // Нет связи — остаётся снимок.
            }
        }, "7ya-settings-me").start();
    }

    private void showProfile(JSONObject raw) {
        TextView name = findViewById(R.id.settings_profile_name);
        FrameLayout av = findViewById(R.id.settings_profile_avatar);
        // Without a profile the name falls back to the session username, and the avatar gets no
        // URL.
        ApiClient.UserDto me = raw != null ? api.parseUserJson(raw) : null;
        String n = me != null ? me.displayName() : session.getUsername();
        name.setText(n);
        // Clearing first keeps repeated calls from stacking avatars.
        av.removeAllViews();
        av.addView(Ui.avatar(this, n, me != null ? me.avatarUrl : null, false, 56));
    }

    // ---- тема и размер текста ----

    private void setLarge(boolean on) {
        // Leaves the screen alone when the choice is unchanged.
        if (on == UiPrefs.isLargeText(this)) return;
        UiPrefs.setLargeText(this, on);
        // Размер — часть ключа темы: экран пересоздаётся сразу.
        AppTheme.ensure(this);
    }

    private void openThemePicker() {
        String current = AppTheme.choice(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        // The dialog is created before the tiles so each tile's click can dismiss it.
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Тема оформления").setView(sv)
                .setNegativeButton("Закрыть", null).create();
        for (int i = 0; i < AppTheme.IDS.length; i++) {
            String id = AppTheme.IDS[i];
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.HORIZONTAL);
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            // p[0] paints the swatch background, and each later entry becomes one dot: five
            // colours give a background and four dots.
            int[] p = AppTheme.preview(id);
            // Образец: фон, мой и чужой пузырь, акцент, текст.
            LinearLayout sw = new LinearLayout(this);
            sw.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            sw.setBackground(ThemeChrome.pill(this, p[0], 10));
            for (int k = 1; k < p.length; k++) {
                View dot = new View(this);
                dot.setBackground(ThemeChrome.oval(this, p[k]));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 14), Ui.dp(this, 14));
                lp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
                sw.addView(dot, lp);
            }
            tile.addView(sw);
            // The current theme's name gets a trailing check mark and passes true as the last flag
            // of Ui.text.
            TextView name = Ui.text(this, AppTheme.NAMES[i] + (id.equals(current) ? "  ✓" : ""),
                    large ? 18 : 16, R.color.theme_text, id.equals(current));
            name.setPadding(Ui.dp(this, 12), 0, 0, 0);
            tile.addView(name);
            tile.setTag("theme_" + id);
            tile.setOnClickListener(v -> {
                d.dismiss();
                pickTheme(id);
            });
            list.addView(tile, Ui.matchWrap());
        }
        // dialogButtons runs after show, since an AlertDialog has no buttons before it is shown.
        d.show();
        Ui.dialogButtons(d, false);
    }

    private void pickTheme(String id) {
        // Choosing the active theme only closes the dialog.
        if (id.equals(AppTheme.choice(this))) return;
        AppTheme.setChoice(this, id);
        // The choice is saved locally and sent to the server before the theme is applied.
        ThemeSync.push(this, session.getToken(), id);
        AppTheme.ensure(this);
    }

    // ---- телефонная книга ----

    private void buildPhonebook(LinearLayout to) {
        to.addView(header("Телефонная книга"));
        // On devices where the phone book is unavailable only the explanation is shown;
        // phonebookSwitch stays null, so bindPhonebook returns early.
        if (!Phonebook.available(this)) {
            to.addView(subtitle(Phonebook.CHILD_TEXT));
            return;
        }
        // Starts unchecked; the real state is set by bindPhonebook.
        phonebookSwitch = toggle("Искать родных по номерам из телефонной книги", false, (b, on) -> {
            // Turning off needs no permission. Turning on asks for READ_CONTACTS first, and the
            // launcher's callback finishes the job.
            if (!on) { Phonebook.setEnabled(this, false); bindPhonebook(); return; }
            if (Phonebook.hasPermission(this)) { Phonebook.setEnabled(this, true); syncPhonebook(); bindPhonebook(); }
            else contactsPerm.launch(Manifest.permission.READ_CONTACTS);
        });
        to.addView(phonebookSwitch);
        phonebookSub = subtitle("");
        to.addView(phonebookSub);
        Button now = MoreActivity.chip(this, "Сверить сейчас", large);
        now.setTag("settings_phonebook_sync");
        now.setOnClickListener(v -> syncPhonebook());
        MoreActivity.addSpaced(to, now, 6);
    }

    private void bindPhonebook() {
        if (phonebookSwitch == null) return;
        boolean on = Phonebook.enabled(this);
        // The flag makes the wrapped listener ignore this setChecked.
        binding = true;
        phonebookSwitch.setChecked(on);
        binding = false;
        long last = Phonebook.lastSync(this);
        // Three states: "Выключено" when off, "Ещё не сверяли" when no sync time is stored,
        // otherwise the time and match count.
        phonebookSub.setText(!on ? "Выключено"
                : last <= 0 ? "Ещё не сверяли"
                : "Последняя сверка: " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                        .format(new Date(last)) + " · найдено: " + Phonebook.matches(this).size());
        // The sync chip is found by its tag because no field keeps it; it is hidden while the
        // feature is off.
        View now = col.findViewWithTag("settings_phonebook_sync");
        if (now != null) now.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void syncPhonebook() {
        Phonebook.sync(this, (count, error) -> {
            // Results that arrive after the screen starts finishing are dropped.
            if (isFinishing()) return;
            // Shows the error text when the sync fails, otherwise the found-count text.
            SiteExtras.toast(this, error != null ? error : Phonebook.foundText(count));
            bindPhonebook();
        });
    }

    // ---- быстрые ответы ----

    private void buildQuickReplies(LinearLayout to) {
        to.addView(header("Быстрые ответы"));
        // The change is sent through QuickReplies; the callback shows the error, and the rebind
        // then shows whatever state QuickReplies reports.
        qrSwitch = toggle("Показывать над полем ввода", false, (b, on) -> QuickReplies.setEnabled(this, on, (ok, err) -> {
            if (!ok) SiteExtras.toast(this, err);
            bindQuickReplies();
        }));
        to.addView(qrSwitch);
        qrSub = subtitle("");
        to.addView(qrSub);
        qrListSub = subtitle("");
        to.addView(row("Мои быстрые ответы", qrListSub, () -> QuickReplies.openEditor(this, this::bindQuickReplies)));
    }

    private void bindQuickReplies() {
        // Guards both a closing screen and a call before buildQuickReplies has run.
        if (isFinishing() || qrSwitch == null) return;
        binding = true;
        qrSwitch.setChecked(QuickReplies.enabled(this));
        binding = false;
        qrSub.setText(QuickReplies.subtitle(this));
        qrListSub.setText(QuickReplies.listSubtitle(this));
    }

    // ---- строительные блоки ----

    private TextView header(String s) {
        TextView t = Ui.text(this, s, large ? 18 : 16, R.color.theme_text, true);
        t.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 4));
        return t;
    }

    private TextView subtitle(String s) {
        return MoreActivity.muted(this, s, large);
    }

    private View row(String title, TextView sub, Runnable open) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setBackgroundResource(R.drawable.bg_row);
        r.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        // A 56 dp minimum keeps each row tall enough to tap even with a short subtitle.
        r.setMinimumHeight(Ui.dp(this, 56));
        r.addView(Ui.text(this, title, large ? 18 : 16, R.color.theme_text, false));
        r.addView(sub);
        r.setOnClickListener(v -> open.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        r.setLayoutParams(lp);
        return r;
    }

    private Switch toggle(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextColor(AppTheme.text(this));
        s.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, large ? 18 : 16);
        s.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        s.setChecked(on);
        // Every switch built here ignores changes made while binding is true, so only user taps
        // reach the callback.
        s.setOnCheckedChangeListener((b, v) -> { if (!binding) l.onCheckedChanged(b, v); });
        return s;
    }
}
