/*
 * Draws a row of snow-cap bitmaps along the top edge of a view from inside the parent's overlay,
 * so the caps can overhang the view without being clipped. attach adds or removes one instance per
 * view, keyed by a view tag, and registers it as a pre-draw listener. Before each frame, onPreDraw
 * copies the view's position with translation, its visibility, alpha and size, recomputes the
 * corner radius on a size change, and invalidates only when something differs. draw then lays a
 * left end, tiled middle pieces and a right end across the view, inset from its rounded corners.
 */
package com.valvitra.mobile.joytube;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dortevo.smartyoutubetv2.tv.R;

import java.lang.ref.WeakReference;

/**
 * Snow caps along the top edge of a view. Three bitmaps: left end, repeating middle, right end.
 * <p>
 * This is an overlay Drawable on the view's parent that follows the view's position and outline,
 * bounded by the full parent so it is not clipped by the view it follows.
 */
final class JoytubeSnowCap extends Drawable implements ViewTreeObserver.OnPreDrawListener {
    // Cap height in dp.
    private static final float CAP_DP = 15f;

    /**
     * Weak so the drawable, held by the overlay and the tree observer, does not keep the view
     * alive; once the view is gone, onPreDraw does nothing.
     */
    private final WeakReference<View> mBar;
    private final float mDp;
    private final Paint mPaint = new Paint();
    private final RectF mDst = new RectF();
    private final Outline mOutline = new Outline();
    private final Bitmap mLeftPiece;
    private final Bitmap mMidPiece;
    private final Bitmap mRightPiece;

    /**
     * NaN until the first pre-draw copies the position, and draw returns while it is NaN; since
     * NaN differs from every value, the first onPreDraw always invalidates.
     */
    private float mLeft = Float.NaN;
    private float mTop;
    private float mAlpha;
    private boolean mShown;
    private float mRadius;
    private int mWidth;
    private int mHeight;

    private JoytubeSnowCap(View bar) {
        mBar = new WeakReference<>(bar);
        mDp = bar.getResources().getDisplayMetrics().density;
        Resources r = bar.getResources();
        mLeftPiece = BitmapFactory.decodeResource(r, R.drawable.joytube_xmas_snowcap_left);
        mMidPiece = BitmapFactory.decodeResource(r, R.drawable.joytube_xmas_snowcap_mid);
        mRightPiece = BitmapFactory.decodeResource(r, R.drawable.joytube_xmas_snowcap_right);
    }

    /**
     * Put caps on a view, or take them off. A view that is already in the wanted state is left
     * alone, so re-running never stacks a second set.
     */
    static void attach(View bar, boolean wanted, String resourceId) {
        if (!(bar.getParent() instanceof ViewGroup)) {
            return; // not in a parent yet
        }

        ViewGroup group = (ViewGroup) bar.getParent();

        Object existing = bar.getTag(R.id.joytube_xmas_cap);

        // The tag records whether caps exist, so a wanted view with a tag, or an unwanted view
        // without one, needs no change.
        if (wanted == (existing != null)) {
            // Already in the right state.
        } else if (wanted) {
            JoytubeSnowCap cap = new JoytubeSnowCap(bar);
            bar.setTag(R.id.joytube_xmas_cap, cap);
            // Bounds cover the whole parent and are at least 1 by 1, so a parent that has not been
            // laid out yet still gives non-empty bounds.
            cap.setBounds(0, 0, Math.max(1, group.getWidth()), Math.max(1, group.getHeight()));
            group.getOverlay().add(cap);
            bar.getViewTreeObserver().addOnPreDrawListener(cap);
        } else {
            JoytubeSnowCap cap = (JoytubeSnowCap) existing;
            bar.setTag(R.id.joytube_xmas_cap, null);
            group.getOverlay().remove(cap);
            bar.getViewTreeObserver().removeOnPreDrawListener(cap);
        }
    }

    @Override
    public boolean onPreDraw() {
        View bar = mBar.get();

        if (bar == null || !(bar.getParent() instanceof View)) {
            if (mShown) {
                mShown = false;
                invalidateSelf();
            }
            return true;
        }

        View group = (View) bar.getParent();

        if (getBounds().width() != group.getWidth()
                || getBounds().height() != group.getHeight()) {
            setBounds(0, 0, Math.max(1, group.getWidth()), Math.max(1, group.getHeight()));
        }

        float left = bar.getLeft() + bar.getTranslationX();
        float top = bar.getTop() + bar.getTranslationY();
        boolean shown = bar.isShown();
        float alpha = bar.getAlpha();

        if (left != mLeft
                || top != mTop
                || alpha != mAlpha
                || shown != mShown
                || bar.getWidth() != mWidth
                || bar.getHeight() != mHeight) {
            // The radius depends only on size and outline, so it is recomputed only when the size
            // changes.
            if (bar.getWidth() != mWidth || bar.getHeight() != mHeight) {
                shape(bar);
            }

            mLeft = left;
            mTop = top;
            mAlpha = alpha;
            mShown = shown;
            invalidateSelf();
        }

        return true;
    }

    private void shape(View bar) {
        mWidth = bar.getWidth();
        mHeight = bar.getHeight();

        // Fallback radius is half the height, capped at 28 dp; e.g. a 40 px tall view at density 2
        // gives min(20, 56) = 20.
        mRadius = Math.min(mHeight / 2f, 28f * mDp);

        if (bar.getOutlineProvider() != null) {
            mOutline.setEmpty();
            bar.getOutlineProvider().getOutline(bar, mOutline);

            // Outline.getRadius is negative when the outline is not a rounded rect, so the
            // fallback stays; otherwise the outline radius is used, capped at half the height.
            if (mOutline.getRadius() >= 0f) {
                mRadius = Math.min(mOutline.getRadius(), mHeight / 2f);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mShown || mAlpha <= 0f || mWidth == 0 || Float.isNaN(mLeft)) {
            return;
        }

        float cap = CAP_DP * mDp;
        // Each piece is scaled to the cap height while keeping its aspect ratio; e.g. a 30 px tall
        // left piece with a 45 px cap scales by 1.5.
        float s = cap / mLeftPiece.getHeight();
        float lw = mLeftPiece.getWidth() * s;
        float rw = mRightPiece.getWidth() * s;
        float mw = mMidPiece.getWidth() * s;

        // The caps start and end inside the rounded corners.
        float inset = mRadius * 0.55f;
        // E.g. a 20 px radius gives an 11 px inset, so on a 300 px wide view the caps span 11 to
        // 289.
        float start = inset;
        float end = mWidth - inset;

        if (end - start < lw + rw) {
            return;
        }

        mPaint.setAlpha(Math.round(mAlpha * 255f));

        int save = canvas.save();
        // Overlay drawing uses the parent's coordinates, so translating by the view's offset makes
        // everything below relative to the view's top-left corner.
        canvas.translate(mLeft, mTop);

        // Raised so part of the cap sits above the view's top edge.
        float sink = -0.3f * cap;

        // With a 45 px cap the sink is -13.5 px, so 30 percent of the cap sits above the edge.
        mDst.set(start, sink, start + lw, sink + cap);
        canvas.drawBitmap(mLeftPiece, null, mDst, mPaint);
        mDst.set(end - rw, sink, end, sink + cap);
        canvas.drawBitmap(mRightPiece, null, mDst, mPaint);

        // The last middle piece is cut off where the right end begins.
        canvas.clipRect(start + lw, sink, end - rw, sink + cap);
        // Pieces are tiled from the end of the left piece to the start of the right one; e.g. a
        // 100 px gap with 40 px pieces draws three, and the third is clipped to 20 px.
        for (float x = start + lw; x < end - rw; x += mw) {
            mDst.set(x, sink, x + mw, sink + cap);
            canvas.drawBitmap(mMidPiece, null, mDst, mPaint);
        }

        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { }

    @Override public void setColorFilter(ColorFilter colorFilter) { }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
