/*
 * Animates an ImageView in step with bass: each frame reads the EQ bands, compares the bass
 * against a slow rolling average, eases a pulse value toward that, then scales the view and sets a
 * saturation-and-brightness color filter from it. setRunning(true) fixes the strength and posts
 * the first frame, and run reposts itself while running or until the pulse decays after a stop.
 */
package com.valvitra.mobile.ui.playback;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneEq;

/**
 * Pulse engine for the album-art background: scales the art view off the
 * three bass bands of {@link MeeTuneEq} and adds a bass-driven saturation and
 * brightness lift as a ColorFilter.
 *
 * <p>When stopped, the pulse decays back to rest, after which the color
 * filter is cleared.
 */
final class MeeTunePulse implements Runnable {

    /** Base scale applied to the art view. */
    private static final float REST_SCALE = 1.3f;

    private final ImageView mBg;
    /**
     * Refilled each frame by MeeTuneEq.bands; only indices 0 to 2 are read.
     */
    private final float[] mBands = new float[10];
    private final ColorMatrix mMatrix = new ColorMatrix();
    private final ColorMatrix mLift = new ColorMatrix();

    private boolean mRunning;
    private float mStrength = 0.5f;
    private float mAverage;
    private float mPulse;

    MeeTunePulse(ImageView bg) {
        mBg = bg;
    }

    /** Start/stop the animation loop (idempotent). */
    void setRunning(boolean on) {
        if (on == mRunning) {
            return;
        }
        mRunning = on;
        if (on) {
            int level = MeeTune.pulseStrength(mBg.getContext());
            // Clamped to 0..2 so it is always a valid index into curve; level 1 gives strength
            // 0.75.
            if (level < 0) {
                level = 0;
            }
            if (level > 2) {
                level = 2;
            }
            float[] curve = new float[]{0.5f, 0.75f, 1.0f};
            mStrength = curve[level];
            mBg.removeCallbacks(this);
            mBg.postOnAnimation(this);
        }
    }

    @Override
    public void run() {
        float target = 0f;
        if (mRunning) {
            MeeTuneEq.bands(mBands);
            float bass = (mBands[0] + mBands[1] + mBands[2]) / 3f;
            mAverage += (bass - mAverage) * 0.02f; // slow rolling average
            if (mAverage > 1e-5f) {
                // Bass at 1.5 times the average gives (1.5 - 0.85) * 1.4 = 0.91; a ratio of 0.85
                // or less gives 0.
                target = Math.max(0f, Math.min(1f, (bass / mAverage - 0.85f) * 1.4f));
            }
        }
        // Snappy attack, slower release.
        mPulse += (target - mPulse) * (target > mPulse ? 0.5f : 0.08f);

        // Strength 1 at full pulse gives 1.3 * 1.12 = 1.456.
        float scale = REST_SCALE * (1f + 0.12f * mStrength * mPulse);
        mBg.setScaleX(scale);
        mBg.setScaleY(scale);

        if (mPulse < 0.003f) {
            mBg.setColorFilter(null); // true pass-through while quiescent
        } else {
            // saturation boost followed by a uniform brightness lift
            mMatrix.setSaturation(1f + 0.9f * mStrength * mPulse);
            float lift = 1f + 0.7f * mStrength * mPulse;
            mLift.setScale(lift, lift, lift, 1f);
            mMatrix.postConcat(mLift);
            mBg.setColorFilter(new ColorMatrixColorFilter(mMatrix));
        }

        // keep ticking only while running or while settling back to rest
        if (mRunning || mPulse > 0.003f) {
            mBg.postOnAnimation(this);
        }
    }
}
