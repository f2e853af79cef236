/*
 * The app's motion vocabulary: the easing curves every animation picks from, a spring that works
 * as an interpolator, and the small one-call effects (nudge, pop, frost-in). The curves are shared
 * immutable statics; the effects keep no state of their own beyond the view's animator.
 */
package com.valvitra.mobile.ui.common;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/** Easing curves, a spring interpolator and the short view effects built on them. */
public final class Motion {
    /** Ordinary moves that start and end on screen. */
    public static final TimeInterpolator STANDARD = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /** Things coming to rest, e.g. entering views. */
    public static final TimeInterpolator STANDARD_DECELERATE = new PathInterpolator(0f, 0f, 0f, 1f);
    /** Larger moves with a quick start and a long settle. */
    public static final TimeInterpolator EMPHASIZED = new PathInterpolator(emphasizedPath());
    public static final TimeInterpolator EMPHASIZED_DECELERATE = new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    public static final TimeInterpolator EMPHASIZED_ACCELERATE = new PathInterpolator(0.3f, 0f, 0.8f, 0.15f);

    /** Blur radius in px a frosted view starts from. */
    private static final float FROST_PX = 24f;
    private static final long FROST_MS = 360;

    private Motion() {}

    private static Path emphasizedPath() {
        Path path = new Path();
        path.moveTo(0f, 0f);
        path.cubicTo(0.05f, 0f, 0.133333f, 0.06f, 0.166666f, 0.4f);
        path.cubicTo(0.208333f, 0.82f, 0.25f, 1f, 1f, 1f);
        return path;
    }

    /** A quick squeeze and release, e.g. on a tap that changes nothing visible. */
    public static void nudge(View view) {
        view.animate().cancel();
        view.setScaleX(0.94f);
        view.setScaleY(0.94f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(3f)).start();
    }

    /** A short swell that settles back, e.g. on a picked chip. */
    public static void pop(View view) {
        view.animate().cancel();
        view.setScaleX(1.12f);
        view.setScaleY(1.12f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new OvershootInterpolator(2f)).start();
    }

    /**
     * Fades a view in out of a blur (API 31+; below that, only the fade). The running animator
     * is kept on the view so stopFrost can end it.
     */
    public static void frostIn(View view) {
        stopFrost(view);
        view.setAlpha(0f);
        ValueAnimator frost = ValueAnimator.ofFloat(1f, 0f).setDuration(FROST_MS);
        frost.setInterpolator(EMPHASIZED_DECELERATE);
        frost.addUpdateListener(a -> {
            float left = (float) a.getAnimatedValue();
            view.setAlpha(1f - left);
            if (Build.VERSION.SDK_INT >= 31) {
                view.setRenderEffect(left > 0.01f
                        ? RenderEffect.createBlurEffect(FROST_PX * left, FROST_PX * left, Shader.TileMode.CLAMP)
                        : null);
            }
        });
        view.setTag(com.dortevo.smartyoutubetv2.tv.R.id.mobile_frost_animator, frost);
        frost.start();
    }

    /** Ends a frost-in at once: the view shown sharp and opaque. */
    public static void stopFrost(View view) {
        Object running = view.getTag(com.dortevo.smartyoutubetv2.tv.R.id.mobile_frost_animator);
        if (running instanceof ValueAnimator) ((ValueAnimator) running).cancel();
        view.setTag(com.dortevo.smartyoutubetv2.tv.R.id.mobile_frost_animator, null);
        view.setAlpha(1f);
        if (Build.VERSION.SDK_INT >= 31) view.setRenderEffect(null);
    }

    /**
     * A damped spring (unit mass) from start to end, sampled once per millisecond until it
     * settles, used as an interpolator over durationMs. Works for any damping ratio, so a
     * bouncy spring overshoots and a stiff one just glides.
     */
    public static final class Spring implements TimeInterpolator {
        /** How long the spring takes to settle, in ms: the duration to give the animator. */
        public final long durationMs;
        private final float[] mProgress;

        /**
         * @param start     where the value starts
         * @param end       where it comes to rest
         * @param velocity  its speed at the start, in units per second
         * @param stiffness spring constant
         * @param damping   damping ratio: below 1 it bounces, 1 and above it does not
         * @param threshold settled once the distance and the speed (per ms) stay below this share
         *                  of the whole move
         */
        public Spring(float start, float end, float velocity, float stiffness, float damping, float threshold) {
            float span = end - start == 0f ? 1f : end - start;
            double omega = Math.sqrt(stiffness);
            double x = start, v = velocity, dt = 0.001;
            float[] samples = new float[3001];
            int n = 0;
            samples[n++] = 0f;
            // Semi-implicit Euler keeps the spring stable at a 1 ms step.
            while (n < samples.length) {
                double a = -stiffness * (x - end) - 2 * damping * omega * v;
                v += a * dt;
                x += v * dt;
                samples[n++] = (float) ((x - start) / span);
                if (Math.abs(x - end) < threshold * Math.abs(span) && Math.abs(v * dt) < threshold * Math.abs(span)) break;
            }
            samples[n - 1] = 1f;
            mProgress = java.util.Arrays.copyOf(samples, n);
            durationMs = n - 1;
        }

        @Override
        public float getInterpolation(float input) {
            if (mProgress.length < 2) return 1f;
            float at = Math.max(0f, Math.min(1f, input)) * (mProgress.length - 1);
            int i = (int) at;
            if (i >= mProgress.length - 1) return mProgress[mProgress.length - 1];
            float f = at - i;
            return mProgress[i] + (mProgress[i + 1] - mProgress[i]) * f;
        }
    }
}
