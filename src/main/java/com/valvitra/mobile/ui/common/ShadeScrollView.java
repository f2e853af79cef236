/*
 * Overrides the HorizontalScrollView fading-edge strengths so each edge fades in by how much
 * content is hidden beyond it, reaching full after 8dp. Both sides add in the single child's
 * translationX, so a child slid by an animation is still shaded correctly.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

/**
 * A HorizontalScrollView whose left and right fading edges ramp in over a fixed 8dp band of hidden
 * content, measured from the child's position including its translation.
 */
public class ShadeScrollView extends HorizontalScrollView {
    public ShadeScrollView(Context context) { super(context); }
    public ShadeScrollView(Context context, @Nullable AttributeSet attrs) { super(context, attrs); }

    @Override
    protected float getLeftFadingEdgeStrength() {
        View child = getChildAt(0);
        float tx = child != null ? child.getTranslationX() : 0;
        return ramp(getScrollX() - tx);                       // 0 at the start, -> 1 a band into the shade
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        View child = getChildAt(0);
        if (child == null) return 0;
        float tx = child.getTranslationX();
        // Hidden width past the inner right edge; for example, child right 1000, scroll 300, width
        // 600 and no padding leave 100 px hidden.
        float overflow = child.getRight() + tx - getScrollX() - (getWidth() - getPaddingRight());
        return ramp(overflow);                                // 0 at the end, -> 1 a band into the shade
    }

    // Edge strength reaches full after 8dp of hidden content.
    private float ramp(float distance) {
        // At density 2 the band is 16 px, so 4 px of hidden content gives strength 0.25.
        float band = 8f * getResources().getDisplayMetrics().density; // px
        return Math.max(0, Math.min(1, distance / band));
    }
}
