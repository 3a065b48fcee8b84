/*
 * Counts new messages in a chat and draws the indicators for them. fresh keeps the messages in a
 * window that pass countable and are newer than the read mark from parseRead, and sorts them by
 * id. plural turns a count into Russian text, and mentionsMe looks for an @name in group messages.
 * On the view side, band adds or hides a tagged header in a FrameLayout row and moves the row's
 * first child down to make room. setup adds a badge and an "@" button next to an existing down
 * button, style sizes them against that button, and paint updates their text and visibility.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Счётчик «новые сообщения» в чате: чистые статические функции подсчёта
 * и тонкий слой view-хелперов (плашка в строке списка, кнопки «↓» и «@»).
 */
final class NewMessages {

    private NewMessages() {}

    /** Тег view плашки — поиск при перерисовке строки. */
    static final String BAND_TAG = "dn1band";

    /** «N новых сообщений» с русским склонением. */
    static String plural(int n) {
        // Picks the form from the last one and two digits: 1 and 21 give "новое сообщение"; 2–4
        // and 22–24 give "новых сообщения"; 11–14, 0 and 5–20 give "новых сообщений". For 12, m10
        // is 2 but m100 is 12, so it falls through to the last form.
        int m10 = n % 10;
        int m100 = n % 100;
        if (m10 == 1 && m100 != 11) return n + " новое сообщение";
        if (m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14)) return n + " новых сообщения";
        return n + " новых сообщений";
    }

    /** Сохранённый {@code lastRead}: null/пусто/мусор/отрицательное → -1. */
    static int parseRead(String raw) {
        if (raw == null) return -1;
        try {
            int v = Integer.parseInt(raw.trim());
            // A negative stored value becomes -1, the "no read mark" value, and fresh returns an
            // empty list for it.
            return v >= 0 ? v : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Учитывается ли сообщение в счётчике: id>0 (не локальное), не своё,
     * не failed и не служебная строка.
     */
    static boolean countable(ApiClient.MessageDto m, int selfId) {
        if (m == null) return false;
        if (m.id <= 0) return false;
        if (m.senderId == selfId) return false;
        if (m.failed) return false;
        if (DayStatus.isLine(m)) return false;
        return true;
    }

    /**
     * Новые сообщения: countable и {@code id > lastRead}, по возрастанию id.
     * При {@code lastRead < 0} или пустом окне — пустой список.
     */
    static List<ApiClient.MessageDto> fresh(List<ApiClient.MessageDto> window, int lastRead, int selfId) {
        List<ApiClient.MessageDto> out = new ArrayList<>();
        // With lastRead of -1 nothing counts as new, so a missing mark never flags the whole
        // window.
        if (lastRead < 0 || window == null) return out;
        for (ApiClient.MessageDto m : window) {
            if (countable(m, selfId) && m.id > lastRead) out.add(m);
        }
        // Sorted by id whatever the window order: ids 12, 10, 11 with lastRead 9 give 10, 11, 12.
        Collections.sort(out, (x, y) -> Integer.compare(x.id, y.id));
        return out;
    }

    /**
     * Есть ли в групповом сообщении «@имя» для одного из кандидатов
     * ({@code {имя, "1"}}). После имени не должна идти буква, цифра или «_».
     */
    static boolean mentionsMe(ApiClient.MessageDto m, List<String[]> myCandidates) {
        // Cheap early exits: only group messages (non-null groupId) that contain '@' are searched.
        if (m == null || m.groupId == null || m.content == null || m.content.indexOf('@') < 0) return false;
        if (myCandidates == null) return false;
        String lc = m.content.toLowerCase(Locale.ROOT);
        for (String[] c : myCandidates) {
            // Only candidates with a non-empty name and "1" in the second slot are searched.
            if (c == null || c.length < 2 || !"1".equals(c[1]) || c[0] == null || c[0].isEmpty()) continue;
            // Both the text and the name are lowercased with Locale.ROOT, so the match ignores
            // case and does not depend on the device locale.
            String needle = "@" + c[0].toLowerCase(Locale.ROOT);
            int from = lc.indexOf(needle);
            while (from >= 0) {
                int end = from + needle.length();
                // A needle that ends the text counts as a mention.
                if (end >= lc.length()) return true;
                char next = lc.charAt(end);
                if (!Character.isLetterOrDigit(next) && next != '_') return true;
                // "@annabel" does not match "anna", so the search moves on from one character
                // later and can still find a later "@anna," in the same text.
                from = lc.indexOf(needle, from + 1);
            }
        }
        return false;
    }

    // ---- view-слой ----

    private static GradientDrawable pill(Context c, int fill, boolean stroke, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // The stroke is at least 1px, even when 1dp rounds down to 0.
        if (stroke) g.setStroke(Math.max(1, Ui.dp(c, 1f)), AppTheme.line(c));
        return g;
    }

    /** Плашка «N новых сообщений» сверху строки; при скрытии убирает и отступ пузыря. */
    static void band(View convertView, boolean show, int count) {
        // Rows that are not a FrameLayout are left as they are.
        if (!(convertView instanceof FrameLayout)) return;
        FrameLayout row = (FrameLayout) convertView;
        Context c = row.getContext();
        View existing = row.findViewWithTag(BAND_TAG);
        // If there is nothing to hide, no view is created only to be hidden.
        if (!show && existing == null) return;
        boolean simple = UiPrefs.isSimple(c);
        // The height is 38dp in simple mode and 30dp otherwise; it also sets the bubble margin and
        // the pill radius.
        int h = Ui.dp(c, simple ? 38f : 30f);
        if (existing == null) {
            TextView tv = new TextView(c);
            tv.setTag(BAND_TAG);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(AppTheme.font(c, Typeface.BOLD));
            tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            row.addView(tv, lp);
            existing = tv;
        }
        // Child 0 is treated as the bubble; the band is appended at the end, so index 0 stays the
        // row's first child.
        View bubble = row.getChildCount() > 0 ? row.getChildAt(0) : null;
        if (bubble != null && bubble.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bubble.getLayoutParams();
            // Место под плашку и 10dp зазор под ней.
            int wantTop = show ? h + Ui.dp(c, 10f) : 0;
            // Layout params are set only on a change, so a rebind does not request layout for
            // nothing.
            if (lp.topMargin != wantTop) {
                lp.topMargin = wantTop;
                bubble.setLayoutParams(lp);
            }
        }
        if (!show) {
            existing.setVisibility(View.GONE);
            return;
        }
        TextView tv = (TextView) existing;
        ViewGroup.LayoutParams own = tv.getLayoutParams();
        // The height is checked again because simple mode may have changed since the band was
        // created.
        if (own.height != h) {
            own.height = h;
            tv.setLayoutParams(own);
        }
        tv.setText(plural(count));
        tv.setTextSize(simple ? 17 : 13);
        tv.setTextColor(AppTheme.text(c));
        int fill = AppTheme.surface(c);
        tv.setBackground(pill(c, fill, true, h / 2f));
        tv.setPadding(Ui.dp(c, simple ? 16f : 12f), 0, Ui.dp(c, simple ? 16f : 12f), 0);
        // Компенсируем несимметричные отступы строки, с учётом направления письма.
        float shift = -((row.getPaddingStart() - row.getPaddingEnd()) / 2f) * (row.getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL ? -1 : 1);
        // If paddingStart is 24 and paddingEnd is 8, the shift is -8 in LTR and +8 in RTL, which
        // centres the band on the full row width instead of on the padded area.
        tv.setTranslationX(shift);
        tv.setVisibility(View.VISIBLE);
    }

    /** Кнопка «↓», бейдж со счётчиком над ней и кнопка «@» к упоминанию. */
    static final class Buttons {
        final TextView down, badge, at;
        Buttons(TextView d, TextView b, TextView a) { down = d; badge = b; at = a; }
    }

    /** Создаёт и вешает бейдж и кнопку «@»; null, если родитель не {@link FrameLayout}. */
    static Buttons setup(TextView down) {
        // The badge and "@" go into the down button's own FrameLayout, both anchored end|bottom
        // like it.
        if (down == null || !(down.getParent() instanceof FrameLayout)) return null;
        FrameLayout fl = (FrameLayout) down.getParent();
        Context c = down.getContext();
        TextView badge = new TextView(c);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(AppTheme.font(c, Typeface.BOLD));
        // The badge is hidden from accessibility because paint puts the count in the down button's
        // content description.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setVisibility(View.GONE);
        fl.addView(badge, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
        TextView at = new TextView(c);
        at.setText("@");
        at.setGravity(Gravity.CENTER);
        at.setTypeface(AppTheme.font(c, Typeface.BOLD));
        at.setContentDescription("К упоминанию меня");
        at.setVisibility(View.GONE);
        fl.addView(at, new FrameLayout.LayoutParams(
                Ui.dp(c, 48f), Ui.dp(c, 48f), Gravity.END | Gravity.BOTTOM));
        Buttons b = new Buttons(down, badge, at);
        style(b);
        return b;
    }

    /** Размеры, цвета и положение кнопок по текущим настройкам. */
    static void style(Buttons b) {
        if (b == null) return;
        Context c = b.down.getContext();
        boolean simple = UiPrefs.isSimple(c);
        int s = simple ? Ui.dp(c, 58f) : Ui.dp(c, 48f);
        // This cast expects the down button to have margin layout params.
        ViewGroup.MarginLayoutParams dl = (ViewGroup.MarginLayoutParams) b.down.getLayoutParams();
        dl.width = s;
        dl.height = s;
        b.down.setLayoutParams(dl);
        b.down.setMinWidth(0);
        b.down.setMinimumWidth(0);
        b.down.setPadding(0, 0, 0, 0);
        b.down.setText("↓");
        b.down.setTextSize(simple ? 26 : 22);
        b.down.setTextColor(AppTheme.text(c));
        b.down.setBackground(pill(c, AppTheme.surface(c), true, s / 2f));
        // Кнопка «@» — над «↓», с зазором 10dp.
        FrameLayout.LayoutParams al = (FrameLayout.LayoutParams) b.at.getLayoutParams();
        al.width = s;
        al.height = s;
        al.setMarginEnd(dl.getMarginEnd());
        // With a 48dp button and bottom margin M, "@" gets a bottom margin of M+58dp, which stacks
        // it above "↓" with a 10dp gap.
        al.bottomMargin = dl.bottomMargin + s + Ui.dp(c, 10f);
        b.at.setLayoutParams(al);
        b.at.setTextSize(simple ? 26 : 22);
        b.at.setTextColor(AppTheme.onAccent(c));
        b.at.setBackground(pill(c, AppTheme.accent(c), true, s / 2f));
        b.at.setElevation(b.down.getElevation());
        int bh = simple ? Ui.dp(c, 26f) : Ui.dp(c, 22f);
        // Бейдж — на верхнем крае «↓», чуть сдвинут к краю экрана.
        FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) b.badge.getLayoutParams();
        bl.height = bh;
        bl.setMarginEnd(Math.max(0, dl.getMarginEnd() - Ui.dp(c, 4f)));
        // In normal mode the 22dp badge's bottom sits at M+34dp and its top at M+56dp, so it rises
        // 8dp above the top edge of "↓" (at M+48dp).
        bl.bottomMargin = dl.bottomMargin + s - bh + Ui.dp(c, 8f);
        b.badge.setLayoutParams(bl);
        b.badge.setMinWidth(bh);
        b.badge.setPadding(Ui.dp(c, 6f), 0, Ui.dp(c, 6f), 0);
        b.badge.setTextSize(simple ? 14 : 12);
        b.badge.setTextColor(AppTheme.onAccent(c));
        b.badge.setBackground(pill(c, AppTheme.accent(c), false, bh / 2f));
        // One dp of extra elevation draws the badge over the down button.
        b.badge.setElevation(b.down.getElevation() + Ui.dp(c, 1f));
    }

    /** Текст и видимость бейджа, описание «↓» и видимость «@». */
    static void paint(Buttons b, boolean downVisible, int newerCount, int mentions) {
        if (b == null) return;
        // The badge shows only while "↓" is visible and the count is positive.
        boolean badgeVisible = downVisible && newerCount > 0;
        if (badgeVisible) {
            // Counts above 99 show as "99+".
            String num = newerCount > 99 ? "99+" : String.valueOf(newerCount);
            // Текст меняем только при реальной смене — paint зовётся часто.
            if (!num.contentEquals(b.badge.getText())) b.badge.setText(num);
        }
        b.down.setContentDescription(badgeVisible
                ? "К новым сообщениям: " + newerCount : "К последним сообщениям");
        // Видимость ставим только при изменении.
        int bv = badgeVisible ? View.VISIBLE : View.GONE;
        if (b.badge.getVisibility() != bv) b.badge.setVisibility(bv);
        // "@" depends only on mentions, not on whether "↓" is visible.
        int av = mentions > 0 ? View.VISIBLE : View.GONE;
        if (b.at.getVisibility() != av) b.at.setVisibility(av);
    }

}
