/*
 * Draws a message bubble background: a rounded rectangle with 18dp corners, except one bottom
 * corner cut to 4dp on the tail side. That corner is bottom-right for the user's own messages and
 * bottom-left for others. of() picks the fill from the theme's mine or theirs colour. The paint,
 * path and rectangle are reused on every draw, so draw allocates only the radii array.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Скруглённый «пузырь» сообщения: острый нижний угол со стороны хвоста. */
final class BubbleDrawable extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final float r;
    private final float rSmall;
    private final boolean mine;

    BubbleDrawable(Context c, boolean mine, int color) {
        this.mine = mine;
        fill.setColor(color);
        fill.setStyle(Paint.Style.FILL);
        r = Ui.dp(c, 18);
        rSmall = Ui.dp(c, 4);
    }

    static BubbleDrawable of(Context c, boolean mine) {
        return new BubbleDrawable(c, mine, mine ? AppTheme.mine(c) : AppTheme.theirs(c));
    }

    @Override
    public void draw(Canvas canvas) {
        box.set(getBounds());
        // Empty bounds draw nothing.
        if (box.width() <= 0 || box.height() <= 0) return;
        path.reset();
        float rtl = r, rtr = r;
        float rbl = mine ? r : rSmall;   // хвост справа — острый правый-низ
        float rbr = mine ? rSmall : r;   //            слева — левый-низ
        // The radii array holds x,y pairs in clockwise order: top-left, top-right, bottom-right,
        // bottom-left.
        path.addRoundRect(box, new float[]{rtl, rtl, rtr, rtr, rbr, rbr, rbl, rbl},
                Path.Direction.CW);
        canvas.drawPath(path, fill);
    }

    @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter f) { fill.setColorFilter(f); }
    /**
     * The rounded corners leave transparent pixels, so the drawable reports itself as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
