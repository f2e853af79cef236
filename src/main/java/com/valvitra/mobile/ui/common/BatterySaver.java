/*
 * Derives a process-wide lite flag from two stored preferences and the system power save state,
 * and applies it by setting the animator duration scale through reflection. install() computes the
 * flag once, then recomputes it on every power save broadcast, and setManual and setMode recompute
 * it too. It also tracks the resumed activity so the one-time prompt can appear both on resume and
 * when power save turns on while an activity is in front.
 */
package com.valvitra.mobile.ui.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Battery saver: reduces animations while lite mode is on. Lite mode is on
 * when set manually, or when the system Battery Saver is on and the mode is
 * {@link #LIGHT}. A one-time prompt offers {@link #LIGHT} the first time the
 * system Battery Saver is seen on while an activity is resumed.
 */
public final class BatterySaver {

    private static final String PREFS = "meetube_app";
    private static final String KEY_ASKED = "battery_saver_asked";
    private static final String KEY_MANUAL = "battery_saver_manual";
    private static final String KEY_MODE = "battery_saver_effects";
    public static final int KEEP = 0;
    public static final int LIGHT = 1;
    /**
     * Written by update() and read from any thread through lite(), hence volatile; it starts
     * false, matching an untouched system scale.
     */
    private static volatile boolean sLite;
    /**
     * The activity between onResume and onPause, or null; the receiver uses it to host the prompt.
     */
    private static android.app.Activity sResumed;

    private BatterySaver() {
    }

    /** Whether lite mode is currently on. */
    public static boolean lite() {
        return sLite;
    }

    /** The stored mode: {@link #KEEP} or {@link #LIGHT}. */
    public static int mode(Context context) {
        return prefs(context).getInt(KEY_MODE, KEEP);
    }

    public static void setMode(Context context, int mode) {
        // Marking as asked means the prompt never appears after a mode has been picked, whether
        // from settings or from the prompt's action.
        prefs(context).edit().putInt(KEY_MODE, mode).putBoolean(KEY_ASKED, true).apply();
        update(context);
    }

    /** The explicit "always lighter effects" preference. */
    public static boolean isManual(Context context) {
        return prefs(context).getBoolean(KEY_MANUAL, false);
    }

    public static void setManual(Context context, boolean manual) {
        prefs(context).edit().putBoolean(KEY_MANUAL, manual).apply();
        update(context);
    }

    /**
     * Each call registers another receiver and another set of lifecycle callbacks, so it belongs
     * in one place at application start.
     */
    public static void install(Application application) {
        update(application);
        androidx.core.content.ContextCompat.registerReceiver(application,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        update(context);
                        if (sResumed != null) {
                            askOnce(sResumed);
                        }
                    }
                }, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                sResumed = activity;
                askOnce(activity);
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
                // Cleared only if the pausing activity is still the tracked one, in case another
                // activity already resumed.
                if (sResumed == activity) sResumed = null;
            }

            @Override public void onActivityCreated(android.app.Activity a, Bundle s) {}
            @Override public void onActivityStarted(android.app.Activity a) {}
            @Override public void onActivityStopped(android.app.Activity a) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(android.app.Activity a) {}
        });
    }

    /** One-time prompt while the system Battery Saver is on and lite mode is off. */
    private static void askOnce(Context context) {
        android.content.SharedPreferences p = prefs(context);
        // Skipped when power save is off, lite mode is already on (for example manually), or the
        // prompt was already shown.
        if (!powerSave(context) || sLite || p.getBoolean(KEY_ASKED, false)) return;
        // The flag is stored before showing, so dismissing the snackbar also counts as asked.
        p.edit().putBoolean(KEY_ASKED, true).apply();
        Context app = context.getApplicationContext();
        MobileSnackbar.show(context, app.getString(R.string.mobile_battery_saver_ask),
                app.getString(R.string.mobile_battery_saver_ask_action),
                () -> setMode(app, LIGHT), 8000);
    }

    /** Whether animations should run: on API 26+ the animator state, before
     *  that lite mode off and a non-zero system animator duration scale. */
    public static boolean animationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This follows the duration scale, so it turns false once update() has set the scale
            // to zero.
            return android.animation.ValueAnimator.areAnimatorsEnabled();
        }
        return !sLite
                && Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** Recomputes lite mode and, when it changes, sets the animator duration
     *  scale to zero or back to the system value. */
    private static void update(Context context) {
        // Example: manual off, power save on and mode LIGHT gives lite on; turning power save off
        // then gives lite off again.
        boolean lite = isManual(context)
                || (powerSave(context) && mode(context) == LIGHT);
        // Only changes touch the scale, so a first call with lite off leaves the system value
        // alone.
        if (lite == sLite) return;
        sLite = lite;
        // Turning lite off restores the scale from the global setting, or 1 if it is unset.
        float scale = lite ? 0f : Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // Reflective because setDurationScale is not in the public SDK.
        try {
            android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class)
                    .invoke(null, scale);
        } catch (Throwable t) {
            // A failed reflective call is only logged; sLite has already flipped, so lite() and
            // the pre-26 check still report the new state.
            android.util.Log.w("BatterySaver", "duration scale: " + t);
        }
    }

    private static boolean powerSave(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as power save off.
        return power != null && power.isPowerSaveMode();
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
