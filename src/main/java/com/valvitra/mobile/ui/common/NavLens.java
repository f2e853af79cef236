/*
 * The lens of the bottom bar: a bright glass pill that glides from the tab being left to the tab
 * picked (or follows a finger dragging along the bar), stretching as it moves and wobbling as it
 * lands. One instance per bar holds the lens drawable and its running animator; the statics read
 * the device tier and the animation state afresh on each call.
 */
package com.valvitra.mobile.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.dortevo.smartyoutubetv2.tv.R;

/** Gliding selection lens of a {@link GlassView} nav bar, plus the device-tier checks. */
public final class NavLens {
    /** Memory class (MB) under which a device counts as low end. */
    private static final int LOW_END_MB = 192;
    private static final long HIGH_END_BYTES = 6L << 30;
    private static final long GLIDE_MS = 420;
    private static final int LENS_FILL = 0x33FFFFFF;
    private static final int LENS_RIM = 0x59FFFFFF;

    private GradientDrawable mLens;
    private ValueAnimator mGlide;
    private float mX = Float.NaN;

    /** Whether the lens should play: animations run and the device is not low end. */
    public static boolean enabled(Context context) {
        return ValueAnimator.areAnimatorsEnabled() && !lowEnd(context);
    }

    /** Whether the lens can be drawn here; low-end devices get the plain nudge. */
    public static boolean supported(Context context) {
        return !lowEnd(context);
    }

    /** A low-RAM device, a small app heap, or four cores or fewer. */
    public static boolean lowEnd(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        return am.isLowRamDevice() || am.getMemoryClass() < LOW_END_MB
                || Runtime.getRuntime().availableProcessors() <= 4;
    }

    /** Six gigabytes of memory or more and at least eight cores. */
    public static boolean highEnd(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || lowEnd(context)) return false;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem >= HIGH_END_BYTES && Runtime.getRuntime().availableProcessors() >= 8;
    }

    /** The horizontal centre of item in the bar's own (unscaled) coordinates. */
    public static float centreInBar(View item, View bar) {
        int[] itemLoc = new int[2], barLoc = new int[2];
        item.getLocationOnScreen(itemLoc);
        bar.getLocationOnScreen(barLoc);
        float scale = bar.getScaleX() == 0f ? 1f : bar.getScaleX();
        return (itemLoc[0] - barLoc[0]) / scale + item.getWidth() * item.getScaleX() / 2f;
    }

    /** Leans the bar a few dp towards dir (+1 right, -1 left) and lets it spring back. */
    public static void jiggle(GlassView bar, int dir) {
        Object old = bar.getTag(R.id.mobile_jiggle_animator);
        if (old instanceof Animator) ((Animator) old).cancel();
        float dp = bar.getResources().getDisplayMetrics().density;
        ValueAnimator jiggle = ValueAnimator.ofFloat(0f, 1f).setDuration(360);
        jiggle.addUpdateListener(a -> bar.setTranslationX(dir * 3f * dp * jellyWobble(a.getAnimatedFraction())));
        jiggle.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { bar.setTranslationX(0f); }
        });
        bar.setTag(R.id.mobile_jiggle_animator, jiggle);
        jiggle.start();
    }

    /**
     * A damped wobble over t from 0 to 1: out to 1, back through 0 to a smaller swing the other
     * way, and still at t = 1.
     */
    public static float jellyWobble(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return (float) (Math.sin(t * Math.PI * 3) * (1f - t));
    }

    /**
     * Glides the lens from fromX (bar coordinates) to the centre of dest, then removes it and
     * runs done. A drag hand-off keeps the lens where the finger left it.
     */
    public void play(GlassView bar, float fromX, View dest, boolean fromDrag, Runnable done) {
        if (mGlide != null) mGlide.cancel();
        float toX = centreInBar(dest, bar);
        float start = fromDrag && !Float.isNaN(mX) ? mX : fromX;
        float width = dest.getWidth();
        ensureLens(bar);
        mGlide = ValueAnimator.ofFloat(0f, 1f).setDuration(GLIDE_MS);
        mGlide.setInterpolator(Motion.EMPHASIZED_DECELERATE);
        mGlide.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            float x = start + (toX - start) * (float) a.getAnimatedValue();
            // Stretches mid-glide and wobbles as it lands.
            float stretch = 1f + 0.35f * (float) Math.sin(Math.PI * t) + 0.05f * jellyWobble(t);
            place(bar, x, width * stretch);
        });
        mGlide.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;
            @Override public void onAnimationCancel(Animator animation) { mCancelled = true; }
            @Override public void onAnimationEnd(Animator animation) {
                if (mCancelled) return;
                removeLens(bar);
                if (done != null) done.run();
            }
        });
        mGlide.start();
    }

    /** Holds the lens under a finger at x (bar coordinates), as wide as the item beneath. */
    public void drag(GlassView bar, View under, float x) {
        if (mGlide != null) mGlide.cancel();
        ensureLens(bar);
        place(bar, x, under.getWidth() * 1.15f);
    }

    private void ensureLens(GlassView bar) {
        if (mLens != null) return;
        mLens = new GradientDrawable();
        mLens.setColor(LENS_FILL);
        mLens.setStroke(Math.max(1, Math.round(bar.getResources().getDisplayMetrics().density)), LENS_RIM);
        bar.getOverlay().add(mLens);
    }

    private void place(GlassView bar, float x, float width) {
        mX = x;
        int inset = Math.round(bar.getResources().getDisplayMetrics().density * 6);
        int h = bar.getHeight() - 2 * inset;
        mLens.setCornerRadius(h / 2f);
        mLens.setBounds(Math.round(x - width / 2f), inset, Math.round(x + width / 2f), inset + h);
        bar.invalidate();
    }

    private void removeLens(GlassView bar) {
        if (mLens != null) bar.getOverlay().remove(mLens);
        mLens = null;
        mX = Float.NaN;
    }
}
