/*
 * onMeasure and onLayout run the same greedy pass over the visible children. A child joins the
 * current line unless the line already holds something and the child's width with margins would
 * overflow the padded width; in that case a new line starts. A line is as tall as its tallest
 * child including margins, and children are centered vertically in it. Both passes must keep the
 * same wrapping rule, or the lines that are laid out will not match the measured height.
 */
package com.valvitra.mobile.joytube;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Horizontal row that wraps children to new lines (a tiny FlexboxLayout, minus the
 * dependency). Honours each child's MarginLayoutParams. A TextView child's leading
 * compound drawable (such as a separator dot) is slid out past the left edge when the
 * child starts a wrapped line.
 */
public class JoytubeFlowRow extends ViewGroup {
    public JoytubeFlowRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        int maxLineWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // A child can never be wider than the row.
            int childMax = Math.max(0, width - lp.leftMargin - lp.rightMargin);
            // AT_MOST lets a child take less than the row's width. Its height spec is derived from
            // the row's own spec with zero used space passed in.
            child.measure(MeasureSpec.makeMeasureSpec(childMax, MeasureSpec.AT_MOST),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // The lineWidth > 0 test keeps an oversized child on an empty line rather than
            // wrapping before it. For example, with width 300 and a line at 250, a child 60 wide
            // with margins gives 310 > 300, so the line's height is banked and the child starts
            // the next line.
            if (lineWidth > 0 && lineWidth + childW > width) {
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            // The first item on a line doesn't count its left margin.
            if (lineWidth == 0) childW = child.getMeasuredWidth() + lp.rightMargin;
            lineWidth += childW;
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        totalHeight += lineHeight;
        // Under EXACTLY the given width is kept. Otherwise the widest line plus padding is used,
        // and unlike the height it is not passed through resolveSize.
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : maxLineWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(measuredWidth,
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int i = 0;
        while (i < getChildCount()) {
            // Find the children that fit on this line and the line's height.
            int lineWidth = 0;
            int lineHeight = 0;
            int j = i;
            while (j < getChildCount()) {
                View c = getChildAt(j);
                if (c.getVisibility() == GONE) { j++; continue; }
                MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
                int cw = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                if (lineWidth > 0 && lineWidth + cw > width) break;
                if (lineWidth == 0) cw = c.getMeasuredWidth() + lp.rightMargin;
                lineWidth += cw;
                lineHeight = Math.max(lineHeight, c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                j++;
            }
            // Makes sure the outer loop moves forward by at least one child on every pass.
            if (j == i) j++;
            int x = getPaddingLeft();
            boolean lineStart = true;
            for (int k = i; k < j; k++) {
                View child = getChildAt(k);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // The first child on a line sits at the padding edge with no left margin, which
                // matches how its width was counted.
                if (!lineStart) x += lp.leftMargin;
                // An item starting a wrapped line is slid left by its leading drawable, so
                // its text lines up with the left edge while the drawable sits outside it.
                int shift = 0;
                // i > 0 exempts the first line, whatever children before it are GONE. Every other
                // line start is shifted by leadingDot, and the shift is taken back out of x so the
                // next child keeps its usual gap after the shifted child's right edge.
                if (lineStart && i > 0) shift = leadingDot(child);
                int top = y + (lineHeight - child.getMeasuredHeight()) / 2;
                child.layout(x - shift, top, x - shift + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() - shift + lp.rightMargin;
                lineStart = false;
            }
            y += lineHeight;
            i = j;
        }
    }

    /** Width of a TextView's leading-side compound drawable (RTL-aware), incl. its padding. */
    private static int leadingDot(View child) {
        if (!(child instanceof TextView)) return 0;
        TextView tv = (TextView) child;
        Drawable leading = tv.getCompoundDrawablesRelative()[0];
        if (leading == null) return 0;
        // Relies on bounds already set on the drawable. For example, a dot 12px wide with 6px
        // padding gives an 18px shift.
        return leading.getBounds().width() + tv.getCompoundDrawablePadding();
    }

    /**
     * These four overrides make every child's params a MarginLayoutParams, which the casts in
     * onMeasure and onLayout depend on.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
