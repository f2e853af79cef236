/*
 * Keeps one app-wide session end time in shared preferences and raises a dialog when it is
 * reached. install must run first, because prefs() needs the stored application context. install
 * also tracks the resumed activity. start and snooze write an end time through run, and schedule
 * posts sFire on the main thread for the remaining delay. fireIfDue runs both from that post and
 * on every resume. It acts only when the time has run out and an activity is showing, clearing the
 * timer before it shows the dialog. frosted builds the dialog's blurred glass look and is public
 * for other dialogs.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * App-wide session timer. When time is up the user gets a frosted dialog with a snooze
 * option. The timer is a wall-clock end time persisted in SharedPreferences, so it survives
 * process death; the dialog fires from the Handler when a resumed activity exists, and on
 * the next resume at the latest.
 */
public final class FocusTimer {
    /**
     * nextMinutes cycles through these preset lengths.
     */
    private static final int[] MINUTES = {15, 25, 45, 60};
    private static final int SNOOZE_MIN = 5;
    /**
     * This preferences file is also read and written by Glass.
     */
    private static final String PREFS = "meetube_app";
    private static final String KEY_END = "focus_end";
    private static final String KEY_MINUTES = "focus_minutes";
    private static final String KEY_SNOOZES = "focus_snoozes";

    /**
     * Holds the foreground activity, which is cleared on pause only when it is the same instance.
     * A late pause from the previous activity therefore cannot wipe out the one just resumed.
     */
    private static Activity sResumed;
    private static Context sApp;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending post.
     */
    private static final Runnable sFire = FocusTimer::fireIfDue;

    private FocusTimer() {}

    public static void install(Application app) {
        sApp = app;
        // Re-arms a timer that survived process death. If its end has already passed, the post has
        // zero delay.
        schedule();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Checking on resume covers a handler post that fired while no activity was showing.
            public void onActivityResumed(Activity a) { sResumed = a; fireIfDue(); }
            public void onActivityPaused(Activity a) { if (sResumed == a) sResumed = null; }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    public static int minutes() { return prefs().getInt(KEY_MINUTES, 25); }

    /** Steps to the next preset length; values outside the presets (and the last one) wrap to the first. */
    public static void nextMinutes() {
        int current = minutes();
        int next = MINUTES[0];
        // The loop stops before the last index, so 60 never matches and the result stays 15. For
        // example, 25 gives 45, 60 gives 15, and a custom 30 also gives 15.
        for (int i = 0; i < MINUTES.length - 1; i++) {
            if (MINUTES[i] == current) next = MINUTES[i + 1];
        }
        prefs().edit().putInt(KEY_MINUTES, next).apply();
    }

    /** Sets the timer length in minutes, clamped to 1..600. */
    public static void setMinutes(int min) {
        // For example, 0 becomes 1 and 900 becomes 600.
        prefs().edit().putInt(KEY_MINUTES, Math.max(1, Math.min(600, min))).apply();
    }

    /** -1 when no timer is running, else the remaining milliseconds. */
    public static long remainingMs() {
        long end = prefs().getLong(KEY_END, 0L);
        // A stored 0 means stopped. A passed end time gives 0 rather than a negative value, so 0
        // means the timer is due.
        return end == 0 ? -1 : Math.max(0, end - System.currentTimeMillis());
    }

    public static void start() {
        // A fresh session resets the snooze count so the dialog reports the full session length.
        prefs().edit().putInt(KEY_SNOOZES, 0).apply();
        run(minutes());
    }

    public static void stop() {
        prefs().edit().putLong(KEY_END, 0L).apply();
        sHandler.removeCallbacks(sFire);
    }

    private static void run(int min) {
        // The long literal keeps the multiplication in long. 25 minutes adds 1,500,000 ms.
        prefs().edit().putLong(KEY_END, System.currentTimeMillis() + min * 60_000L).apply();
        schedule();
    }

    private static void schedule() {
        // Removing the pending post first leaves at most one sFire queued.
        sHandler.removeCallbacks(sFire);
        long ms = remainingMs();
        if (ms >= 0) sHandler.postDelayed(sFire, ms);
    }

    private static void fireIfDue() {
        Activity activity = sResumed;
        // When no activity is available the method returns, leaving the end time in place so the
        // next resume tries again.
        if (remainingMs() != 0 || activity == null || activity.isFinishing()) return;
        // The end is cleared before the dialog so a later resume or post cannot show it a second
        // time.
        stop();
        int snoozeCount = prefs().getInt(KEY_SNOOZES, 0);
        // The dialog names the session length on the first expiry and 5 minutes after any snooze.
        int justNow = snoozeCount > 0 ? SNOOZE_MIN : minutes();
        frosted(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.mobile_focus_title)
                .setMessage(activity.getResources().getQuantityString(
                        R.plurals.mobile_focus_message, justNow, justNow))
                .setPositiveButton(R.string.mobile_focus_win, (d, w) -> MobileSnackbar.show(
                        activity, R.string.mobile_focus_won))
                .setNegativeButton(R.string.mobile_focus_snooze, (d, w) -> {
                    // snoozeCount was captured when the dialog was built, so each snooze raises
                    // the stored count by one.
                    prefs().edit().putInt(KEY_SNOOZES, snoozeCount + 1).apply();
                    run(SNOOZE_MIN);
                    MobileSnackbar.show(activity, snoozeCount > 0
                            ? R.string.mobile_focus_snoozed_again
                            : R.string.mobile_focus_snoozed);
                })).show();
    }

    /**
     * A frosted dialog: rounded glass window + blur-behind when the platform allows.
     * Blur stays off in battery-saver.
     */
    public static AlertDialog frosted(MaterialAlertDialogBuilder builder) {
        Context context = builder.getContext();
        // Blur needs API 31, battery saver not in lite mode, and cross-window blur enabled
        // system-wide. The short-circuit only calls isCrossWindowBlurEnabled, an API 31 method, on
        // API 31 and above.
        boolean blurBehind = Build.VERSION.SDK_INT >= 31 && !BatterySaver.lite()
                && context.getSystemService(WindowManager.class).isCrossWindowBlurEnabled();
        float density = context.getResources().getDisplayMetrics().density;
        if (blurBehind) {
            // Tinted glass background: 28 dp corners and a hairline stroke.
            GradientDrawable glass = new GradientDrawable();
            glass.setCornerRadius(28 * density);
            glass.setColor(ContextCompat.getColor(context, R.color.meetube_dialog_glass_tint));
            // The hairline is at least 1 px, so density 0.75 still gives 1 px and density 2.75
            // gives 3 px.
            glass.setStroke(Math.max(1, Math.round(density)),
                    ContextCompat.getColor(context, R.color.meetube_frost_tint));
            // Without blur, the builder keeps its theme background.
            builder.setBackground(glass);
        }
        AlertDialog dialog = builder.create();
        if (blurBehind && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            // The blur radius is in pixels, so 24 dp at density 3 is 72 px.
            dialog.getWindow().getAttributes().setBlurBehindRadius(Math.round(24 * density));
            boolean dark = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // Dim more in night mode.
            dialog.getWindow().setDimAmount(dark ? 0.4f : 0.2f);
        }
        return dialog;
    }

    private static SharedPreferences prefs() {
        // Depends on sApp, which install sets.
        return sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
