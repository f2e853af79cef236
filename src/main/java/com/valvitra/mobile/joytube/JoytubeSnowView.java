/*
 * Animates a falling-snow overlay. onSizeChanged sizes a set of parallel per-flake arrays from the
 * window area and seeds them. A Choreographer frame callback advances the flakes with step and
 * requests a redraw, and onDraw paints each flake scaled by one shared fade level. The attach,
 * detach and visibility callbacks all go through sync, which runs the frame loop only while the
 * view is attached, its window is visible and the view is shown. The hidden supplier only moves
 * the fade target. Once the snow has fully faded out, the loop parks and mRecheck restarts it
 * later.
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

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.NavLens;

import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Parallax snowfall overlay drawn on a Canvas. Three depth layers (45/35/20% of the flakes) with a slow wind,
 * per-flake sideways sway and horizontal wrap. The back layer draws a soft round blob, the front layers a tumbling
 * frame from a six-column spritesheet. The flake count scales with the window area and the device tier; the snow
 * fades out while the hidden supplier reports true, and the view never takes touches or focus.
 */
final class JoytubeSnowView extends View implements Choreographer.FrameCallback {

    private static final int LAYERS = 3;
    // Density share, radius (dp), speed (dp/s), opacity, halo multiplier — per layer (back → front).
    private static final float[] SHARE = {0.45f, 0.35f, 0.20f};
    /**
     * Each pair is a {min, max} range sampled uniformly by lerp, with the row index as the layer.
     * A front-layer flake, for example, gets a radius between 5 and 7 dp.
     */
    private static final float[][] RADIUS = {{1.1f, 1.8f}, {3.2f, 4.4f}, {5.0f, 7.0f}};
    private static final float[][] SPEED  = {{22f, 38f}, {38f, 60f}, {60f, 92f}};
    private static final float[][] ALPHA  = {{0.35f, 0.60f}, {0.60f, 0.85f}, {0.70f, 0.95f}};
    private static final float[] HALO     = {1.8f, 1.0f, 1.0f};   // back layer draws a larger blob
    private static final float[] DRIFT    = {0.55f, 0.80f, 1.0f}; // back layer drifts less with the wind

    private static final int SPRITES = 6;       // columns in the holiday spritesheet
    /**
     * The fade durations are for a full swing between 0 and 1, and doFrame turns them into a
     * per-frame step. CHECK_MS also sets the delay of the parked re-check.
     */
    private static final long FADE_IN_MS = 1200, FADE_OUT_MS = 220, CHECK_MS = 400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Random mRandom = new Random();
    private final Bitmap mFlake;   // soft round flake sprite
    private final Bitmap mSheet;   // decoded holiday snowflake spritesheet (may be null on failure)
    private final BooleanSupplier mHidden;
    private final RectF mDst = new RectF();
    private final Rect mSrc = new Rect();

    private final float mDp;
    /**
     * Minimum gap in nanoseconds between drawn frames: 15 ms on high-end devices and 31 ms
     * otherwise.
     */
    private final long mFrameNs;
    /**
     * Flake budget for the reference window. onSizeChanged scales it by area and clamps the result
     * between 10 and twice this value.
     */
    private final int mBase;
    private int mCount;
    /**
     * Per-flake state in parallel arrays indexed by flake, all reallocated together in
     * onSizeChanged. Units are pixels, pixels per second, radians, degrees and degrees per second,
     * as spawn sets them.
     */
    private float[] mX, mY, mR, mV, mA, mAmp, mFreq, mPhase, mSpin, mAngle;
    private int[] mLayer, mSprite;
    /**
     * mFade is the drawn fade level from 0 to 1, moved toward mFadeTarget each frame. It is reset
     * to 0 on attach, so the snow fades in.
     */
    private float mTime, mFade, mFadeTarget = 1f;
    /**
     * A zero mLastNs marks the first frame after a start or a park. That frame gets a zero time
     * step and bypasses the frame cap.
     */
    private long mLastNs, mLastDrawNs, mNextCheck;
    private boolean mRunning;

    JoytubeSnowView(Context context, BooleanSupplier hidden) {
        super(context);
        mHidden = hidden;
        mDp = context.getResources().getDisplayMetrics().density;
        boolean high = NavLens.highEnd(context);
        mFrameNs = (high ? 15_000_000L : 31_000_000L);
        mBase = high ? 60 : (NavLens.lowEnd(context) ? 20 : 36);
        mFlake = makeFlake();
        // If decoding fails, mSheet stays null and onDraw uses the round sprite for every layer.
        mSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.joytube_xmas_flakes);
        setClickable(false); setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A drawing-only overlay: no shadow/outline, raised above its siblings, and not a touch target.
        setOutlineProvider(null);
        setTranslationZ(100f * mDp);
        setWillNotDraw(false);
    }

    /** A soft round flake: a bright core fading out to a transparent edge. */
    private static Bitmap makeFlake() {
        // The sprite is drawn once at a fixed size and scaled onto each flake's destination
        // rectangle, so one bitmap serves every radius.
        int size = 48;
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float c = size / 2f;
        p.setShader(new RadialGradient(c, c, c,
                new int[]{0xFFFFFFFF, 0xE6FFFFFF, 0x55F4F8FF, 0x00F4F8FF}, new float[]{0f, 0.28f, 0.6f, 1f},
                Shader.TileMode.CLAMP));
        new Canvas(b).drawCircle(c, c, c, p);
        return b;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Layout passes with no area are skipped, so flakes are never seeded into an empty window.
        if (w == 0 || h == 0) return;
        // Scale the flake budget with the window area (relative to a phone) and the perf tier.
        float ratio = (w / mDp * (h / mDp)) / (411f * 914f);
        // Example: a window with twice the reference area and mBase 36 gives round(72), which
        // equals the cap of 72. A tiny window still keeps at least 10 flakes.
        int count = Math.max(10, Math.min(mBase * 2, Math.round(mBase * ratio)));
        // Arrays are rebuilt only on the first sizing or when the count changes. A resize that
        // keeps the count reuses the existing flakes, and step then wraps or recycles them against
        // the new bounds.
        boolean init = mX == null || count != mCount;
        mCount = count;
        if (init) {
            mX = new float[count]; mY = new float[count]; mR = new float[count]; mV = new float[count];
            mA = new float[count]; mAmp = new float[count]; mFreq = new float[count]; mPhase = new float[count];
            mSpin = new float[count]; mAngle = new float[count];
            mLayer = new int[count]; mSprite = new int[count];
            for (int i = 0; i < count; i++) {
                float r = mRandom.nextFloat();
                // Cumulative shares pick the layer: r below 0.45 gives the back layer, below 0.80
                // the middle, otherwise the front.
                int layer = r < SHARE[0] ? 0 : (r < SHARE[0] + SHARE[1] ? 1 : 2);
                mLayer[i] = layer;
                spawn(i, w, mRandom.nextFloat() * h); // scatter top-to-bottom on first fill
            }
        }
    }

    /** (Re)seed particle i — respawns at the top with fresh params (or anywhere, on first fill). */
    private void spawn(int i, int w, float y) {
        // A flake keeps its layer across respawns, so the layer mix fixed at creation never
        // drifts.
        int layer = mLayer[i];
        mX[i] = mRandom.nextFloat() * w;
        mY[i] = y;
        mR[i] = lerp(RADIUS[layer]) * mDp;
        mV[i] = lerp(SPEED[layer]) * mDp;
        mA[i] = lerp(ALPHA[layer]);
        mAmp[i] = (6f + mRandom.nextFloat() * 12f) * mDp;   // per-flake sideways sway px
        mFreq[i] = 0.6f + mRandom.nextFloat() * 0.8f;
        // A random start phase across a full turn in radians keeps the flakes from swaying in
        // step.
        mPhase[i] = mRandom.nextFloat() * 6.2832f;
        mSprite[i] = mRandom.nextInt(SPRITES);
        mAngle[i] = mRandom.nextFloat() * 360f;
        mSpin[i] = (mRandom.nextBoolean() ? 1 : -1) * (8f + mRandom.nextFloat() * 22f); // deg/s
    }

    /**
     * Uniform pick between l[0] and l[1] from the shared Random.
     */
    private float lerp(float[] l) { return l[0] + mRandom.nextFloat() * (l[1] - l[0]); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); mFade = 0f; sync(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(v); sync(); }
    @Override public void onVisibilityAggregated(boolean isVis) { super.onVisibilityAggregated(isVis); sync(); }

    private void sync() {
        // isShown covers ancestor visibility, and window visibility covers the window being
        // hidden. All three must hold for the snow to animate.
        boolean shown = isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown();
        // The mRunning guard stops a second frame callback from being posted when several
        // visibility callbacks fire together.
        if (shown && !mRunning) { mRunning = true; mLastNs = 0; Choreographer.getInstance().postFrameCallback(this); }
        else if (!shown) stop();
    }

    private void stop() {
        mRunning = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // Also cancels a parked re-check, so a stopped view cannot restart its loop.
        removeCallbacks(mRecheck);
    }

    @Override
    public void doFrame(long nanos) {
        // Drops a callback that was already queued when stop ran.
        if (!mRunning) return;
        long now = SystemClock.uptimeMillis();
        // The supplier is polled at most once per CHECK_MS and only changes the target. mFade then
        // follows it gradually.
        if (mHidden != null && now >= mNextCheck) {
            mNextCheck = now + CHECK_MS;
            mFadeTarget = mHidden.getAsBoolean() ? 0f : 1f;
        }
        // Frame-rate cap: skip the step+draw but keep the loop alive.
        if (mLastNs != 0 && nanos - mLastDrawNs < mFrameNs) { Choreographer.getInstance().postFrameCallback(this); return; }
        // The step is clamped to 50 ms so a long stall cannot jump the flakes far. The first frame
        // after a start moves nothing.
        float dt = mLastNs == 0 ? 0f : Math.min(0.05f, (nanos - mLastNs) / 1_000_000_000f);
        mLastNs = nanos;
        mLastDrawNs = nanos;

        if (mFade != mFadeTarget) {
            // Example: fading out with FADE_OUT_MS 220 and a 31 ms frame gives a step of about
            // 0.14, so a full fade-out takes about eight frames.
            float step = dt * 1000f / (mFadeTarget > mFade ? FADE_IN_MS : FADE_OUT_MS);
            mFade = mFadeTarget > mFade ? Math.min(mFadeTarget, mFade + step) : Math.max(mFadeTarget, mFade - step);
        }
        // Fully faded out: stop the frame loop and only re-check the hidden state periodically.
        if (mFade == 0f && mFadeTarget == 0f) { invalidate(); mLastNs = 0; postDelayed(mRecheck, CHECK_MS); return; }

        step(dt);
        invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Re-enters doFrame after a park. The mRunning check keeps a queued re-check from reviving a
     * stopped view.
     */
    private final Runnable mRecheck = () -> { if (mRunning) Choreographer.getInstance().postFrameCallback(this); };

    private void step(float dt) {
        int w = getWidth(), h = getHeight();
        // Before the first sizing there is nothing to move.
        if (mX == null || w == 0) return;
        mTime += dt;
        // A slow wind: two superposed sines (deterministic, no per-frame alloc).
        float wind = ((float) Math.sin(mTime * 0.11f) * 8f + (float) Math.sin(mTime * 0.37f + 1f) * 4f) * mDp;
        for (int i = 0; i < mCount; i++) {
            // This is the derivative of mAmp times sin(phase + t times freq). Adding it times dt
            // sways the flake along a sine of amplitude mAmp around its wind-driven path.
            float sway = mAmp[i] * mFreq[i] * (float) Math.cos(mPhase[i] + mTime * mFreq[i]);
            mX[i] += (wind * DRIFT[mLayer[i]] + sway) * dt;
            mY[i] += mV[i] * dt;
            mAngle[i] += mSpin[i] * dt;
            // The margin is the drawn half-size, so a flake is recycled or wrapped only once it is
            // fully out of view.
            float margin = mR[i] * HALO[mLayer[i]];
            // The continue skips the wrap checks for the freshly spawned x.
            if (mY[i] - margin > h) { spawn(i, w, -margin); continue; } // recycle off the bottom → top
            // Shifting by the width plus both margins moves a flake that has just left one edge to
            // just outside the opposite edge.
            if (mX[i] < -margin) mX[i] += w + margin * 2f;
            else if (mX[i] > w + margin) mX[i] -= w + margin * 2f;      // wrap horizontally
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mX == null || mFade <= 0f) return;
        // While fading in, 1 minus (1 minus f) squared rises fast and then slows; for example, f
        // of 0.5 draws at 0.75. Fading out uses mFade linearly.
        float fade = mFadeTarget > 0f ? (1f - (1f - mFade) * (1f - mFade)) : mFade; // gentle ease-out fade-in
        for (int i = 0; i < mCount; i++) {
            float m = mR[i] * HALO[mLayer[i]], x = mX[i], y = mY[i];
            mDst.set(x - m, y - m, x + m, y + m);
            // Per-flake opacity times the fade, mapped onto the paint's 0 to 255 alpha scale.
            mPaint.setAlpha(Math.round(255 * mA[i] * fade));
            if (mLayer[i] == 0 || mSheet == null) {
                // Back layer, or no spritesheet: a soft blob, drawn upright.
                canvas.drawBitmap(mFlake, null, mDst, mPaint);
            } else {
                // Tumbling holiday snowflake from the spritesheet, one random frame each.
                int fw = mSheet.getWidth() / SPRITES;
                mSrc.set(mSprite[i] * fw, 0, (mSprite[i] + 1) * fw, mSheet.getHeight());
                // The rotation is about the flake's centre and is undone by save count, so it
                // never builds up across flakes.
                int save = canvas.save();
                canvas.rotate(mAngle[i], mX[i], mY[i]);
                canvas.drawBitmap(mSheet, mSrc, mDst, mPaint);
                canvas.restoreToCount(save);
            }
        }
    }
}
