/*
 * Makes typed text glow while the user is editing: each real edit fades in a colour gradient and
 * halo over the text, and about a second of inactivity fades them out again. onTextChanged calls
 * ignite, which restarts a settle timer, fades mGlow up and starts one endless sweep animator that
 * moves mPhase; the settle runnable later fades mGlow down, and only a fade-out that finishes
 * cancels the sweep. Every animator frame calls applyGlow, which rebuilds the shader and shadow
 * from mGlow and mPhase. stopGlow clears everything at once, on detach or when the setting is
 * found off.
 */
package com.valvitra.mobile.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class GlowEditText extends AppCompatEditText {
    private static final String PREFS = "meetube_app";
    private static final String KEY_ON = "typing_glow";
    private static final long SWEEP_MS = 1600;
    private static final long SETTLE_MS = 900;
    /** Colour stops the text gradient sweeps through while typing. */
    private static final int[] SIRI = {
            0xFFFF6A88,       // pink
            0xFFFFB86B,       // soft apricot
            0xFFB45CFF,       // violet
            0xFF5E9BFF,       // blue
            0xFFFF6A88,
    };

    /**
     * Scratch buffer reused on every frame for the blended gradient stops, so applyGlow allocates
     * no colour array; its length must match SIRI.
     */
    private final int[] mColors = new int[SIRI.length];

    /**
     * Static cache of the setting shared by all instances: -1 means not yet read, then 1 or 0. It
     * is kept separate from SiriGlow's cache and key.
     */
    private static int sOn = -1;
    private float mGlow;       // 0..1 current accent blend toward SIRI
    private float mPhase;      // 0..1 sweep position across the text
    private android.animation.ValueAnimator mSweep;
    private android.animation.ValueAnimator mFade;
    private final Runnable mSettle = () -> fadeTo(0f);   // stopped typing → glow fades away

    public GlowEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean enabled(Context ctx) {
        // Preferences are read only on the first call; after that the cached value answers, so
        // later changes must go through setEnabled to be seen.
        if (sOn < 0) sOn = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true) ? 1 : 0;
        return sOn == 1;
    }

    public static void setEnabled(Context ctx, boolean on) {
        // The cache changes right away and apply() writes in the background, so enabled() reflects
        // the new value before the write lands.
        sOn = on ? 1 : 0;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only a real edit re-arms the glow — gaining focus with existing text shouldn't compose.
        if (isAttachedToWindow() && hasFocus() && (lengthBefore > 0 || lengthAfter > 0)) {
            ignite();
        }
    }

    private void ignite() {
        if (!enabled(getContext())) { stopGlow(); return; }
        // Removing before reposting restarts the 900 ms countdown on every keystroke, so the
        // fade-out begins 900 ms after the last edit, not the first.
        removeCallbacks(mSettle);
        postDelayed(mSettle, SETTLE_MS);
        fadeTo(1f);
        // The null check keeps a single looping sweep; it is nulled only by a completed fade-out
        // or by stopGlow.
        if (mSweep == null) {
            mSweep = android.animation.ValueAnimator.ofFloat(0f, 1f);
            mSweep.setDuration(SWEEP_MS);
            mSweep.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            mSweep.setInterpolator(new android.view.animation.LinearInterpolator());
            mSweep.addUpdateListener(a -> { mPhase = a.getAnimatedFraction(); applyGlow(); });
            mSweep.start();
        }
    }

    private void fadeTo(float to) {
        if (!enabled(getContext())) { stopGlow(); return; }   // toggled off mid-glow → cut it now
        if (mFade != null) mFade.cancel();
        // Starting from the current mGlow keeps a reversal mid-fade continuous, for example a
        // fade-out at 0.4 resumes upward from 0.4.
        mFade = android.animation.ValueAnimator.ofFloat(mGlow, to);
        // fading in is quick, fading out slow; the sweep keeps running until the fade-out completes
        mFade.setDuration(to > 0f ? 150 : 600);
        mFade.addUpdateListener(a -> { mGlow = (float) a.getAnimatedValue(); applyGlow(); });
        if (to == 0f) mFade.addListener(new android.animation.AnimatorListenerAdapter() {
            // ValueAnimator.cancel reports cancel and then end, so this flag is what tells a
            // superseded fade-out apart from one that finished.
            private boolean cancelled;
            @Override public void onAnimationCancel(android.animation.Animator animation) { cancelled = true; }
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                // only stop the loop if this dimming ran to completion; a re-ignite (typing again)
                // cancels it and must leave the running sweep alone.
                if (cancelled) return;
                if (mSweep != null) { mSweep.cancel(); mSweep = null; }
            }
        });
        mFade.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopGlow();
        super.onDetachedFromWindow();
    }

    private void stopGlow() {
        removeCallbacks(mSettle);
        if (mSweep != null) { mSweep.cancel(); mSweep = null; }
        if (mFade != null) { mFade.cancel(); mFade = null; }
        mGlow = 0f;
        applyGlow();
    }

    /** Paints the glow with current state — idle resets to plain so the caret/colour stay true. */
    private void applyGlow() {
        android.text.TextPaint paint = getPaint();
        // Idle when disabled, fully faded, empty, or not yet measured; a zero width would give a
        // degenerate gradient.
        boolean live = enabled(getContext()) && mGlow > 0f && length() > 0 && getWidth() > 0;
        if (!live) {
            // Clearing only when something is set avoids resetting paint and shadow on every idle
            // call.
            if (paint.getShader() != null || getShadowRadius() > 0f) {
                paint.setShader(null);
                setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            }
            return;
        }
        int base = getCurrentTextColor();
        for (int i = 0; i < SIRI.length; i++) mColors[i] = blend(base, SIRI[i], mGlow);

        // the offset travels two widths per cycle — one full MIRROR period — so the sweep loops seamlessly
        float w = getWidth();
        // Adding the scroll offset keeps the gradient in text coordinates, so it follows
        // horizontally scrolled text; at phase 0.5 the start sits one width to the right.
        float x0 = getScrollX() + mPhase * w * 2f;
        paint.setShader(new LinearGradient(x0, 0, x0 + w, 0, mColors, null, Shader.TileMode.MIRROR));

        // a soft coloured halo under the letters (cleared when idle so the caret keeps its colour)
        float halo = 10f * getResources().getDisplayMetrics().density * mGlow;
        setShadowLayer(halo, 0f, 0f, Color.argb(Math.round(mGlow * 220), Color.red(HALO), Color.green(HALO), Color.blue(HALO)));
    }

    private static final int HALO = 0xB45CFF;

    /**
     * Mixes each RGB channel linearly and forces full alpha, dropping the source alpha. For
     * example, from 0xFF000000 to 0xFF0000FF at t 0.5 gives blue round(127.5) = 128, so
     * 0xFF000080.
     */
    private static int blend(int from, int to, float t) {
        float a = 1f - t;
        int mix = Math.round(Color.red(from) * a + Color.red(to) * t);
        mix = mix << 8 | Math.round(Color.green(from) * a + Color.green(to) * t);
        mix = mix << 8 | Math.round(Color.blue(from) * a + Color.blue(to) * t);
        return 0xFF000000 | mix;
    }
}
