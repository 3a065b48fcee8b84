package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.WeakHashMap;

/**
 * Единая точка темы: выбор пользователя, стиль активити, цвета палитры,
 * системные полосы и шрифты темы.
 */
final class AppTheme {
    private AppTheme() { }

    static final String SYSTEM = "system";
    static final String LIGHT = "light";
    static final String DARK = "dark";
    static final String SUNNY = "sunny";
    static final String PAPER = "paper";
    static final String GRID = "grid";
    static final String BOARD = "board";
    static final String DACHA = "dacha";
    static final String SEA = "sea";
    static final String PASTEL = "pastel";
    /** Классическая — тема по умолчанию. */
    static final String CLASSIC = "classic";

    /**
     * IDS and NAMES are parallel arrays: index i of one names index i of the other. Element 0 is
     * the fallback for unknown ids in nameOf, so keep CLASSIC first.
     */
    static final String[] IDS = {
            CLASSIC, SYSTEM, LIGHT, DARK, SUNNY, PAPER, GRID, BOARD, DACHA, SEA, PASTEL
    };
    static final String[] NAMES = {
            "Классическая", "Как в системе", "Светлая", "Тёмная", "Солнечная",
            "Газета", "Тетрадь", "Доска", "Дача", "Ночь у моря", "Пастель"
    };

    /** Отдельный файл настроек интерфейса. */
    private static final String PREFS = "7ya_ui";
    private static final String KEY = "theme";

    /**
     * Ключ темы ({@link #key}), с которым активити применила тему последний раз.
     * WeakHashMap не держит активити дольше её жизни.
     */
    private static final WeakHashMap<Activity, String> APPLIED = new WeakHashMap<>();

    /** Копия того же ключа в теге decorView — на случай, если в APPLIED записи нет. */
    private static final int TAG = R.id.tag_applied_theme;

    static String choice(Context c) {
        // The application context gives the same preferences file from any activity. A stale or
        // unknown stored value reads back as classic.
        String v = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, CLASSIC);
        return known(v) ? v : CLASSIC;
    }

    static void setChoice(Context c, String value) {
        // Unknown values are stored as classic, so the file never holds an id that choice would
        // reject.
        if (!known(value)) value = CLASSIC;
        c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, value).apply();
    }

    static String nameOf(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return NAMES[0];
    }

    static boolean known(String id) {
        // Calling equals on the array element makes a null id return false rather than throw.
        for (String s : IDS) if (s.equals(id)) return true;
        return false;
    }

    /** Реально применяемая в момент вызова палитра (разворачивает "system"). */
    static String resolved(Context c) {
        String choice = choice(c);
        if (!SYSTEM.equals(choice)) return choice;
        // Only the night bits are checked; NO and UNDEFINED both resolve to light.
        int ui = c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return ui == android.content.res.Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
    }

    static int style(String resolved) {
        switch (resolved) {
            case LIGHT: return R.style.Theme_Cyrero7ya_Light;
            case DARK: return R.style.Theme_Cyrero7ya_Dark;
            case SUNNY: return R.style.Theme_Cyrero7ya_Sunny;
            case PAPER: return R.style.Theme_Cyrero7ya_Paper;
            case GRID: return R.style.Theme_Cyrero7ya_Grid;
            case BOARD: return R.style.Theme_Cyrero7ya_Board;
            case DACHA: return R.style.Theme_Cyrero7ya_Dacha;
            case SEA: return R.style.Theme_Cyrero7ya_Sea;
            case PASTEL: return R.style.Theme_Cyrero7ya_Pastel;
            // Classic and any unmapped id use the base style; "system" never reaches here after
            // resolved.
            default: return R.style.Theme_Cyrero7ya;
        }
    }

    /**
     * Полный ключ темы с учётом размера шрифта: смена любой его части
     * заставляет {@link #ensure} пересоздать активити.
     */
    static String key(Context c) {
        // Both the resolved palette and the raw choice go into the key. So switching from "system"
        // to "dark" at night changes "dark:system:N" to "dark:dark:N" and recreates the activity
        // even though the palette is the same. A system night-mode flip under "system" changes the
        // first part instead.
        return resolved(c) + ':' + choice(c) + ':' + (UiPrefs.isLargeText(c) ? 'L' : 'N');
    }

    /** Ставит активити стиль текущей темы и запоминает её ключ. */
    static void apply(Activity activity) {
        if (activity == null) return;
        // The theme must be set before views are inflated; views inflated earlier keep the old
        // style.
        activity.setTheme(style(resolved(activity)));
        APPLIED.put(activity, key(activity));
    }

    /** Переносит запомненный ключ темы в тег decorView и красит системные полосы. */
    static void mark(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        String k = APPLIED.get(activity);
        // The decorView tag lives as long as the window, so ensure can still find the key when the
        // map has no entry.
        if (k != null) activity.getWindow().getDecorView().setTag(TAG, k);
        applyBars(activity);
    }

    /**
     * Пересоздаёт активити, если её тема или размер шрифта устарели.
     *
     * @return true, если вызван recreate() и с текущими View работать дальше нельзя.
     */
    static boolean ensure(Activity activity) {
        if (activity == null || activity.getWindow() == null
                || activity.isFinishing()) return false;
        // A destroyed activity must not be recreated.
        if (activity.isDestroyed()) return false;

        String want = key(activity);
        String applied = APPLIED.get(activity);
        // Нет записи в карте — пробуем тег decorView.
        if (applied == null) {
            Object tag = activity.getWindow().getDecorView().getTag(TAG);
            if (tag != null) applied = String.valueOf(tag);
        }
        // With no key in the map or the tag, the current theme is adopted and nothing is
        // recreated. This stops a recreate loop when the activity never went through apply.
        if (applied == null) {
            // Ключ не известен: считаем текущую тему применённой.
            APPLIED.put(activity, want);
            return false;
        }
        // recreate() rebuilds the activity; the caller must stop touching its views once this
        // returns true.
        if (!want.equals(applied)) {
            activity.recreate();
            return true;
        }
        return false;
    }

    /**
     * Dark, board, sea and classic count as dark; this decides the color of the bar icons.
     */
    static boolean isLight(Context c) {
        String r = resolved(c);
        return LIGHT.equals(r) || SUNNY.equals(r) || PAPER.equals(r) || GRID.equals(r)
                || DACHA.equals(r) || PASTEL.equals(r);
    }

    /** Строки состояния и навигации под фон темы; на светлых темах — тёмные значки. */
    static void applyBars(Activity activity) {
        if (activity == null) return;
        Window w = activity.getWindow();
        if (w == null) return;
        int bg = bg(activity);
        w.setStatusBarColor(bg);
        w.setNavigationBarColor(bg);
        // С API 29 отключаем системную контрастную подложку под полосами.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false);
            w.setStatusBarContrastEnforced(false);
        }
        boolean light = isLight(activity);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
        if (ic != null) {
            ic.setAppearanceLightStatusBars(light);
            ic.setAppearanceLightNavigationBars(light);
        }
    }

    // ---- цвета текущей палитры ----

    static int attr(Context c, int attrRes, int fallback) {
        if (c == null) return fallback;
        TypedValue tv = new TypedValue();
        // Returns the fallback when the context is null or the attribute is missing from the
        // current theme.
        if (!c.getTheme().resolveAttribute(attrRes, tv, true)) return fallback;
        // A non-zero resourceId means the attribute points to a color resource. Otherwise data
        // holds the literal ARGB value.
        if (tv.resourceId != 0) return ContextCompat.getColor(c, tv.resourceId);
        return tv.data;
    }

    /**
     * The fallbacks are the classic dark palette. The default preview row repeats the bg, mine,
     * theirs, accent and text fallbacks.
     */
    static int bg(Context c) { return attr(c, R.attr.themeBg, 0xFF14110F); }
    static int surface(Context c) { return attr(c, R.attr.themeSurface, 0xFF1E1A17); }
    static int surface2(Context c) { return attr(c, R.attr.themeSurface2, 0xFF2A2420); }
    static int text(Context c) { return attr(c, R.attr.themeText, 0xFFF3EDE6); }
    static int muted(Context c) { return attr(c, R.attr.themeMuted, 0xFFA8988C); }
    static int accent(Context c) { return attr(c, R.attr.themeAccent, 0xFF8FA382); }
    static int onAccent(Context c) { return attr(c, R.attr.themeOnAccent, 0xFF14110F); }
    static int accentSoft(Context c) { return attr(c, R.attr.themeAccentSoft, 0xFF2C332C); }
    static int input(Context c) { return attr(c, R.attr.themeInput, 0xFF1E1A17); }
    static int line(Context c) { return attr(c, R.attr.themeLine, 0xFF2C2926); }
    static int danger(Context c) { return attr(c, R.attr.themeDanger, 0xFFD35A4A); }
    static int online(Context c) { return attr(c, R.attr.themeOnline, 0xFF7CB98A); }
    static int unread(Context c) { return attr(c, R.attr.themeUnread, 0xFF8FA382); }
    static int mine(Context c) { return attr(c, R.attr.bubbleMine, 0xFF5E6E55); }
    static int theirs(Context c) { return attr(c, R.attr.bubbleTheirs, 0xFF2C2926); }
    static int onMine(Context c) { return attr(c, R.attr.themeOnMine, 0xFFF3EDE6); }
    static int chatBg(Context c) { return attr(c, R.attr.themeChatBg, 0xFF14110F); }
    static int ticks(Context c) { return attr(c, R.attr.themeTicks, 0xFFA8988C); }
    static int ticksSeen(Context c) { return attr(c, R.attr.themeTicksSeen, 0xFF8FA382); }

    /** Контекст с оверлеем темы для всплывающих меню. */
    static Context popupContext(Context context) {
        return new ContextThemeWrapper(context, R.style.ThemeOverlay_Cyrero7ya_Popup);
    }

    // ---- перекладка цветов из ресурсов под текущую тему ----

    /** Цвет из ресурсов в цвет текущей палитры; прочие id — как есть. */
    static int res(Context c, int colorRes) {
        if (colorRes == R.color.theme_background) return bg(c);
        if (colorRes == R.color.theme_surface) return surface(c);
        if (colorRes == R.color.theme_surface2) return surface2(c);
        if (colorRes == R.color.theme_text) return text(c);
        if (colorRes == R.color.theme_text_muted) return muted(c);
        if (colorRes == R.color.theme_primary) return accent(c);
        if (colorRes == R.color.bubble_mine) return mine(c);
        if (colorRes == R.color.bubble_theirs) return theirs(c);
        if (colorRes == R.color.input_bg) return input(c);
        if (colorRes == R.color.error_text) return danger(c);
        // Остальные цвета — как в ресурсах.
        return ContextCompat.getColor(c, colorRes);
    }

    // ---- шрифт темы ----

    /** Даёт ли текущая тема свой шрифт. */
    static boolean hasSpecialFont(Context c) {
        // This list must match the branches in themedFont; a theme added there but not here
        // never gets its font.
        String r = resolved(c);
        return PAPER.equals(r) || GRID.equals(r) || BOARD.equals(r)
                || DACHA.equals(r) || PASTEL.equals(r);
    }

    /** Шрифт темы обычного начертания. */
    static Typeface font(Context c) {
        return font(c, Typeface.NORMAL);
    }

    /** Шрифт темы с учётом стиля; для тем без своего шрифта — системный. */
    static Typeface font(Context c, int style) {
        if (c == null) return Typeface.defaultFromStyle(style);
        String r = resolved(c);
        // BOLD_ITALIC also sets the BOLD bit, so it picks the bold file and italic is added by
        // Typeface.create.
        boolean bold = (style & Typeface.BOLD) != 0;
        return themedFont(c, r, style, Typeface.defaultFromStyle(style), bold);
    }

    private static Typeface themedFont(Context c, String r, int style, Typeface fallback, boolean bold) {
        Typeface base;
        if (PAPER.equals(r)) base = loadFont(c, bold ? R.font.pt_serif_bold : R.font.pt_serif_regular, Typeface.SERIF);
        else if (GRID.equals(r)) base = loadFont(c, bold ? R.font.caveat_bold : R.font.caveat_regular, Typeface.SANS_SERIF);
        else if (BOARD.equals(r)) base = loadFont(c, R.font.neucha_regular, Typeface.SANS_SERIF);
        else if (DACHA.equals(r)) base = loadFont(c,
                bold ? R.font.dacha_serif_semibold : R.font.dacha_sans_regular, bold ? Typeface.SERIF : Typeface.SANS_SERIF);
        else if (PASTEL.equals(r)) base = loadFont(c, bold ? R.font.nunito_bold : R.font.nunito_regular, Typeface.SANS_SERIF);
        else return fallback;
        if (base == null) return fallback;
        // У этих тем жирный уже загружен отдельным файлом: обычный и жирный
        // берём как есть, остальные стили накладываем поверх.
        if (PAPER.equals(r) || GRID.equals(r) || DACHA.equals(r) || PASTEL.equals(
                r)) {
            // NORMAL and BOLD already match the loaded file. Applying create again would
            // fake-embolden an already bold face.
            if (style == Typeface.NORMAL || style == Typeface.BOLD) return base;
            return Typeface.create(base, style);
        }
        return Typeface.create(base, style);
    }

    private static Typeface loadFont(Context c, int res, Typeface fallback) {
        try {
            Typeface t = ResourcesCompat.getFont(c, res);
            return t != null ? t : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Применяет шрифт темы ко всему окну активити. */
    static void applyFonts(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        applyFonts(activity.getWindow().getDecorView());
    }

    /** Рекурсивно ставит шрифт темы всем TextView иерархии, сохраняя их стиль. */
    static void applyFonts(View view) {
        // Themes without their own font return here, leaving every TextView typeface untouched.
        if (view == null || !hasSpecialFont(view.getContext())) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Keeping the current style preserves bold and italic set in layouts; a null typeface
            // counts as NORMAL.
            int style = tv.getTypeface() != null ? tv.getTypeface().getStyle()
                    : Typeface.NORMAL;
            tv.setTypeface(font(tv.getContext(), style));
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) applyFonts(vg.getChildAt(i));
        }
    }

    /** Пять цветов-образцов темы для её превью. */
    static int[] preview(String id) {
        // id must not be null; a switch on a null String throws NullPointerException.
        switch (id) {
            case SYSTEM: return new int[]{0xFF16181B, 0xFFD9EED8, 0xFF2C4535, 0xFF2F6E4C, 0xFFE7E5E1};
            case LIGHT:  return new int[]{0xFFF4F2EF, 0xFFD9EED8, 0xFFFFFFFF, 0xFF2F6E4C, 0xFF1D1B19};
            case DARK:   return new int[]{0xFF16181B, 0xFF2C4535, 0xFF262A2F, 0xFF8DBA8F, 0xFFE7E5E1};
            case SUNNY:  return new int[]{0xFFFFF7EC, 0xFFFFE2BF, 0xFFFFFFFF, 0xFFC2481D, 0xFF2B2118};
            case PAPER:  return new int[]{0xFFECE3CF, 0xFFE8DDC4, 0xFFF6EFDF, 0xFF8B1E1E, 0xFF1E1B16};
            case GRID:   return new int[]{0xFFFBFBF6, 0xFFFFF3A8, 0xFFFFFFFF, 0xFF1F3FA0, 0xFF1C2233};
            case BOARD:  return new int[]{0xFF1E3A2C, 0xFF1E3A2C, 0xFF24443A, 0xFFF2D36B, 0xFFF3F2EA};
            case DACHA:  return new int[]{0xFFE9E0CC, 0xFFE6D4A6, 0xFFFFF9EF, 0xFF2C5A38, 0xFF2A2318};
            case SEA:    return new int[]{0xFF0B1628, 0xFF1A5360, 0xFF1A2A42, 0xFF7ED0C8, 0xFFE8EEF6};
            case PASTEL: return new int[]{0xFFF6EFF5, 0xFFD4EFE3, 0xFFFFFFFF, 0xFFA82A5B, 0xFF2B2333};
            default:     return new int[]{0xFF14110F, 0xFF5E6E55, 0xFF2C2926, 0xFF8FA382, 0xFFF3EDE6};
        }
    }
}
