/*
 * Plays a one-shot glowing ring around the activity window. play adds a full-size overlay to the
 * decor view and runs one linear 1400 ms animator. The animator turns the ring a full 360 degrees,
 * sets the view's alpha on a fade-in, hold and fade-out curve, then removes the overlay.
 * onSizeChanged builds the centred sweep gradient and picks the corner radius, and onDraw rotates
 * that shared gradient and strokes a blurred halo and then a thin line along the window edge.
 */
package com.valvitra.mobile.ui.search;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;

/**
 * A one-shot glowing border around the activity window: a Siri-coloured gradient ring that fades
 * in, turns once and removes itself. Not clickable and hidden from accessibility.
 */
public final class SiriGlow extends View {
    private static final String PREFS = "meetube_app";
    private static final String KEY_ON = "search_glow";
    private static final long DURATION_MS = 1400;

    /** The Siri palette: pink → apricot → violet → blue → cyan → pink, sweeping the border. */
    private static final int[] SIRI = {
            0xFFFF6A88,       // pink
            0xFFFFB86B,       // soft apricot
            0xFFB45CFF,       // violet
            0xFF5E9BFF,       // blue
            0xFF4FD8FF,       // cyan
            0xFFFF6A88,
    };

    /**
     * This cache is separate from GlowEditText's: it uses a different key in the same preferences
     * file, and -1 means not yet read.
     */
    private static int sOn = -1;
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wider, translucent and blurred, so it reads as a soft glow beneath the 3 dp line.
     */
    private final Paint mHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mRotation = new Matrix();
    private final RectF mBounds = new RectF();
    private final float mDensity;
    /**
     * One shader is shared by both paints, so rotating its local matrix turns the halo and the
     * line together.
     */
    private SweepGradient mSweep;
    private float mTurn;       // degrees the gradient has rotated around the border
    private float mCorner;

    private SiriGlow(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeWidth(3 * mDensity);
        mHalo.setStyle(Paint.Style.STROKE);
        mHalo.setStrokeWidth(14 * mDensity);
        mHalo.setAlpha(170);
        mHalo.setMaskFilter(new android.graphics.BlurMaskFilter(12 * mDensity,
                android.graphics.BlurMaskFilter.Blur.NORMAL));
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static boolean enabled(Context ctx) {
        if (sOn < 0) sOn = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true) ? 1 : 0;
        return sOn == 1;
    }

    public static void setEnabled(Context ctx, boolean on) {
        sOn = on ? 1 : 0;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    /** Plays one turn of the glow around the window border. No-op when disabled in settings. */
    public static void play(Activity activity) {
        if (!enabled(activity)) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        SiriGlow glow = new SiriGlow(activity);
        // Added to the decor at MATCH_PARENT, the overlay covers the whole window and draws above
        // the content.
        decor.addView(glow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator spin = ValueAnimator.ofFloat(0f, 1f);
        spin.setDuration(DURATION_MS);
        spin.setInterpolator(new android.view.animation.LinearInterpolator());
        spin.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            glow.mTurn = 360f * t;
            // fade in over the first 15%, hold, then fade out over the last 45%
            float breathe = t < 0.15f ? t / 0.15f : (t > 0.55f ? (1f - t) / 0.45f : 1f);
            glow.setAlpha(breathe);
            glow.invalidate();
        });
        spin.addListener(new android.animation.AnimatorListenerAdapter() {
            // Removal on end also runs after a cancel, so the overlay never outlives its animator.
            @Override public void onAnimationEnd(android.animation.Animator animation) { decor.removeView(glow); }
        });
        spin.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mSweep = new SweepGradient(w / 2f, h / 2f, SIRI, null);
        mLine.setShader(mSweep);
        mHalo.setShader(mSweep);
        // Reset on every size change, so a radius reported once does not linger when insets are
        // unavailable.
        mCorner = 28 * mDensity;
        // hug the display's rounded corners where the OS reports them (API 31+); fall back gracefully
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            android.view.WindowInsets insets = getRootWindowInsets();
            // Only the top-left radius is read, and it is used for all four corners.
            RoundedCorner corner = insets == null ? null : insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            if (corner != null && corner.getRadius() > 0) mCorner = corner.getRadius();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the first onSizeChanged has built the gradient.
        if (mSweep == null) return;
        // spin the gradient around the view centre so the whole border shimmers, not just one band
        mRotation.setRotate(mTurn, getWidth() / 2f, getHeight() / 2f);
        mSweep.setLocalMatrix(mRotation);
        // Insetting by half the line width keeps the 3 dp stroke fully inside the view instead of
        // half clipped at the edge.
        float inset = mLine.getStrokeWidth() / 2f;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(mBounds, mCorner, mCorner, mHalo);   // soft glow under the crisp ring
        canvas.drawRoundRect(mBounds, mCorner, mCorner, mLine);
    }
}
