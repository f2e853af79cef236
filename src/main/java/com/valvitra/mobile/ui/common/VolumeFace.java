/*
 * Draws a small speaker whose tint, wave arcs and ripple rings follow a volume percentage, and
 * animates changes with a frame loop that eases toward the target. set() clamps the percent to
 * 0..2. It then either snaps the drawn level or, for key updates once placed, marks a drag, kicks
 * the cone and starts the loop. release() ends the drag and may add one last ripple. The frame
 * runnable and onDraw share mShown, mThump and the ripple buffer. The runnable updates them and
 * reposts itself until everything settles, and onDraw only reads them.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.tv.R;

// A tiny speaker that shows the volume level: the speaker is tinted from ink toward the accent
// color above 100%, and three sound waves fill in as the level rises. Mid-drag the cone "thumps"
// and any boost above 100% spills ripple rings that fade outward; on release a boost pops one
// last ripple. With animations disabled or on low-end devices nothing animates. The view is
// hidden from accessibility.
public final class VolumeFace extends View {

    /**
     * Fraction of the remaining gap closed per frame; easing from 0 to 1 gives 0.30, 0.51, 0.66
     * and so on.
     */
    private static final float EASE = 0.30f;
    private static final int WAVES = 3;
    private static final int RIPPLES = 4;
    /**
     * Ring lifetime in ms; onDraw divides a ring's age by this to get t in 0..1.
     */
    private static final float RIPPLE_MS = 700f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mSpeaker = new Path();
    private final RectF mRect = new RectF();
    /**
     * Ring buffer of ripple start times in uptime ms; 0 marks a slot never used, which onDraw
     * treats as finished.
     */
    private final long[] mRipples = new long[RIPPLES];
    private final CornerPathEffect mRound;
    private final int mInk, mAccent;
    private final boolean mMotion;
    private final float mDp;

    /**
     * Level actually drawn, eased toward mLevel; 1 means 100%.
     */
    private float mShown;
    /**
     * Target level, always kept in 0..2 by set().
     */
    private float mLevel;
    private float mThump;        // cone kick riding each drag step
    /**
     * Next slot to overwrite; once all four are used, the oldest ring is replaced.
     */
    private int mNextRipple;
    private long mLastRipple;
    /**
     * mPlaced stays false until the first set(); mRunning is true while a frame callback is
     * posted.
     */
    private boolean mDragging, mRunning, mPlaced;

    public VolumeFace(Context context) {
        super(context);
        mDp = context.getResources().getDisplayMetrics().density;
        mInk = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
        TypedValue attr = new TypedValue();
        // Without the theme attribute the accent falls back to ink, so the boost tint blends ink
        // into ink and shows no change.
        mAccent = context.getTheme().resolveAttribute(R.attr.meetubeAccent, attr, true)
                ? attr.data : mInk;
        mMotion = BatterySaver.animationsEnabled(context)
                && !NavLens.lowEnd(context);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mRound = new CornerPathEffect(1.6f * mDp);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public static VolumeFace create(Context context) { return new VolumeFace(context); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Fixed size that ignores the parent's specs.
        setMeasuredDimension(Math.round(46 * mDp), Math.round(36 * mDp));
    }

    public void set(int percent, boolean volumeKey) {
        // For example 150 gives 1.5, 250 is capped to 2.0 and -10 becomes 0.
        mLevel = Math.max(0f, Math.min(2f, percent / 100f));
        // The first call always snaps because mPlaced is false, so the view never eases in from
        // zero.
        if (volumeKey && mPlaced && mMotion) {
            // Animated update: ease toward the new level and kick the cone.
            mDragging = true;
            mThump = 1f;
            run();
            return;
        }
        mPlaced = true;
        mShown = mLevel;
        invalidate();
    }

    public void release() {
        mDragging = false;
        if (mLevel > 1f && mMotion) ripple(SystemClock.uptimeMillis());
        // Runs even without a ripple so mShown finishes easing after the drag ends.
        run();
    }

    private void ripple(long now) {
        mRipples[mNextRipple] = now;
        mNextRipple = (mNextRipple + 1) % RIPPLES;
        mLastRipple = now;
    }

    private void run() {
        // Guard so a second call never posts a second, parallel loop.
        if (!mRunning) {
            mRunning = true;
            postOnAnimation(mFrame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mFrame);
        // Cleared so run() can post again after the view is reattached.
        mRunning = false;
    }

    private final Runnable mFrame = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            mShown += (mLevel - mShown) * EASE;
            mThump *= 0.78f;
            float burst = Math.max(0f, mLevel - 1f);
            // Spacing shrinks with the boost: at 150% rings come every 370 ms, at 200% every 220
            // ms.
            if (mDragging && burst > 0f && now - mLastRipple > 520f - burst * 300f) {
                ripple(now);
            }
            // The thump decays by 0.78 per frame, so a kick of 1 drops below 0.01 after about 19
            // frames.
            boolean moving = Math.abs(mLevel - mShown) > 0.002f || mThump > 0.01f;
            // Keeps looping while any ring is still inside its lifetime.
            for (long at : mRipples) if (at != 0 && now - at < RIPPLE_MS) moving = true;
            invalidate();
            // A detached view stops the loop instead of reposting.
            if (moving && isAttachedToWindow()) postOnAnimation(this);
            else mRunning = false;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        // Boost past 100%, clamped to 0..1; it drives the cone tint and the wave stroke width.
        float above = Math.max(0f, Math.min(1f, mShown - 1f));
        int cone = ColorUtils.blendARGB(mInk, mAccent, above);
        // A full thump widens the cone by 14%.
        float push = 1f + mThump * 0.14f;

        float bodyL = 4 * mDp, coneL = bodyL + 12 * mDp * push;
        mSpeaker.rewind();
        mSpeaker.moveTo(bodyL, cy - 3.5f * mDp);
        mSpeaker.lineTo(bodyL + 5 * mDp, cy - 3.5f * mDp);
        mSpeaker.lineTo(coneL, cy - 8.5f * mDp * push);
        mSpeaker.lineTo(coneL, cy + 8.5f * mDp * push);
        mSpeaker.lineTo(bodyL + 5 * mDp, cy + 3.5f * mDp);
        mSpeaker.lineTo(bodyL, cy + 3.5f * mDp);
        mSpeaker.close();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(mRound);
        mPaint.setColor(cone);
        canvas.drawPath(mSpeaker, mPaint);
        // Cleared so the corner rounding doesn't apply to the stroked arcs below.
        mPaint.setPathEffect(null);

        // Waves quantized by the level: faint ghosts always, tinted once the slice is earned.
        mPaint.setStyle(Paint.Style.STROKE);
        float mouth = bodyL + 6 * mDp;
        float thump = mThump * 1.5f * mDp;
        for (int i = 0; i < WAVES; i++) {
            // Each wave owns a third of 0..1; mShown 0.5 gives local 1, 0.5 and 0 for waves 0, 1
            // and 2.
            float local = Math.max(0f, Math.min(1f, mShown * 3f - i));
            float radius = 11 * mDp + i * 5.5f * mDp + thump;
            mRect.set(mouth - radius, cy - radius, mouth + radius, cy + radius);
            mPaint.setStrokeWidth((2 + 0.8f * above) * mDp);
            mPaint.setColor(mInk);
            // Alpha is set after setColor because setColor also replaces the alpha.
            mPaint.setAlpha(36);
            // Canvas angles run downward: 0° is "east" and +40° sweeps to the south, -40° north.
            canvas.drawArc(mRect, -40f, 80f, false, mPaint);
            if (local > 0f) {
                mPaint.setColor(cone);
                // Tinted sweep stays centered on east and shrinks with local; 0.5 covers -20° to
                // +20°.
                canvas.drawArc(mRect, -40f * local, 80f * local, false, mPaint);
            }
        }

        // Overdrive spill: expanding thin rings from the mouth, fading as they widen.
        long now = SystemClock.uptimeMillis();
        for (long at : mRipples) {
            // Age as a fraction of the lifetime; an unused slot counts as expired.
            float t = at == 0 ? 1f : (now - at) / RIPPLE_MS;
            if (t >= 1f) continue;
            // Radius grows from 11dp to 31dp while alpha falls quadratically; at t = 0.5 alpha is
            // 50.
            float radius = (11 + 20 * t) * mDp;
            mRect.set(mouth - radius, cy - radius, mouth + radius, cy + radius);
            mPaint.setStrokeWidth(2.4f * mDp * (1f - t));
            mPaint.setColor(mAccent);
            mPaint.setAlpha(Math.round(200 * (1f - t) * (1f - t)));
            canvas.drawArc(mRect, -30f, 60f, false, mPaint);
        }
    }
}
