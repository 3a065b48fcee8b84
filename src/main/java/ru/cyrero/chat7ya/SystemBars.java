/*
 * Paints the status and navigation bars with the theme background and picks light or dark bar
 * icons from the theme. It then pads the window's content view by the system bar, cutout and
 * keyboard insets. install does this for an activity window and applyToDialog for a dialog window,
 * and both go through apply. Colors are set on every call, but the insets listener is attached to
 * a given content view only once, guarded by a view tag.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class SystemBars {
    private SystemBars() {}

    static void install(Activity a) {
        if (a == null) return;
        AppTheme.mark(a);
        apply(a.getWindow());
    }

    /**
     * The padding from apply sits inside the content view, so the first child's background is
     * moved onto content and the padded strips take the dialog's background. It is only moved when
     * content has no background of its own.
     */
    static void applyToDialog(Window w) {
        apply(w);
        if (w == null) return;
        View content = w.getDecorView().findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() <= 0) return;
        View root = ((ViewGroup) content).getChildAt(0);
        if (root.getBackground() != null && content.getBackground() == null) {
            content.setBackground(root.getBackground());
            root.setBackground(null);
        }
    }

    static void apply(Window w) {
        if (w == null) return;
        View decor = w.getDecorView();
        View content = decor.findViewById(android.R.id.content);
        if (content == null) return;

        Context ctx = w.getContext();
        int bar = AppTheme.bg(ctx);
        boolean light = AppTheme.isLight(ctx);
        w.setStatusBarColor(bar);
        w.setNavigationBarColor(bar);
        // Turning off contrast enforcement stops the system from drawing a scrim over the bars
        // that would hide the chosen color. These calls exist from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false);
            w.setStatusBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, decor);
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);

        if (content.getTag(R.id.tag_system_bars) != null) return;
        content.setTag(R.id.tag_system_bars, Boolean.TRUE);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Each side is clamped to 0..128 dp. At density 2.75 the cap is 352 px.
            int cap = dp(v, 128);
            int left = Math.min(Math.max(bars.left, 0), cap);
            int top = Math.min(Math.max(bars.top, 0), cap);
            int right = Math.min(Math.max(bars.right, 0), cap);
            int bottom = Math.min(Math.max(bars.bottom, 0), cap);
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int screen = v.getResources().getDisplayMetrics().heightPixels;
                // The keyboard height replaces the bottom inset only when it is below 80% of the
                // screen height, for example under 1920 px on a 2400 px screen. Larger values are
                // ignored.
                if (ime > 0 && ime < screen * 8 / 10) bottom = Math.max(bottom, ime);
            }
            v.setPadding(left, top, right, bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // A fresh insets pass makes the padding apply even if insets were dispatched before the
        // listener was set.
        ViewCompat.requestApplyInsets(content);
    }

    private static int dp(View v, int n) {
        return Math.round(n * v.getResources().getDisplayMetrics().density);
    }
}
