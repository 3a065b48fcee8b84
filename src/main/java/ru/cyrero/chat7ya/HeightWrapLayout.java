package ru.cyrero.chat7ya;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout, который для своей высоты меряет детей в UNSPECIFIED, а не AT_MOST.
 * Если высота ограничена спеком и измеренная её превышает, мерим повторно
 * в AT_MOST с этим пределом.
 */
public class HeightWrapLayout extends LinearLayout {

    public HeightWrapLayout(Context context) { super(context); }

    public HeightWrapLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public HeightWrapLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // первый проход — высота в UNSPECIFIED
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int max = MeasureSpec.getSize(heightMeasureSpec);
        // Only a bounded spec (EXACTLY or AT_MOST) with a positive size triggers the second pass.
        // That pass uses AT_MOST even for EXACTLY, so the result may be shorter than an exact
        // height.
        if (mode != MeasureSpec.UNSPECIFIED && max > 0 && getMeasuredHeight() > max) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
        }
    }
}
