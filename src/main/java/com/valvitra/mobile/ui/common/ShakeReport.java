/*
 * Listens to the accelerometer only between an activity's resume and pause, counts strong swings
 * within a burst, and when enough arrive offers a small dialog whose send button opens ReportForm.
 * One instance registered on the Application holds all state, so swing counts, timing and the
 * cooldown are shared across activities. A burst ends when readings above the jolt level pause for
 * more than 500 ms; an offer needs four swings spread over at least 500 ms and 8 s since the last
 * offer.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Shake the phone to send in a report.
 *
 * <p>One app-wide listener, active only while an activity is resumed. A shake needs several strong
 * swings in quick succession rather than a single jolt, and offers are spaced out by a cooldown.
 */
public final class ShakeReport implements SensorEventListener, Application.ActivityLifecycleCallbacks {
    // Thresholds in g, where gravity is 1 at rest.
    private static final float JOLT_G = 2f;
    /**
     * Only readings at 2.5 g or more count as swings; readings between 2 and 2.5 g just keep the
     * burst alive.
     */
    private static final float SWING_G = 2.5f;
    private static final int SWINGS = 4;
    private static final long MIN_MS = 500, GAP_MS = 500, COOLDOWN_MS = 8_000;

    private Activity mResumed;
    private int mSwings;
    private long mLastJolt, mShakeAt;
    private long mOfferedAt = -COOLDOWN_MS; // first shake is never swallowed by a cooldown

    /** On unless the user turned it off. */
    public static boolean isOn(Context context) {
        // Its own preferences file, on by default.
        return context.getSharedPreferences("meetube_shake", Context.MODE_PRIVATE).getBoolean("on", true);
    }

    public static void setOn(Context context, boolean on) {
        context.getSharedPreferences("meetube_shake", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
    }

    /** Registers the lifecycle callbacks that start and stop listening with each resumed activity. */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new ShakeReport());
    }

    @Override public void onActivityResumed(Activity activity) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager != null ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        // With no accelerometer, or the feature off, nothing is registered; turning it on takes
        // effect at the next resume.
        if (accelerometer == null || !isOn(activity)) return;

        mResumed = activity;
        // Resetting keeps jolts from before the pause out of the new activity's count.
        mSwings = 0;
        mLastJolt = 0;
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override public void onActivityPaused(Activity activity) {
        // Only the activity that registered the listener unregisters it.
        if (mResumed == activity) {
            mResumed = null;
            SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (manager != null) manager.unregisterListener(this);
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Vector length divided by gravity, so a reading of 29.4 m/s² is about 3 g.
        float gs = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;

        // Readings below the jolt threshold are ignored.
        if (gs < JOLT_G) return;

        long now = SystemClock.elapsedRealtime();
        if (now - mLastJolt > GAP_MS) { mShakeAt = now; mSwings = 0; } // a pause starts a new shake
        mLastJolt = now;
        if (gs >= SWING_G) mSwings++;

        // For example, swings at 0, 150, 300 and 450 ms span only 450 ms, so the offer waits for a
        // fifth swing at or after 500 ms.
        if (mSwings >= SWINGS && now - mShakeAt >= MIN_MS && now - mOfferedAt >= COOLDOWN_MS) {
            mSwings = 0;
            mOfferedAt = now;
            offer();
        }
    }

    private void offer() {
        Activity activity = mResumed;
        // Checked again, because the activity may be closing, or the user may have turned shaking
        // off, since the listener was registered.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !isOn(activity)) return;

        View copy = LayoutInflater.from(activity).inflate(R.layout.mobile_shake_report, null);
        androidx.appcompat.app.AlertDialog dialog = com.valvitra.mobile.ui.common.Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setView(copy)
                .create());
        com.valvitra.mobile.ui.common.SheetGlass.alwaysGlass(dialog);
        copy.findViewById(R.id.mobile_shake_report_send).setOnClickListener(v -> {
            dialog.dismiss();
            // Passing the activity makes ReportForm show its dialog rather than share the log.
            ReportForm.show(activity);
        });
        dialog.show();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
