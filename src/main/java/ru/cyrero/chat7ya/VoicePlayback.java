/*
 * Stores voice-message playback speed and per-user resume positions in shared preferences, and
 * draws the speed chip and resume link for a voice row. The speed is one global float in the
 * "vsp1" file: rate snaps it to a RATES entry, cycle advances and saves it, and apply pushes it
 * onto a player that is already playing. Positions live in "vsp1_pos" as one string per key
 * "u"+me, shaped "mid:ms,mid:ms". parse and join convert that string to and from an
 * insertion-ordered map, and put caps the map at KEEP entries. bind reads both and forwards taps
 * to the Host callbacks.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Голосовые: скорость 1×/1,5×/2× (тап по чипу переключает и запоминает) и
 * «▶ продолжить с 1:23» для недослушанных. Позиция — в отдельном prefs-файле
 * {@code vsp1_pos} (id→ms), по списку на пользователя.
 */
final class VoicePlayback {
    private VoicePlayback() {}

    /**
     * Allowed speeds in cycle order; nextRate wraps from the last entry back to the first.
     */
    static final float[] RATES = {1f, 1.5f, 2f};
    /**
     * Thresholds for shouldKeep: a position up to MIN_MS, or within TAIL_MS of the end, is not
     * stored for resuming.
     */
    static final int MIN_MS = 3_000;
    static final int TAIL_MS = 1_000;
    /**
     * Most positions stored per user; put evicts the least recently saved ones beyond this.
     */
    static final int KEEP = 500;
    /**
     * Tags let bind find views it added earlier instead of adding duplicates to recycled rows.
     */
    private static final String TAG_CHIP = "vsp1chip";
    private static final String TAG_RES = "vsp1res";

    static float rate(Context c) {
        float r = c.getApplicationContext().getSharedPreferences("vsp1", Context.MODE_PRIVATE).getFloat("rate", 1f);
        // Floats are compared with a 0.01 tolerance; a stored value that matches no entry falls
        // back to 1×.
        for (float x : RATES) if (Math.abs(x - r) < 0.01f) return x;
        return 1f;
    }

    static float nextRate(float cur) {
        for (int i = 0; i < RATES.length; i++) {
            // Example: 1.5 is index 1, so the next rate is RATES[2] = 2; 2 is index 2 and wraps to
            // RATES[0] = 1.
            if (Math.abs(RATES[i] - cur) < 0.01f) return RATES[(i + 1) % RATES.length];
        }
        return 1f;
    }

    static String label(float r) {
        return Math.abs(r - 1.5f) < 0.01f ? "1,5×" : Math.abs(r - 2f) < 0.01f ? "2×" : "1×";
    }

    /** Тап по чипу: переключить скорость глобально (запомнить). Возвращает новую. */
    static float cycle(Context c) {
        float n = nextRate(rate(c));
        // The write is asynchronous through apply(), so callers take the new rate from the return
        // value.
        c.getApplicationContext().getSharedPreferences("vsp1", Context.MODE_PRIVATE).edit().putFloat("rate", n).apply();
        return n;
    }

    /** Применить сохранённую/текущую скорость к уже запущенному плееру. */
    static void apply(Context c, MediaPlayer mp) {
        if (mp == null) return;
        try {
            // A player that is not playing is left unchanged.
            if (!mp.isPlaying()) return;
            float r = rate(c);
            PlaybackParams pp = mp.getPlaybackParams();
            // Skips the call when the speed already matches; pitch is set to 1.0 so faster speech
            // keeps its normal tone.
            if (Math.abs(pp.getSpeed() - r) < 0.01f) return;
            mp.setPlaybackParams(pp.setSpeed(r).setPitch(1.0f));
        } catch (Exception ignored) {
            // Ускорение не удалось применить: оставляем как было
        }
    }

    /** Позиция для резюма: 0 = начать ровно с нуля. */
    static int pos(Context c, int me, int mid) {
        // Non-positive message ids are never stored, so they always read as 0.
        if (mid <= 0) return 0;
        // Each user has a separate key "u"+me; a missing key yields "" and so an empty map.
        Integer v = parse(posPrefs(c).getString("u" + me, "")).get(mid);
        return v != null ? v : 0;
    }

    /** Сохранить позицию (или снять при конце/слишком короткой). */
    static void save(Context c, int me, int mid, int pos, int dur) {
        if (mid <= 0) return;
        SharedPreferences sp = posPrefs(c);
        LinkedHashMap<Integer, Integer> m = parse(sp.getString("u" + me, ""));
        boolean had = m.containsKey(mid);
        // A position that is too early or too near the end becomes 0, and put treats 0 as removal.
        pos = shouldKeep(pos, dur) ? pos : 0;
        // With nothing to remove and nothing to store, the preferences are not rewritten.
        if (pos == 0 && !had) return;
        // The user's whole list is rewritten; put moves mid to the end so it counts as most
        // recent.
        sp.edit().putString("u" + me, join(put(m, mid, pos))).apply();
    }

    static void clear(Context c, int me, int mid) {
        // pos 0 fails shouldKeep, so save removes the entry if one exists and otherwise does
        // nothing.
        save(c, me, mid, 0, 0);
    }

    static boolean shouldKeep(int pos, int dur) {
        // Example with dur 60000: 2500 fails the 3000 minimum, 30000 is kept, and 59500 is not
        // below 59000 so it is dropped. With dur <= 0 the length is unknown and only the minimum
        // applies.
        return pos > MIN_MS && (dur <= 0 || pos < dur - TAIL_MS);
    }

    static LinkedHashMap<Integer, Integer> parse(String raw) {
        LinkedHashMap<Integer, Integer> m = new LinkedHashMap<>();
        if (raw == null) return m;
        // An empty string splits into one empty piece with no colon, which is skipped.
        for (String s : raw.split(",")) {
            int i = s.indexOf(':');
            // i > 0 requires a non-empty id before the colon; the catch skips pieces whose parts
            // are not numbers.
            if (i > 0) {
                try {
                    m.put(Integer.parseInt(s.substring(0, i).trim()),
                            Integer.parseInt(s.substring(i + 1).trim()));
                } catch (NumberFormatException ignored) {}
            }
        }
        return m;
    }

    static String join(LinkedHashMap<Integer, Integer> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /** Упорядочить по последнему использованию (put в конец) и отсечь старое. */
    static LinkedHashMap<Integer, Integer> put(LinkedHashMap<Integer, Integer> m, int mid, int pos) {
        // Removing first makes the key go to the end on re-insertion, because a LinkedHashMap put
        // on an existing key keeps its old place.
        m.remove(mid);
        if (pos > 0) m.put(mid, pos);
        while (m.size() > KEEP) m.remove(m.keySet().iterator().next());
        return m;
    }

    private static SharedPreferences posPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("vsp1_pos", Context.MODE_PRIVATE);
    }

    private static boolean big(Context c) {
        // Any of these three modes selects the larger chip and link sizes in bind.
        return UiPrefs.isSimple(c) || UiPrefs.isLargeText(c) || KidMode.isChild(c);
    }

    /** Убрать строку-ссылку «продолжить» для переиспользуемой VH. */
    static void reset(View innerView) {
        if (innerView == null) return;
        View r = innerView.findViewWithTag(TAG_RES);
        // Only hides the link; bind shows it again if a saved position exists.
        if (r != null) r.setVisibility(View.GONE);
    }

    /**
     * Навесить скорость и «продолжить» на голосовую полоску: чип скорости в конце полоски и, если есть
     * сохранённая позиция, ссылку «▶ продолжить с M:SS» под полоской.
     *
     * @param voiceRow полоска голосового
     * @param tint     цвет чипа/ссылки
     */
    static void bind(Context c, LinearLayout voiceRow, int tint, int mid, String vUrl,
                     boolean isPlaying, int me, Host host) {
        if (voiceRow == null) return;
        boolean big = big(c);
        // --- чип ×скорость ---
        TextView chip = voiceRow.findViewWithTag(TAG_CHIP);
        // The chip is created once per row; later binds reuse it and only refresh its text,
        // colours and listener.
        if (chip == null) {
            chip = new TextView(c);
            chip.setTag(TAG_CHIP);
            chip.setGravity(Gravity.CENTER);
            chip.setFocusable(true);
            chip.setClickable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(Ui.dp(c, 4f));
            voiceRow.addView(chip, lp);
            // Если у полоски фиксированная ширина, расширяем её, чтобы чип влез.
            ViewGroup.LayoutParams vp = voiceRow.getLayoutParams();
            // Only a positive fixed width is changed; WRAP_CONTENT and MATCH_PARENT are negative
            // constants and are left alone.
            if (vp != null && vp.width > 0) {
                vp.width = Ui.dp(c, 270f);
                voiceRow.setLayoutParams(vp);
            }
        }
        float r = rate(c);
        chip.setText(label(r));
        chip.setTextColor(tint);
        chip.setTypeface(AppTheme.font(c, Typeface.BOLD));
        chip.setTextSize(big ? 16f : 13f);
        int h = Ui.dp(c, big ? 48f : 32f);
        chip.setMinHeight(h);
        // TextView and View keep separate minimum sizes, so both setters are called.
        chip.setMinimumHeight(h);
        chip.setMinWidth(Ui.dp(c, big ? 56f : 42f));
        chip.setMinimumWidth(Ui.dp(c, big ? 56f : 42f));
        chip.setPadding(Ui.dp(c, 8f), 0, Ui.dp(c, 8f), 0);
        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setCornerRadius(Ui.dp(c, 16f));
        chipBg.setColor(Color.TRANSPARENT);
        chipBg.setStroke(Ui.dp(c, 1f), tint);
        chip.setBackground(chipBg);
        // The × sign is removed from the spoken description, giving "Скорость 1,5" for 1.5×.
        chip.setContentDescription("Скорость " + label(r).replace("×", "") + ", нажмите, чтобы сменить");
        // The chip does not change the rate itself; the host's cycleVoiceRate does.
        chip.setOnClickListener(v -> host.cycleVoiceRate());

        // --- ссылка «▶ продолжить с …» под полоской ---
        ViewGroup col = voiceRow.getParent() instanceof ViewGroup ? (ViewGroup) voiceRow.getParent() : null;
        // With no parent ViewGroup there is nowhere to put the link, so only the chip is bound.
        if (col == null) return;
        TextView res = col.findViewWithTag(TAG_RES);
        if (res == null) {
            res = new TextView(c);
            res.setTag(TAG_RES);
            res.setFocusable(true);
            res.setClickable(true);
            res.setGravity(Gravity.CENTER_VERTICAL);
            // Inserted directly after voiceRow so the link sits beneath it in the column.
            col.addView(res, col.indexOfChild(voiceRow) + 1,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // No resume link is shown while this message plays; otherwise the saved position decides.
        int posMs = isPlaying ? 0 : pos(c, me, mid);
        if (posMs <= 0) {
            res.setVisibility(View.GONE);
            // Clearing the listener stops a recycled, hidden link from resuming a message bound
            // earlier.
            res.setOnClickListener(null);
            return;
        }
        res.setVisibility(View.VISIBLE);
        res.setText("▶ продолжить с " + fmt(posMs));
        res.setTextColor(tint);
        res.setTypeface(AppTheme.font(c, Typeface.NORMAL));
        res.setTextSize(big ? 16f : 13f);
        res.setMinHeight(Ui.dp(c, big ? 48f : 32f));
        res.setPadding(Ui.dp(c, 4f), 0, Ui.dp(c, 8f), 0);
        res.setContentDescription("Продолжить с " + fmt(posMs));
        // mid and vUrl are captured on each bind, so a reused link resumes the message it
        // currently shows.
        res.setOnClickListener(v -> host.resumeVoice(mid, vUrl));
    }

    static String fmt(int ms) {
        // Example: 83456 ms gives 83 s, shown as "1:23"; negative values clamp to "0:00", and
        // Locale.US keeps ASCII digits.
        int s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Колбэки: цикл скорости и продолжение воспроизведения. */
    interface Host {
        /**
         * bind only forwards chip and link taps to these methods.
         */
        void cycleVoiceRate();
        void resumeVoice(int mid, String vUrl);
    }
}
