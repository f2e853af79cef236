/*
 * The view's height follows the top inset through an insets listener. A Choreographer callback
 * loop runs only while sync finds the view attached and shown. Each step polls the hidden supplier
 * for a fade target, advances time and fade at most once per FRAME_NS, and invalidates. onDraw
 * then tiles the cable across the width at a scale taken from the band height and draws each bulb
 * sprite over a radial glow whose alpha follows light. When nothing moves, the loop drops to one
 * callback per CHECK_MS.
 */
package com.valvitra.mobile.joytube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.NavLens;

import java.util.function.BooleanSupplier;

/**
 * Christmas garland drawn across the status bar band: a tiled cable with sixteen bulbs per
 * pattern, each lit by a pulsing colored glow. Fades out while the hidden supplier reports
 * true. Pulsing only runs when the device isn't low-end and animations are enabled.
 */
final class JoytubeGarlandView extends View implements Choreographer.FrameCallback {
    private static final int BULBS = 16;
    private static final float BULB_H = 66f;
    private static final float BULB_W = 50f;
    private static final long CHECK_MS = 400;
    private static final float CYCLE_S = 2.6f;
    private static final long FADE_MS = 300;
    private static final long FRAME_NS = 50_000_000L;
    private static final float PATTERN_H = 160f;
    private static final float PATTERN_W = 2048f;
    private static final int[] GLOW = {0xFFFF5362, 0xFF33F1D5, 0xFFFFCF50, 0xFF80AFFF};
    /**
     * Top inset in px. It is 0 until the first insets arrive, and onDraw draws nothing while it is
     * 0.
     */
    private int mBand;
    private long mLastDrawNs;
    private long mNextCheck;
    private boolean mRunning;
    private float mTime;
    private final Paint mPaint = new Paint();
    private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built lazily in onDraw. Setting index 0 to null marks the whole set as stale after the band
     * changes.
     */
    private final RadialGradient[] mGlowShaders = new RadialGradient[GLOW.length];
    private final Rect mSrc = new Rect();
    private final RectF mDst = new RectF();
    /**
     * Starts at 0, so the garland fades in over FADE_MS once frames are running.
     */
    private float mFade = 0f;
    private float mFadeTarget = 1f;
    private final BooleanSupplier mHidden;
    private final float mDp;
    private final boolean mAnimated;
    private final Bitmap mCable;
    private final Bitmap mBulbs;

    JoytubeGarlandView(Context context, BooleanSupplier hidden) {
        super(context);
        mHidden = hidden;
        mDp = context.getResources().getDisplayMetrics().density;
        // When false, light stays at 1 and frames only run to poll hidden or to finish a fade.
        mAnimated = !NavLens.lowEnd(context) && BatterySaver.animationsEnabled(context);
        mCable = BitmapFactory.decodeResource(context.getResources(), R.drawable.joytube_xmas_garland_cable);
        mBulbs = BitmapFactory.decodeResource(context.getResources(), R.drawable.joytube_xmas_garland_bulbs);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOutlineProvider(null);
        setTranslationZ(mDp * 100f);
        // The band follows the status bar / cutout inset, at least 24dp.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            int band = Math.max(insets.getInsets(WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.displayCutout()).top, Math.round(mDp * 24f));
            if (band != mBand) {
                mBand = band;
                mGlowShaders[0] = null;
                requestLayout();
            }
            return insets;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec as given. Height is the band, and at least 1px before any
        // insets arrive.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(1, mBand));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewCompat.requestApplyInsets(this);
        sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        sync();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        sync();
    }

    /** Runs the frame loop only while the view is attached and actually shown. */
    private void sync() {
        boolean visible = isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown();
        // Resetting mLastDrawNs makes the first step after a restart advance by 0 instead of by
        // the time spent hidden.
        if (visible && !mRunning) {
            mRunning = true;
            mLastDrawNs = 0;
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        if (!visible) stop();
    }

    private void stop() {
        mRunning = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!mRunning) return;
        long now = SystemClock.uptimeMillis();
        BooleanSupplier hidden = mHidden;
        float dt = 0f;
        // The supplier is polled at most once per CHECK_MS, for example at 0, 400 and 800ms;
        // between polls the previous target is kept.
        if (hidden != null && now >= mNextCheck) {
            mNextCheck = now + CHECK_MS;
            mFadeTarget = hidden.getAsBoolean() ? 0f : 1f;
        }
        long last = mLastDrawNs;
        // Step at most once every FRAME_NS.
        if (last != 0 && frameTimeNanos - last < FRAME_NS) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        // dt is capped at 0.1s, so one stalled frame moves time and fade by at most that much. For
        // example, a 70ms gap moves the fade by 70/300, about 0.233.
        if (last != 0) dt = Math.min(0.1f, (frameTimeNanos - last) / 1e9f);
        mLastDrawNs = frameTimeNanos;
        mTime += dt;
        float fade = mFade;
        float target = mFadeTarget;
        boolean fading = fade != target;
        if (fading) {
            // FADE_MS is the time for a full change between 0 and 1. At 50ms per step, a full fade
            // takes about six steps.
            float step = dt * 1000f / FADE_MS;
            mFade = target > fade ? Math.min(target, fade + step) : Math.max(target, fade - step);
        }
        if (mAnimated || fading) invalidate();
        if (!mAnimated && !fading) {
            // Nothing moves: poll again after CHECK_MS instead of every frame.
            postDelayed(() -> {
                // mRunning is checked again because sync or onDetachedFromWindow may have stopped
                // the loop during the delay.
                if (mRunning) Choreographer.getInstance().postFrameCallback(this);
            }, CHECK_MS);
            return;
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int band = mBand;
        if (band == 0) return;
        Bitmap cable = mCable;
        if (cable == null || mBulbs == null || mFade <= 0f) return;
        // Source-pixel to screen scale, derived from the band height.
        float scale = band * 0.72f / 138f;
        // For example, a 96px band gives a scale of about 0.501, so a tile is about 1025px wide.
        // Every sprite offset below is multiplied by this scale.
        float patternW = PATTERN_W * scale;
        float cableH = cable.getHeight() * scale;
        if (mGlowShaders[0] == null) {
            // The glow shaders are centered on the origin, which is why each glow is drawn after
            // translating the canvas to its bulb.
            float radius = scale * BULB_H * 1.15f;
            for (int i = 0; i < GLOW.length; i++) {
                int rgb = GLOW[i] & 0xFFFFFF;
                mGlowShaders[i] = new RadialGradient(0f, 0f, radius,
                        new int[] {0x66000000 | rgb, 0x1F000000 | rgb, rgb},
                        new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            }
        }
        int alpha = Math.round(mFade * 255f);
        // A new tile is drawn while its start is still inside the view, so the last tile can run
        // past the right edge.
        for (float x = 0f; x < getWidth(); x += patternW) {
            mPaint.setAlpha(alpha);
            mDst.set(x, 0f, x + patternW, cableH);
            canvas.drawBitmap(cable, null, mDst, mPaint);
            for (int i = 0; i < BULBS; i++) {
                // Bulbs are 128 source px apart, starting at 40. For example, i = 3 at scale 0.5
                // in the first tile lands at x = 212.
                float bulbX = (i * 128 + 40) * scale + x;
                if (bulbX > getWidth()) break;
                // The outer bulbs of every group of four hang higher than the inner two.
                int slot = i % 4;
                float bulbY = (slot != 0 && slot != 3 ? 72 : 50) * scale;
                float bulbW = scale * BULB_W;
                float bulbH = scale * BULB_H;
                // Adding the tile number times BULBS gives every bulb on screen its own phase
                // index, so repeated tiles do not pulse together.
                float light = light(i + Math.round(x / patternW) * BULBS);
                mGlow.setShader(mGlowShaders[i % GLOW.length]);
                mGlow.setAlpha(Math.round(alpha * light));
                int save = canvas.save();
                canvas.translate(bulbW / 2f + bulbX, bulbY + 0.62f * bulbH);
                canvas.drawCircle(0f, 0f, bulbH * 1.15f, mGlow);
                canvas.restoreToCount(save);
                // Picks sprite i from the bulb strip, where sprites of BULB_W by BULB_H sit side
                // by side.
                mSrc.set(Math.round(i * BULB_W), 0, Math.round((i + 1) * BULB_W), (int) BULB_H);
                mDst.set(bulbX, bulbY, bulbX + bulbW, bulbY + bulbH);
                // The sprite keeps at least 45% of the fade alpha while its glow follows light
                // fully. For example, light 0.25 gives 0.5625 and light 1 gives 0.9.
                mPaint.setAlpha(Math.round(alpha * (light * 0.45f + 0.45f)));
                canvas.drawBitmap(mBulbs, mSrc, mDst, mPaint);
            }
        }
    }

    /** Brightness of a bulb in 0.25..1, pulsing with a CYCLE_S period. */
    private float light(int index) {
        if (!mAnimated) return 1f;
        // Golden-angle phase offsets keep neighbouring bulbs out of step.
        float wave = (float) (Math.sin(mTime / CYCLE_S * 2f * Math.PI + index * 2.39996) * 0.5 + 0.5);
        // Squaring the wave makes bulbs spend more of each cycle dim. For example, a wave of 0.5
        // gives 0.4375 and a wave of 1 gives 1.
        return 0.75f * wave * wave + 0.25f;
    }
}
