/*
 * Draws a rotating sweep-gradient ring over a host view and fades it in or out as a separate field
 * gains or loses focus. attach builds the drawable, tags the field, adds it to the host's overlay
 * and keeps its bounds equal to the host's size. While the host is attached, a global focus
 * listener passes the field's focus state to show, which starts the endless rotation and animates
 * mVisible toward 0 or 1. draw reads mAngle and mVisible on every frame.
 */
package com.valvitra.mobile.joytube;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A rotating multi-colour border drawn over a host view while a field holds focus.
 * <p>
 * Built on a {@link SweepGradient} painted as a rounded stroke, with a wider, faint stroke
 * underneath as a halo.
 * <p>
 * Attached as an overlay Drawable of the host, so it never touches a View subclass.
 */
public final class JoytubeGlow extends Drawable {
    // Closed on itself so the sweep has no seam.
    static final int[] COLORS = {
        0xff4285f4, 0xff9b72cb, 0xffea4335, 0xfffbbc05, 0xff34a853, 0xff4285f4
    };

    private static final long TURN_MS = 3200;
    private static final long FADE_MS = 260;
    /**
     * Widths in dp, turned into pixels in the constructor; at density 3 they give a 6 px ring and
     * an 18 px halo.
     */
    private static final float STROKE_DP = 2f;
    private static final float HALO_DP = 6f;

    private final float mDensity;
    private final float mRadius;
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();

    /**
     * Rebuilt on each bounds change so it sweeps around the bounds' centre; it is null while the
     * bounds are empty, which makes draw skip.
     */
    private SweepGradient mShader;
    private ValueAnimator mTurn;
    private ValueAnimator mFade;
    private float mAngle;
    /**
     * Fade level from 0 to 1 that scales the alpha of both strokes; it starts at 0, so a new glow
     * shows nothing until show(true) runs.
     */
    private float mVisible;

    JoytubeGlow(float density, float radius) {
        mDensity = density;
        mRadius = radius * density;
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(STROKE_DP * density);
        mHalo.setStyle(Paint.Style.STROKE);
        mHalo.setStrokeWidth(HALO_DP * density);
    }

    /**
     * Draw the glow over {@code host}, shown while {@code field} has focus, for as long as the host
     * is attached to a window.
     */
    public static void attach(View host, View field, float radius) {
        if (host == null || field == null) {
            return;
        }
        JoytubeGlow glow = new JoytubeGlow(host.getResources().getDisplayMetrics().density, radius);
        field.setTag(R.id.joytube_glow, glow);
        // Each focus change anywhere in the window re-reads the field's own state, and that state
        // also counts focus held by the field's descendants.
        ViewTreeObserver.OnGlobalFocusChangeListener focus =
                (lost, gained) -> glow.show(field.hasFocus());
        // Registering on each attach and removing on detach ties the listener to the current tree
        // observer, and it halts the endless rotation while the host is detached.
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
                glow.show(field.hasFocus());
            }
            @Override public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalFocusChangeListener(focus);
                glow.stop();
            }
        });
        host.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) ->
                glow.setBounds(0, 0, r - l, b - t));
        // Before the first layout this is 0 by 0, so no shader exists until the layout listener
        // reports a real size.
        glow.setBounds(0, 0, host.getWidth(), host.getHeight());
        host.getOverlay().add(glow);
        // An already attached host gets no attach callback for this attachment, so the same setup
        // runs here.
        if (host.isAttachedToWindow()) {
            host.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
            glow.show(field.hasFocus());
        }
    }

    /** True when a field was wired via {@link #attach}. */
    public static boolean owns(View field) {
        return field != null && field.getTag(R.id.joytube_glow) instanceof JoytubeGlow;
    }

    /** Fade the ring in, or out. */
    void show(boolean show) {
        float target = show ? 1f : 0f;
        // A new fade starts from wherever the cancelled one stopped; e.g. losing focus at 0.4
        // fades from 0.4 to 0 over the full FADE_MS.
        if (mFade != null) {
            mFade.cancel();
        }
        if (show) {
            startTurning();
        }
        // When the level is already at the target, no fade is built, but a hide still stops any
        // rotation.
        if (mVisible == target) {
            if (!show) {
                stop();
            }
            return;
        }
        mFade = ValueAnimator.ofFloat(mVisible, target);
        mFade.setDuration(FADE_MS);
        mFade.addUpdateListener(a -> {
            mVisible = (float) a.getAnimatedValue();
            // Rotation stops only when a hide fade reaches 0, so a hide cancelled midway by a show
            // keeps turning.
            if (mVisible == 0f && !show) {
                stop();
            }
            invalidateSelf();
        });
        mFade.start();
    }

    private void startTurning() {
        if (mTurn != null) {
            return;
        }
        // The gradient is rotated, not the stroke.
        mTurn = ValueAnimator.ofFloat(0f, 360f);
        mTurn.setDuration(TURN_MS);
        mTurn.setRepeatCount(ValueAnimator.INFINITE);
        // Linear timing gives a constant speed of 360 degrees per 3200 ms, or 0.1125 degrees per
        // ms, with no pause at each repeat.
        mTurn.setInterpolator(new LinearInterpolator());
        mTurn.addUpdateListener(a -> {
            mAngle = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        mTurn.start();
    }

    void stop() {
        if (mTurn != null) {
            mTurn.cancel();
            mTurn = null;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mShader = bounds.isEmpty() ? null :
                new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(), COLORS, null);
        // Because both paints share one shader, the single matrix set in draw rotates the halo and
        // the ring together.
        mStroke.setShader(mShader);
        mHalo.setShader(mShader);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mVisible <= 0f || mShader == null) {
            return;
        }
        Rect b = getBounds();
        mMatrix.setRotate(mAngle, b.exactCenterX(), b.exactCenterY());
        mShader.setLocalMatrix(mMatrix);
        // Both strokes are inset by half their width so they stay inside the bounds.
        float halo = mHalo.getStrokeWidth() / 2f;
        mRect.set(b.left + halo, b.top + halo, b.right - halo, b.bottom - halo);
        // The halo peaks at alpha 70 and the ring at 255; e.g. mVisible 0.5 gives 35 and 128.
        mHalo.setAlpha(Math.round(70f * mVisible));
        // Reducing the radius by the inset keeps the stroke's outer corner at mRadius; Math.max
        // stops it going negative when the halo is wider than the radius.
        canvas.drawRoundRect(mRect, Math.max(0, mRadius - halo), Math.max(0, mRadius - halo), mHalo);
        float in = mStroke.getStrokeWidth() / 2f;
        mRect.set(b.left + in, b.top + in, b.right - in, b.bottom - in);
        mStroke.setAlpha(Math.round(255f * mVisible));
        canvas.drawRoundRect(mRect, mRadius - in, mRadius - in, mStroke);
    }

    @Override public void setAlpha(int alpha) { }

    @Override public void setColorFilter(ColorFilter colorFilter) { }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
