/*
 * Drives one 0-to-1 progress value that sets alpha and, on API 31 and above, a blur that shrinks
 * as the view becomes opaque. Appearing runs 0 to 1 over 320 ms. Disappearing runs 1 to 0 over 192
 * ms. Both finish by restoring full alpha and removing the effect.
 */
package com.valvitra.mobile.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

/**
 * Visibility transition where appearing views resolve from a soft blur into focus and
 * disappearing views blur out (RenderEffect on API 31+; below that only the fade runs).
 */
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

public final class FrostTransition extends Visibility {
    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues s, TransitionValues e) {
        return animator(view, true);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues s, TransitionValues e) {
        return animator(view, false);
    }

    private Animator animator(View view, boolean appearing) {
        // The maximum blur is 14 dp in pixels, for example 42 px at density 3.
        float maxDp = view.getResources().getDisplayMetrics().density * 14f;
        float from = appearing ? 0f : 1f;
        // The start state is applied before the animator runs, so the first frame is already clear
        // and blurred, not sharp.
        apply(view, from, maxDp);
        ValueAnimator a = ValueAnimator.ofFloat(from, appearing ? 1f : 0f);
        a.setDuration(appearing ? 320L : 192L);
        a.setInterpolator(appearing ? Motion.EMPHASIZED_DECELERATE : Motion.EMPHASIZED_ACCELERATE);
        a.addUpdateListener(u -> apply(view, (float) u.getAnimatedValue(), maxDp));
        a.addListener(new AnimatorListenerAdapter() {
            // Resetting on both cancel and end means a view is never left transparent or blurred.
            @Override public void onAnimationCancel(Animator animator) { reset(view); }
            @Override public void onAnimationEnd(Animator animator) { reset(view); }
        });
        return a;
    }

    private static void apply(View view, float progress, float maxDp) {
        view.setAlpha(progress);
        if (Build.VERSION.SDK_INT >= 31) {
            // Blur is max × (1 − progress), so at density 3 and progress 0.5 it is 21 px. Under
            // half a pixel the effect is dropped entirely.
            float blur = maxDp * (1f - progress);
            view.setRenderEffect(blur < 0.5f ? null
                    : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP));
        }
    }

    private static void reset(View view) {
        view.setAlpha(1f);
        if (Build.VERSION.SDK_INT >= 31) view.setRenderEffect(null);
    }
}
