/*
 * The app's touch feedback: a click for taps, a tick for steps, a long-press buzz, a threshold
 * bump for drags that arm and disarm, a tuned pulse for the nav bar, and watch(), which makes a
 * dialog, sheet or popup buzz as it opens. Stateless; each call acts on the view it is given and
 * honours the system's haptic setting through performHapticFeedback.
 */
package com.valvitra.mobile.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.PopupWindow;

/** Haptic feedback helpers. */
public final class Haptics {
    private Haptics() {}

    public static void click(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    public static void tick(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    public static void longPress(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /** A drag crossing its trigger point: a firm bump when armed, a light one when released. */
    public static void threshold(View view, boolean armed) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT >= 34) {
            view.performHapticFeedback(armed ? HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE
                    : HapticFeedbackConstants.GESTURE_THRESHOLD_DEACTIVATE);
        } else {
            view.performHapticFeedback(armed ? HapticFeedbackConstants.CONTEXT_CLICK
                    : HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /**
     * A nav-bar pulse of the given length (ms) and strength (1..255). Falls back to a tick where
     * the vibrator can't set its amplitude, and stays quiet when the view's haptics are off.
     */
    public static void nav(View view, int ms, int amplitude) {
        if (view == null || !view.isHapticFeedbackEnabled()) return;
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator() || !vibrator.hasAmplitudeControl()) {
            tick(view);
            return;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(ms, Math.max(1, Math.min(255, amplitude))));
    }

    /**
     * Makes a dialog, sheet or popup give a click as it opens. Returns what it was given, so it
     * wraps a construction in place. Nothing on the dialog is replaced: it listens to its window
     * once it shows, so listeners set later still work.
     */
    public static <T> T watch(T target) {
        if (target instanceof Dialog) {
            Dialog dialog = (Dialog) target;
            // Most dialogs are shown in the same call that created them; the post runs after it.
            new Handler(Looper.getMainLooper()).post(() -> {
                View decor = dialog.getWindow() != null ? dialog.getWindow().peekDecorView() : null;
                if (dialog.isShowing() && decor != null) click(decor);
            });
        } else if (target instanceof PopupWindow) {
            View content = ((PopupWindow) target).getContentView();
            if (content != null) {
                content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) { click(v); }
                    @Override public void onViewDetachedFromWindow(View v) {}
                });
            }
        }
        return target;
    }
}
