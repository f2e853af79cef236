/*
 * Checks whether the app is exempt from battery optimization and, at most once as recorded in its
 * preferences, sends the user to a system screen to grant that exemption. askOnce checks the
 * sPlayed flag, the current exemption state and a saved "asked" flag, records the ask, then calls
 * request. request tries the per-package exemption dialog first and falls back to the general
 * optimization list.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Background / screen-off playback: keep playback from being Doze-killed. */
public final class BackgroundPlay {
    private static final String PREFS = "meetube_background";
    private static final String KEY_ASKED = "battery_asked";

    /** Set once playback has started; gate for the one-time ask. */
    static volatile boolean sPlayed = false;

    private BackgroundPlay() {}

    /** True if the app is already exempt from battery optimization (Doze). */
    public static boolean isExempt(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as exempt, so askOnce never prompts in that case.
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Launch the system's direct exemption request; falls back to the
     *  battery optimization list screen. */
    public static void request(Activity activity) {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(i);
        } catch (RuntimeException e) {
            // ActivityNotFoundException is a RuntimeException, so a device without the direct
            // dialog ends up here and gets the general list instead.
            try {
                activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException ignored) {
                // no settings activity available — nothing to do
            }
        }
    }

    /**
     * Once, after playback has started: if not already exempt, ask.
     */
    public static void askOnce(Activity activity) {
        // Either early return leaves the saved flag untouched, so these cases do not use up the
        // one-time ask.
        if (!sPlayed || isExempt(activity)) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ASKED, false)) return;
        // The flag is saved before launching, so the prompt is not retried even if both intents
        // fail; apply() writes it asynchronously.
        prefs.edit().putBoolean(KEY_ASKED, true).apply();
        request(activity);
    }
}
