/*
 * Builds page backgrounds and shaped drawables for the current theme and applies them to views,
 * using the resolved theme id and colors from AppTheme. pageBackground picks a gradient, the
 * procedural SeaNight drawable or a flat color by theme. applyPage places that background on the
 * window, the content view and its first child. The style helpers combine card and pill shapes
 * with elevation, outline clipping and margins. withAlpha and isLightColor supply the translucent
 * fills and the contrasting strokes for the viewer circle and capsule.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

/**
 * Фоны страниц и материалы элементов для текущей темы.
 */
final class ThemeChrome {
    private ThemeChrome() {}

    /**
     * The resolved id is checked against the known themes in turn. Any id not listed here,
     * including an unknown one, falls through to a flat ColorDrawable of AppTheme.bg. Every call
     * builds a new drawable.
     */
    static Drawable pageBackground(Context ctx) {
        String resolved = AppTheme.resolved(ctx);
        if (AppTheme.SUNNY.equals(resolved)) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFFF5E4, 0xFFFFE9E1, 0xFFFDE6F0}
            );
        }
        if (AppTheme.LIGHT.equals(resolved)) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFF7F4F0, 0xFFF4F2EF, 0xFFEDE8E2}
            );
        }
        if (AppTheme.DARK.equals(resolved)) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF1A1D20, 0xFF16181B, 0xFF121416}
            );
        }
        if (AppTheme.DACHA.equals(resolved)) {
            // Тёплый фон дачной палитры.
            return new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFF1EADB, 0xFFE9E0CC, 0xFFE2D5BC}
            );
        }
        if (AppTheme.PASTEL.equals(resolved)) {
            // Светлый пастельный градиент.
            return new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFDE8F2, 0xFFF6EFF5, 0xFFE4F6EE}
            );
        }
        if (AppTheme.SEA.equals(resolved)) return new SeaNight();
        // Остальные темы используют плоский фон.
        return new ColorDrawable(AppTheme.bg(ctx));
    }

    static void applyPage(Activity activity) {
        if (activity == null) return;
        // Each target gets its own pageBackground call because a Drawable keeps one set of bounds
        // and one callback. A single shared instance would be resized and invalidated by whichever
        // view drew it last.
        Drawable bg = pageBackground(activity);
        if (activity.getWindow() != null) activity.getWindow().setBackgroundDrawable(bg);
        View content = activity.findViewById(android.R.id.content);
        if (content != null) content.setBackground(pageBackground(activity));
        if (content instanceof ViewGroup) {
            // Only the first child of the content frame is painted; any later children keep their
            // own backgrounds.
            View root = ((ViewGroup) content).getChildAt(0);
            if (root != null) root.setBackground(pageBackground(activity));
        }
    }

    static GradientDrawable card(Context ctx, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(AppTheme.surface(ctx));
        d.setCornerRadius(Ui.dp(ctx, radiusDp));
        return d;
    }

    static GradientDrawable pill(Context ctx, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(Ui.dp(ctx, radiusDp));
        return d;
    }

    static GradientDrawable oval(Context ctx, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /** Small oval badge in the accent or on-accent color. */
    static GradientDrawable chipBadge(Context ctx, boolean onAccent) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(onAccent ? AppTheme.onAccent(ctx) : AppTheme.accent(ctx));
        return d;
    }

    /**
     * The BACKGROUND outline provider plus clipToOutline clips the children to the 20dp rounded
     * card and shapes the shadow to match. Margins change only when the layout params are
     * MarginLayoutParams. setLayoutParams is called again so the new margins are laid out.
     */
    static void styleFloatingHeader(View header) {
        if (header == null) return;
        Context ctx = header.getContext();
        header.setBackground(card(ctx, 20f));
        header.setElevation(Ui.dp(ctx, 6f));
        header.setClipToOutline(true);
        header.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int side = Ui.dp(ctx, 10f);
            ((ViewGroup.MarginLayoutParams) lp).setMargins(
                    side, Ui.dp(ctx, 8f), side, Ui.dp(ctx, 4f));
            header.setLayoutParams(lp);
        }
    }

    /**
     * With light false the bar goes flat: transparent background, no elevation and zero margins.
     * With light true it becomes a raised 29dp surface pill with side margins.
     */
    static void styleComposerPill(View bar, boolean light) {
        if (bar == null) return;
        Context ctx = bar.getContext();
        if (!light) {
            bar.setBackground(new ColorDrawable(Color.TRANSPARENT));
            bar.setElevation(0f);
            bar.setPadding(Ui.dp(ctx, 8f), Ui.dp(ctx, 6f),
                    Ui.dp(ctx, 8f), Ui.dp(ctx, 8f));
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
                bar.setLayoutParams(lp);
            }
            return;
        }
        bar.setBackground(pill(ctx, AppTheme.surface(ctx), 29f));
        bar.setElevation(Ui.dp(ctx, 8f));
        int pad = Ui.dp(ctx, 10f);
        bar.setPadding(pad, Ui.dp(ctx, 7f), pad, Ui.dp(ctx, 7f));
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            int side = Ui.dp(ctx, 8f);
            ((ViewGroup.MarginLayoutParams) lp).setMargins(
                    side, Ui.dp(ctx, 6f), side, Ui.dp(ctx, 8f));
            bar.setLayoutParams(lp);
        }
    }

    static void styleListCard(View item) {
        if (item == null) return;
        Context ctx = item.getContext();
        item.setBackground(card(ctx, 18f));
        item.setElevation(Ui.dp(ctx, 3f));
        item.setClipToOutline(true);
        item.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }

    /** Круглая кнопка акцентного цвета. */
    static Drawable simpleRoundButton(Context ctx) {
        return oval(ctx, AppTheme.accent(ctx));
    }

    /**
     * A fixed list of resolved ids counts as light. The SYSTEM case is tested on the stored
     * choice, not the resolved id. For example, a SYSTEM choice with the night flag unset is light
     * even if the resolved id is not in the list.
     */
    static boolean isLightResolved(Context ctx) {
        String r = AppTheme.resolved(ctx);
        return AppTheme.LIGHT.equals(r) || AppTheme.SUNNY.equals(r) || AppTheme.PAPER.equals(r)
                || AppTheme.GRID.equals(r) || AppTheme.DACHA.equals(r) || AppTheme.PASTEL.equals(r)
                || (AppTheme.SYSTEM.equals(AppTheme.choice(ctx))
                    && (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        != Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Alpha is clamped to 0..255 and replaces the top byte, so the color's own alpha is dropped.
     * withAlpha(0xFF3366CC, 300) gives 0xFF3366CC; withAlpha(0xFF3366CC, -5) gives 0x003366CC.
     */
    static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** Светлый ли цвет по воспринимаемой яркости. */
    static boolean isLightColor(int color) {
        // The alpha byte is ignored. Channels are weighted by the Rec. 601 luma coefficients and
        // compared with 0.62. Gray 0xFF808080 gives 128/255 ≈ 0.50, so it is dark; yellow
        // 0xFFFFFF00 gives ≈ 0.886, so it is light.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return (0.299 * r + 0.587 * g + 0.114 * b) / 255 > 0.62;
    }

    /** Полупрозрачный круглый фон с акцентной обводкой. */
    static GradientDrawable viewerCircle(Context ctx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xB8141414);
        // The stroke width has a floor of 2, so the outline stays visible even when the dp value
        // rounds to less.
        d.setStroke(Math.max(2, Ui.dp(ctx, 1.5f)),
                withAlpha(AppTheme.accent(ctx), 230));
        return d;
    }

    /**
     * The accent capsule is filled with the accent color at alpha 230. Its stroke is dark or light
     * by isLightColor so the edge contrasts with the fill. The non-accent variant matches
     * viewerCircle's fill and stroke on a 28dp rounded rectangle.
     */
    static GradientDrawable viewerCapsule(Context ctx, boolean accent) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.dp(ctx, 28f));
        if (accent) {
            int a = AppTheme.accent(ctx);
            d.setColor(withAlpha(a, 230));
            d.setStroke(Math.max(2, Ui.dp(ctx, 1.5f)),
                    isLightColor(a) ? 0x8A000000 : 0x8AFFFFFF);
        } else {
            d.setColor(0xB8141414);
            d.setStroke(Math.max(2, Ui.dp(ctx, 1.5f)),
                    withAlpha(AppTheme.accent(ctx), 230));
        }
        return d;
    }

    /** Морская ночь: тёмная база, мягкие световые пятна и звёзды. */
    static final class SeaNight extends Drawable {
        /**
         * One Paint is reused for every pass of draw. Its shader and color are reset before each
         * use so no state leaks from the previous pass.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // xFraction, yFraction, radius, alpha
        private static final float[][] STARS = {
                {0.12f, 0.18f, 1.2f, .55f}, {0.28f, 0.36f, 1.0f, .40f},
                {0.63f, 0.14f, 1.2f, .50f}, {0.81f, 0.42f, 1.0f, .35f},
                {0.48f, 0.08f, 1.0f, .45f}, {0.91f, 0.22f, 1.4f, .40f},
                {0.07f, 0.55f, 1.0f, .30f}, {0.36f, 0.72f, 1.2f, .30f},
        };
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            // Empty bounds skip drawing entirely. This also keeps every RadialGradient radius
            // above zero, since that constructor rejects a non-positive radius.
            if (w <= 0 || h <= 0) return;
            paint.setShader(null);
            paint.setColor(0xFF0B1628);
            canvas.drawRect(b, paint);
            // The canvas density is divided by the default 160 dpi; an unknown density of 0 falls
            // back to 2.5. At 480 dpi the factor is 3.0, so a 1.2 star gets radius 1.2 × max(1,
            // 2.4) = 2.88 px.
            float density = canvas.getDensity() > 0
                    ? canvas.getDensity() / (float) DisplayMetrics.DENSITY_DEFAULT : 2.5f;
            // Три мягких световых пятна поверх базы.
            paint.setShader(new RadialGradient(
                    b.left + 0.10f * w,
                    b.top + 1.05f * h,
                    0.60f * Math.max(w, h),
                    0x66145A64,
                    0x00145A64,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
            // Centers may sit outside the bounds, as here at −0.05h. CLAMP with a fully
            // transparent end color leaves everything past the radius untouched.
            paint.setShader(new RadialGradient(
                    b.left + 0.80f * w,
                    b.top - 0.05f * h,
                    0.55f * Math.max(w, h),
                    0x38B4D2FF,
                    0x00B4D2FF,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
            // This smaller spot's radius follows the width only, so in portrait it stays tight
            // instead of growing with the height.
            paint.setShader(new RadialGradient(
                    b.left + 0.82f * w,
                    b.top + 0.08f * h,
                    0.30f * w,
                    0x2EFFF0C8,
                    0x00FFF0C8,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
            // The shader is cleared so the stars are drawn in plain white at their own alpha.
            paint.setShader(null);
            for (float[] st : STARS) {
                paint.setColor(Color.argb(Math.round(st[3] * 255), 255, 255, 255));
                canvas.drawCircle(b.left + st[0] * w, b.top + st[1] * h,
                        st[2] * Math.max(1f, density * .8f), paint);
            }
        }
        /**
         * Alpha and color filters have no effect. getOpacity reports OPAQUE because the opaque
         * base rectangle fills all the bounds before anything else is drawn.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
