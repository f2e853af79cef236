/*
 * Wraps one avatar bitmap as a Drawable that reacts to the checked state: onStateChange records it
 * and triggers a redraw, and draw() then shrinks the image and adds a circular ring. setTintList
 * only sets the ring color, while color filters and tint modes are ignored so the picture is never
 * recolored.
 */
package com.valvitra.mobile.ui.common;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A state-aware avatar drawable: it draws a {@link Bitmap} across its bounds
 * and, while checked, insets it and strokes a ring around it. The ring color
 * comes from the checked color of the tint list.
 */
public final class AvatarIcon extends Drawable {

    private final Bitmap mBitmap;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mDst = new RectF();

    private boolean mChecked;

    public AvatarIcon(Resources resources, Bitmap bitmap) {
        mBitmap = bitmap;
        mRing.setStyle(Paint.Style.STROKE);
        // 1.5 dp stroke, e.g. 3 px at density 2.
        mRing.setStrokeWidth(1.5f * resources.getDisplayMetrics().density);
        // White until a tint list sets the ring color.
        mRing.setColor(0xFFFFFFFF);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Unchecked, the bitmap fills the bounds; checked, it is inset to
        // leave room for the ring.
        float inset = mChecked ? 1.5f * mRing.getStrokeWidth() : 0f;
        // With a 3 px stroke the checked inset is 4.5 px per side, so 48 px bounds draw the bitmap
        // into a 39 px square.
        mDst.set(bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset);
        canvas.drawBitmap(mBitmap, null, mDst, mPaint);
        if (mChecked) {
            // Half the stroke is subtracted so the stroke's outer edge touches the bounds: 48 px
            // bounds give radius 22.5, the stroke covering 21 to 24 px from the centre.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f - mRing.getStrokeWidth() / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mRing);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size is the bitmap's pixel size, not scaled by density.
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean checked = false;
        // Any entry equal to state_checked counts; other states are ignored.
        for (int s : state) {
            if (s == android.R.attr.state_checked) {
                checked = true;
            }
        }
        // Returning false when nothing changed tells the caller no redraw is needed.
        if (checked == mChecked) {
            return false;
        }
        mChecked = checked;
        invalidateSelf();
        return true;
    }

    // Only the ring takes the tint: its checked color.
    @Override
    public void setTintList(ColorStateList tint) {
        if (tint != null) {
            // Takes the color for the checked state, falling back to the list's default; a null
            // list leaves the previous ring color in place.
            mRing.setColor(tint.getColorForState(
                    new int[]{android.R.attr.state_checked}, tint.getDefaultColor()));
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        mRing.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The bitmap keeps its own colors.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Must be true, otherwise views would not pass checked state changes to onStateChange.
        return true;
    }

    @Override
    public void setTintBlendMode(BlendMode blendMode) {
        // The bitmap keeps its own colors.
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        // The bitmap keeps its own colors.
    }
}
