/*
 * Draws a thin translucent full circle with an accent-colored arc over it, which grows clockwise
 * from the top as progress rises from 0 to 1.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleRingView extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float progress;

    public CircleRingView(Context context) {
        super(context);
        init();
    }

    public CircleRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(dp(3));
        bgPaint.setColor(0x4DFFFFFF);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(dp(3));
        fgPaint.setStrokeCap(Paint.Cap.ROUND);
        fgPaint.setColor(AppTheme.accent(getContext()));
        setWillNotDraw(false);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /**
     * Clamps to 0..1 and skips redraws for changes under 0.001, so the player's 100 ms tick does
     * not invalidate when nothing visibly moved.
     */
    public void setProgress(float p) {
        p = Math.max(0f, Math.min(1f, p));
        if (Math.abs(p - progress) < 0.001f) return;
        progress = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the stroke plus 1 dp so the 3 dp stroke is not clipped at the
        // view edges.
        float pad = fgPaint.getStrokeWidth() / 2f + dp(1);
        oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawOval(oval, bgPaint);
        // The sweep is 360 * progress degrees starting at -90, the top of the circle; at 0 no arc
        // is drawn.
        if (progress > 0f) {
            canvas.drawArc(oval, -90f, 360f * progress, false, fgPaint);
        }
    }
}
