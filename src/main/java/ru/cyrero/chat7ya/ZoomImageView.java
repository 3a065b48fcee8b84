/*
 * Shows a drawable through an image matrix built from base, which fits and centres the image in
 * the view, followed by user, which holds gesture zoom and pan, with scale kept between 1 and MAX.
 * Each touch goes to a ScaleGestureDetector for pinch and to a GestureDetector for taps, double
 * taps and panning when zoomed. A horizontal drag detector reports page swipes to PageDragListener
 * while scale is at most SWIPE_SCALE. Every change to user ends in clamp(), which centres the
 * image or pins its edges and then applies the combined matrix. fitBase() recomputes base whenever
 * the drawable or the view size changes.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

/** Картинка с pinch-зумом 1×–5×, панорамированием, двойным тапом и
 *  перелистыванием страниц свайпом при масштабе около 1×. Все матрицы —
 *  относительно base (вписывание в вью). */
public class ZoomImageView extends androidx.appcompat.widget.AppCompatImageView {

    /** Перелистывание страниц свайпом. */
    interface PageDragListener {
        void onPageDrag(float deltaX);
        /**
         * deltaX is measured from the down point. cancelled is true when a second finger lands or
         * the gesture is cancelled.
         */
        void onPageRelease(float deltaX, float velocityX, boolean cancelled);
    }
    private PageDragListener pageListener;
    /**
     * While set, onTouchEvent consumes every event and does nothing with it.
     */
    private boolean inputLocked;

    /** Слушатель свайпа страниц; блокировка/разблокировка всех жестов снимка
     *  (зум/пан/двойной тап/свайп). */
    void setPageDragListener(PageDragListener l) { pageListener = l; }
    void lockInput(boolean locked) { inputLocked = locked; }

    private final Matrix base = new Matrix();
    private final Matrix user = new Matrix();  // то, что накрутил жест
    /**
     * Scratch matrix rebuilt as base followed by user on each rect() and apply() call.
     */
    private final Matrix shown = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaler;
    private GestureDetector gestures;
    private VelocityTracker velocity;
    private float downX, downY;
    private int touchSlop;
    private boolean pageDragging;

    public ZoomImageView(Context c) { super(c); init(c); }
    public ZoomImageView(Context c, android.util.AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        setScaleType(ScaleType.MATRIX);
        touchSlop = android.view.ViewConfiguration.get(c).getScaledTouchSlop();
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // The detector reports a factor relative to the previous event, so it multiplies
                // the running scale.
                zoomTo(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Returning true keeps the detector tracking the sequence, so double taps and scrolls
            // can be recognised.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Above 1.01 a double tap returns the image to the fitted view; otherwise it zooms
                // to 2.5 around the tap point.
                if (scale > 1.01f) reset(); else zoomTo(DOUBLE, e.getX(), e.getY());
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // Returning false at fit leaves the drag to the page-swipe logic and to the
                // parent.
                if (scale <= 1.01f) return false; // без зума прокрутку не обрабатываем
                // dx and dy are the distance from the previous event, so they are negated to move
                // the image with the finger.
                user.postTranslate(-dx, -dy);
                clamp();
                return true;
            }
        });
    }

    static final float MAX = 5f;
    static final float DOUBLE = 2.5f;
    /** До этого масштаба свайп листает страницы. */
    static final float SWIPE_SCALE = 1.05f;
    float[] offset() { RectF r = rect(); return new float[]{r.left, r.top}; }
    float getScale() { return scale; }
    void reset() { user.reset(); scale = 1f; apply(); }

    void zoomTo(float s, float fx, float fy) {
        s = Math.max(1f, Math.min(MAX, s));
        // Example: at scale 2, a pinch asking for 6 is clamped to 5, so k is 2.5, and scaling
        // about the focus point keeps that point fixed on screen.
        float k = s / scale;
        user.postScale(k, k, fx, fy);
        scale = s;
        // Snapping to identity near 1 clears the floating-point drift left by pinching in and out.
        if (scale <= 1.001f) { user.reset(); scale = 1f; }
        clamp();
    }

    /** Сдвиг картинки целиком; только при зуме. */
    void panBy(float dx, float dy) {
        if (scale <= 1.01f) return;
        user.postTranslate(dx, dy);
        clamp();
    }

    private RectF rect() {
        android.graphics.drawable.Drawable d = getDrawable();
        // With no drawable the rectangle is empty, so clamp() simply centres it.
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(),
                d == null ? 0 : d.getIntrinsicHeight());
        shown.set(base);
        shown.postConcat(user);
        shown.mapRect(r);
        return r;
    }

    private void clamp() {
        RectF r = rect();
        float w = getWidth(), h = getHeight(), dx = 0, dy = 0;
        // Each axis is handled alone. An image narrower than the view is centred; a wider one
        // pulls in whichever edge shows a gap. Example: view width 1000, image width 800 at left
        // 50 gives dx = 100 - 50 = 50.
        if (r.width() <= w) dx = (w - r.width()) / 2f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < w) dx = w - r.right;
        if (r.height() <= h) dy = (h - r.height()) / 2f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < h) dy = h - r.bottom;
        user.postTranslate(dx, dy);
        apply();
    }

    private void apply() {
        shown.set(base);
        shown.postConcat(user);
        setImageMatrix(shown);
    }

    private void fitBase() {
        android.graphics.drawable.Drawable d = getDrawable();
        base.reset();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
            apply(); return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: a 2000x1000 drawable in a 1000x1000 view gets k = 0.5 and becomes 1000x500,
        // shifted down by 250 to centre it.
        float k = Math.min(getWidth() / dw, getHeight() / dh);
        base.postScale(k, k);
        base.postTranslate((getWidth() - dw * k) / 2f, (getHeight() - dh * k) / 2f);
        apply();
    }

    /**
     * Intrinsic size of the previous drawable, kept to compare aspect ratios.
     */
    private int lastW, lastH;

    @Override public void setImageDrawable(android.graphics.drawable.Drawable d) {
        // Замена картинки с тем же соотношением сторон зум не сбрасывает; иное
        // соотношение — сброс к вписыванию. base == null, пока вызов идёт из
        // конструктора суперкласса до инициализации полей.
        boolean sameSize = d != null && lastH > 0 && d.getIntrinsicHeight() > 0
                && Math.abs((float) lastW / lastH - (float) d.getIntrinsicWidth() / d.getIntrinsicHeight())
                < 0.02f * ((float) d.getIntrinsicWidth() / d.getIntrinsicHeight());
        // sameSize is computed before this call, from the previous lastW and lastH. A ratio within
        // 2% of the new one keeps the zoom; for example, 1000x500 followed by 2000x1000 (both 2.0)
        // keeps it.
        super.setImageDrawable(d);
        if (base == null) return;   // вызов из конструктора суперкласса
        if (d != null) { lastW = d.getIntrinsicWidth(); lastH = d.getIntrinsicHeight(); }
        if (!sameSize) { user.reset(); scale = 1f; }
        fitBase();
        // The kept zoom is clamped again so the new picture stays within the view.
        if (scale > 1f) clamp();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A new view size changes the fit, so base is rebuilt and the user offset clamped to the
        // new bounds.
        fitBase(); clamp();
    }

    private void recVelocity(MotionEvent e) {
        // The tracker is obtained lazily and recycled on up, on cancel, on a new down and after a
        // page release.
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(e);
    }
    private void dropVelocity() {
        if (velocity != null) { velocity.recycle(); velocity = null; }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (inputLocked) return true;  // жесты заблокированы
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            downX = e.getX(); downY = e.getY();
            pageDragging = false;
            dropVelocity();
            recVelocity(e);
        } else recVelocity(e);
        // второй палец отменяет начатый свайп страницы
        if (act == MotionEvent.ACTION_POINTER_DOWN && pageDragging) {
            // The drag ends as cancelled, so the listener can restore the page position.
            pageDragging = false;
            if (pageListener != null) pageListener.onPageRelease(e.getX() - downX, 0f, true);
        }
        scaler.onTouchEvent(e);
        // Page swipes work only with one finger, no pinch in progress, and the image at or below
        // SWIPE_SCALE.
        boolean canPage = !inputLocked && scale <= SWIPE_SCALE && pageListener != null
                && !scaler.isInProgress() && e.getPointerCount() == 1;
        // свайп страницы захватываем, когда горизонталь доминирует
        if (canPage && (act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP
                || act == MotionEvent.ACTION_CANCEL)) {
            float dx = e.getX() - downX, dy = e.getY() - downY;
            // Example: dx 30 and dy 20 starts a page drag when touchSlop is under 30, because 30 >
            // 20 × 1.2 = 24.
            if (!pageDragging && act == MotionEvent.ACTION_MOVE
                    && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.2f)
                pageDragging = true;
            if (pageDragging) {
                if (act == MotionEvent.ACTION_MOVE) pageListener.onPageDrag(dx);
                else {
                    float vx = 0;
                    // Velocity in pixels per second.
                    if (velocity != null) { velocity.computeCurrentVelocity(1000); vx = velocity.getXVelocity(); }
                    pageDragging = false;
                    pageListener.onPageRelease(dx, vx, act == MotionEvent.ACTION_CANCEL);
                    dropVelocity();
                }
                // Stops the parent from taking the gesture while a page drag is in progress.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        // During a pinch or a page drag the gesture detector gets no events, so no tap, double tap
        // or scroll fires from them.
        if (!scaler.isInProgress() && !pageDragging) gestures.onTouchEvent(e);
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) dropVelocity();
        // The parent may intercept only near fit scale; a zoomed image keeps the touch stream for
        // panning.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale > 1.01f);
        return true;
    }

    /**
     * onSingleTapConfirmed calls this, so a single tap reaches the normal click listener.
     */
    @Override public boolean performClick() { return super.performClick(); }
}
