/*
 * Turns lightweight markup in message text into Android spans and wires up tappable links. The
 * marker rules strip each matched pair (__ underline, * bold, _ italic, ~ strikethrough) and style
 * the remaining body, but leave markers alone where they overlap a URL. Mentions from a supplied
 * name list are then coloured with an accent. render returns the styled copy and strip returns
 * plain text with the markers removed, and both fall back to the input on any exception. bindLinks
 * linkifies a TextView, swaps each URLSpan for ExtUrlSpan and installs a shared movement method
 * that opens links only on short taps.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Лёгкое форматирование сообщений: __подч.__, *жирный*, _курсив_, ~зачёркнутый~, упоминания и ссылки. */
final class Fmt {
    /**
     * Accent used for mentions when render gets no Context; the mention background colour uses the
     * same RGB digits with a lower alpha.
     */
    static final int SAGE = 0xFF8FA382;

    private Fmt() {}

    /**
     * The array index is also the rule index passed to spanFor, and "__" sits before "_" so
     * underline pairs are consumed before the single-underscore italic rule runs in the same pass.
     */
    private static final String[] MARK = {"__", "*", "_", "~"};
    private static final Pattern[] RULES = new Pattern[MARK.length];

    static {
        for (int i = 0; i < MARK.length; i++) {
            String m = MARK[i];
            String q = Pattern.quote(m);
            // The body may not start or end with whitespace or the marker's first character, so "*
            // a*" is not bold; group 1 plus the lookahead stop matches inside words such as
            // snake_case.
            String first = m.substring(0, 1).equals("*") ? "\\*" : m.substring(0, 1);
            // The optional tail is lazy, so the shortest body wins: "*a* and *b*" yields two
            // separate hits, "a" and "b", and a body never spans a newline.
            RULES[i] = Pattern.compile(
                    "(^|[^\\p{L}\\p{N}])" + q + "([^\\s" + first + "](?:[^\\n]*?[^\\s" + first + "])??)" + q + "(?![\\p{L}\\p{N}])");
        }
    }

    private static final Pattern URL = Pattern.compile("(?:https?://|www\\.)[^\\s<]+", Pattern.CASE_INSENSITIVE);

    /** Дешёвая проверка: есть ли вообще символы-маркеры (иначе не надо строить SpannableStringBuilder). */
    private static boolean hasMarks(CharSequence t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Only the first marker characters are checked; '_' also covers "__".
            if (c == '*' || c == '_' || c == '~') return true;
        }
        return false;
    }

    /** Диапазоны [start,end) URL-ов: маркеры внутри них не трогаем. */
    private static List<int[]> urls(String s) {
        List<int[]> out = new ArrayList<>();
        Matcher m = URL.matcher(s);
        while (m.find()) out.add(new int[]{m.start(), m.end()});
        return out;
    }

    private static boolean inUrl(List<int[]> urls, int start, int end) {
        // Overlap test for half-open ranges: a hit touching any part of a URL is rejected.
        for (int[] u : urls) if (start < u[1] && end > u[0]) return true;
        return false;
    }

    /** Спан для правила с индексом i. */
    private static Object spanFor(int i) {
        switch (i) {
            case 0: return new UnderlineSpan();
            case 1: return new StyleSpan(Typeface.BOLD);
            case 2: return new StyleSpan(Typeface.ITALIC);
            default: return new StrikethroughSpan();           // ~зачёркнутый~
        }
    }

    /** Прогон итеративных замен по буферу (до трёх проходов, пока есть изменения). */
    private static void apply(SpannableStringBuilder sb) {
        // A pass repeats only while some rule removed markers, capped at three, so markers exposed
        // by an earlier removal get another chance.
        for (int pass = 0; pass < 3; pass++) {
            boolean changed = false;
            for (int i = 0; i < RULES.length; i++) {
                // Text and URL ranges are re-read for every rule because the previous rule's
                // deletions shifted positions; spans already set move with the deleted text.
                String text = sb.toString();
                List<int[]> urls = urls(text);
                Matcher m = RULES[i].matcher(text);
                List<int[]> hits = new ArrayList<>(); // [open, bodyStart, close, длина маркера]
                while (m.find()) {
                    // open is the opening marker's index and close the closing marker's index. For
                    // "a *b* c" with "*": open 2, body 3, close 4; deleting [4,5) then [2,3) gives
                    // "a b c" and bold on [2,3).
                    int open = m.end(1), close = m.end(2);
                    int mlen = MARK[i].length();
                    if (inUrl(urls, open, close + mlen)) continue;
                    hits.add(new int[]{open, m.start(2), close, mlen});
                }
                // удаляем с конца, чтобы индексы слева не сдвигались
                Collections.reverse(hits);
                for (int[] h : hits) {
                    sb.delete(h[2], h[2] + h[3]);        // закрывающий
                    sb.delete(h[0], h[0] + h[3]);        // открывающий
                    int ss = h[1] - h[3], se = h[2] - h[3];
                    if (se > ss) sb.setSpan(spanFor(i), ss, se, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /**
     * Копия text с применёнными стилями; исходник НЕ изменяем.
     * Любой сбой → исходная строка без спанов.
     */
    static CharSequence render(Context ctx, String text, List<String[]> mentionNames) {
        // Null becomes an empty string; an empty string is returned as is.
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        try {
            if (hasMarks(text)) apply(sb);
            // Mentions run after marker removal, so their indices refer to the final text; the '@'
            // check skips the lowercase copy and sorting when no mention can exist.
            if (mentionNames != null && !mentionNames.isEmpty() && sb.toString().indexOf('@') >= 0) {
                int accent = ctx == null ? SAGE : AppTheme.accent(ctx);
                mentions(sb, mentionNames, accent);
            }
            return sb;
        } catch (Exception e) {
            return text;
        }
    }

    /** Подсветка упоминаний @Имя; второй элемент "1" добавляет фон. */
    private static void mentions(SpannableStringBuilder sb, List<String[]> names, int accent) {
        String low = sb.toString().toLowerCase(Locale.ROOT);
        boolean[] taken = new boolean[low.length()];
        // длинные имена первыми, чтобы «@Алина» не перехватило «@А»
        List<String[]> sorted = new ArrayList<>(names);
        Collections.sort(sorted, (a, b) -> b[0].length() - a[0].length());
        for (String[] m : sorted) {
            String name = m[0];
            if (name == null || name.length() < 1) continue;
            String token = "@" + name.toLowerCase(Locale.ROOT);
            int from = 0;
            while (true) {
                int idx = low.indexOf(token, from);
                if (idx < 0) break;
                int endT = idx + token.length();
                from = endT;
                // A match followed by a letter or digit is rejected, so the name "Ан" does not
                // light up inside "@Анна"; from already moved past it, so the search continues.
                if (endT < low.length() && Character.isLetterOrDigit(low.charAt(endT))) continue;
                // Only the start index is checked, which is enough because longer names ran first
                // and marked their whole range.
                if (taken[idx]) continue;
                for (int j = idx; j < endT; j++) taken[j] = true;
                sb.setSpan(new ForegroundColorSpan(accent), idx, endT, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), idx, endT, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A second element equal to "1" adds a translucent background on top of the colour
                // and bold.
                if ("1".equals(m[1])) {
                    sb.setSpan(new BackgroundColorSpan(0x388FA382), idx, endT, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /** Текст с удалёнными маркерами, без стилей. */
    static String strip(String text) {
        if (text == null || text.isEmpty() || !hasMarks(text)) return text;
        try {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            apply(sb);
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }

    // ---- Ссылки в TextView ----

    /** Тап по ссылке → ACTION_VIEW в новой задаче. */
    static final class ExtUrlSpan extends URLSpan {
        ExtUrlSpan(String url) { super(url); }
        @Override public void onClick(View widget) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
                // NEW_TASK lets the start work when the view's context is not an Activity; any
                // failure, such as no handler for the URL, is swallowed.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                widget.getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
    }

    /** LinkMovementMethod, который открывает ссылку только по короткому тапу и не перехватывает
     * касание, так что скролл и долгое нажатие остаются рабочими. */
    static final class MsgLinkMovement extends LinkMovementMethod {
        /**
         * One instance is shared by every bound TextView, so downAt holds the last ACTION_DOWN
         * time across all of them.
         */
        private static final MsgLinkMovement INSTANCE = new MsgLinkMovement();
        static MsgLinkMovement instance() { return INSTANCE; }

        private long downAt;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent e) {
            int action = e.getActionMasked();
            ClickableSpan[] links = hit(widget, buffer, e);
            if (action == MotionEvent.ACTION_DOWN) {
                downAt = e.getEventTime();
                return false; // касание не забираем -- скролл остаётся живым
            }
            // короткий тап по ссылке -- открыть её
            if (action == MotionEvent.ACTION_UP && links != null && links.length > 0
                    && e.getEventTime() - downAt < ViewConfiguration.getLongPressTimeout()) {
                links[0].onClick(widget);
                return true;
            }
            return false;
        }

        private static ClickableSpan[] hit(TextView widget, Spannable buffer, MotionEvent e) {
            Layout layout = widget.getLayout();
            if (layout == null) return new ClickableSpan[0];
            // Touch coordinates are moved into layout space by removing padding and adding scroll,
            // then mapped to a character offset; getSpans(off, off) returns the clickable spans
            // covering it.
            int x = (int) e.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) e.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            return buffer.getSpans(off, off, ClickableSpan.class);
        }
    }

    /**
     * Ссылки в сообщении: после Linkify.addLinks заменяет URLSpan на ExtUrlSpan и ставит
     * MsgLinkMovement. На пустой текст -- снимает MovementMethod.
     */
    static void bindLinks(TextView tv) {
        if (tv == null) return;
        CharSequence src = tv.getText();
        if (src == null || src.length() == 0) { tv.setMovementMethod(null); return; }
        // Plain text is wrapped and set back so the spans added below live in the text the view
        // actually holds.
        Spannable sp = (src instanceof Spannable) ? (Spannable) src : new SpannableStringBuilder(src);
        if (!(src instanceof Spannable)) tv.setText(sp);
        try {
            // If Linkify fails, the method returns with no link spans and the previous movement
            // method left in place.
            Linkify.addLinks(sp, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        } catch (Exception e) { return; }
        for (URLSpan span : sp.getSpans(0, sp.length(), URLSpan.class)) {
            // The replacement keeps the original range and flags, so only the click behaviour
            // changes.
            int s = sp.getSpanStart(span), e = sp.getSpanEnd(span), flags = sp.getSpanFlags(span);
            String url = span.getURL();
            sp.removeSpan(span);
            sp.setSpan(new ExtUrlSpan(url), s, e, flags);
        }
        tv.setText(sp);
        tv.setLinksClickable(true);
        tv.setLongClickable(true);
        tv.setMovementMethod(MsgLinkMovement.instance());
    }
}
