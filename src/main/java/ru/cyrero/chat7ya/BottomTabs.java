/*
 * Builds the shared three-tab bottom bar (Chats, Contacts, Settings) and keeps the unread badge on
 * the Chats tab current. build() assembles the bar from tab() views, tags it "bottom_tabs", and
 * tags the Chats badge "chats_badge". setChatsUnread stores the count in a static field and finds
 * the bar by tag in the current activity to update the badge. build() applies the stored count
 * too, so a freshly built bar shows it at once. Tab clicks start the target screen with no
 * transition animation, and some of them finish the current screen.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Единый нижний таб-бар: Чаты, Контакты и Настройки.
 */
final class BottomTabs {
    static final String CHATS = "chats";
    static final String CONTACTS = "contacts";
    static final String SETTINGS = "settings";
    /** Экран, открытый из Настроек: вкладка Настроек отмечена как активная. */
    static final String MORE = "more";

    /** Последнее число непрочитанных — обновляется через setChatsUnread. */
    static int chatsUnread;

    private BottomTabs() {}

    /**
     * Обновить бейдж «Чаты» на месте, без пересоздания таб-бара.
     */
    static void setChatsUnread(Activity a, int n) {
        // The count is stored before the null checks, so it is kept even when no activity is
        // given, and a later build() picks it up; e.g. -3 is stored as 0.
        chatsUnread = Math.max(0, n);
        if (a == null) return;
        android.view.View root = a.findViewById(android.R.id.content);
        if (root == null) return;
        // Nothing happens when the screen has no bar tagged "bottom_tabs" or the bar has no badge.
        applyBadge(root.findViewWithTag("bottom_tabs"));
    }

    private static void applyBadge(android.view.View bar) {
        if (bar == null) return;
        TextView b = bar.findViewWithTag("chats_badge");
        if (b == null) return;
        int n = chatsUnread;
        if (n > 0) {
            b.setVisibility(android.view.View.VISIBLE);
            // Counts above 99 are capped in the label, e.g. 150 shows "99+"; zero hides the badge.
            b.setText(n > 99 ? "99+" : String.valueOf(n));
        } else {
            b.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * @param active какая вкладка отмечена как активная ({@link #CHATS}, {@link #CONTACTS},
     *               {@link #SETTINGS} или {@link #MORE}).
     */
    static android.view.View build(Activity a, String active) {
        boolean large = UiPrefs.isLargeText(a);
        // Настройки отмечены и для экранов, открытых из них.
        boolean onSettings = SETTINGS.equals(active) || MORE.equals(active);
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackground(ThemeChrome.pill(a, AppTheme.surface2(a), 22));
        bar.setElevation(Ui.dp(a, 10));
        int p = Ui.dp(a, 6);
        bar.setPadding(p, p, p, p);
        bar.addView(tab(a, R.drawable.ic_tab_chats, "Чаты", CHATS.equals(active), large,
                v -> {
                    ActionLog.tap("tab.chats");
                    // A tap on the Chats tab while Chats is already active only refreshes the
                    // list, and only when the activity is ChatListActivity.
                    if (CHATS.equals(active)) {
                        // Уже на «Чатах»: обновить список вместо пересоздания экрана.
                        if (a instanceof ChatListActivity) ((ChatListActivity) a).refreshFromTab();
                        return;
                    }
                    // Вернуться к уже открытому списку чатов, убрав экраны над ним.
                    Intent i = new Intent(a, ChatListActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing chat list back to the top,
                    // removes the screens above it and reuses that instance instead of creating a
                    // new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    a.startActivity(i);
                    // Passing 0 for both animations makes the tab switch instant.
                    a.overridePendingTransition(0, 0);
                    if (!CHATS.equals(active) && !(a instanceof ChatListActivity)) a.finish();
                }));
        bar.addView(tab(a, R.drawable.ic_tab_contacts, "Контакты", CONTACTS.equals(active), large,
                v -> {
                    ActionLog.tap("tab.contacts");
                    if (CONTACTS.equals(active)) return;
                    Intent i = new Intent(a, ContactsActivity.class);
                    // REORDER_TO_FRONT brings an existing Contacts screen to the front instead of
                    // stacking a new copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    a.startActivity(i);
                    // A Settings screen or a screen opened from Settings is closed when leaving
                    // for Contacts, while the chat list stays in the stack.
                    if (onSettings || MORE.equals(active)) a.finish();
                    a.overridePendingTransition(0, 0);
                }));
        bar.addView(tab(a, R.drawable.ic_tab_settings, "Настройки", onSettings, large,
                v -> {
                    ActionLog.tap("tab.settings");
                    if (SETTINGS.equals(active)) return;
                    a.startActivity(settingsTab(a));
                    // Leaving Contacts or a screen opened from Settings closes it; leaving Chats
                    // keeps the chat list alive.
                    if (MORE.equals(active) || CONTACTS.equals(active)) a.finish();
                    a.overridePendingTransition(0, 0);
                }));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = Ui.dp(a, 12);
        lp.setMargins(m, Ui.dp(a, 4), m, Ui.dp(a, 12));
        bar.setLayoutParams(lp);
        bar.setTag("bottom_tabs");
        // Начальное значение сразу, иначе бейдж «Чаты» появляется только после первого сигнала.
        applyBadge(bar);
        AppTheme.applyFonts(bar);
        return bar;
    }

    /** Настройки, открытые как вкладка. */
    static Intent settingsTab(Activity a) {
        Intent i = new Intent(a, SettingsActivity.class);
        i.putExtra("as_tab", true);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    private static android.view.View tab(Activity a, int icon, String label, boolean active,
                                          boolean large, android.view.View.OnClickListener click) {
        LinearLayout t = new LinearLayout(a);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setMinimumHeight(Ui.dp(a, 56));
        int padH = Ui.dp(a, 2);
        t.setPadding(padH, Ui.dp(a, 4), padH, Ui.dp(a, 4));
        // The active tab gets an accent pill, and its icon and label switch to the on-accent
        // colour for contrast.
        if (active) t.setBackground(ThemeChrome.pill(a, AppTheme.accent(a), 20));
        int color = active ? AppTheme.onAccent(a) : AppTheme.text(a);
        ImageView i = new ImageView(a);
        i.setImageResource(icon);
        i.setColorFilter(color);
        int sz = Ui.dp(a, large ? 26 : 24);
        // Бейдж «Чаты» — кружок с числом непрочитанных, накладывается на иконку.
        if ("Чаты".equals(label)) {
            android.widget.FrameLayout wrap = new android.widget.FrameLayout(a);
            wrap.addView(i, new android.widget.FrameLayout.LayoutParams(sz, sz,
                    Gravity.CENTER));
            TextView badge = new TextView(a);
            badge.setTag("chats_badge");
            // On the active tab the badge colours are swapped, on-accent background with accent
            // text, so it stands out against the accent pill.
            badge.setTextColor(active ? AppTheme.accent(a) : 0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setTypeface(AppTheme.font(a, android.graphics.Typeface.BOLD));
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(ThemeChrome.oval(a,
                    active ? AppTheme.onAccent(a) : AppTheme.danger(a)));
            badge.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
            badge.setMinWidth(Ui.dp(a, 18));
            badge.setMinHeight(Ui.dp(a, 18));
            badge.setVisibility(android.view.View.GONE);
            android.widget.FrameLayout.LayoutParams bl = new android.widget.FrameLayout
                    .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bl.gravity = Gravity.TOP | Gravity.END;
            // Negative margins push the badge past the icon's top-end corner. The wrapper is 8dp
            // wider and 4dp taller than the icon, and clipping is turned off on the wrapper and
            // the tab so the overhang is drawn.
            bl.topMargin = -Ui.dp(a, 2);
            bl.setMarginEnd(-Ui.dp(a, 8));
            wrap.addView(badge, bl);
            android.widget.FrameLayout.LayoutParams wl = new android.widget.FrameLayout
                    .LayoutParams(Ui.dp(a, 8) + sz, Ui.dp(a, 4) + sz);
            t.addView(wrap, wl);
            wrap.setClipChildren(false);
            t.setClipChildren(false);
            t.setClipToPadding(false);
        } else {
            t.addView(i, new LinearLayout.LayoutParams(sz, sz));
        }
        TextView l = new TextView(a);
        l.setText(label);
        l.setTextColor(color);
        l.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 14 : 13);
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.topMargin = Ui.dp(a, 2);
        t.addView(l, llp);
        t.setClickable(true);
        t.setFocusable(true);
        // Для TalkBack.
        t.setContentDescription(label);
        // The tag marks the active tab as "tab_active" and the others as "tab", so they can be
        // told apart by tag.
        t.setTag(active ? "tab_active" : "tab");
        t.setOnClickListener(click);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        t.setLayoutParams(tlp);
        return t;
    }
}
