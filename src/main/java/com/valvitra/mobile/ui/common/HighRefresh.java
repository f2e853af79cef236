/*
 * Stores an on/off switch in private shared preferences and pushes a matching refresh-rate
 * preference onto an activity's window. apply reads the switch, asks topRate for the fastest rate
 * available without a resolution change, and writes it to the window attributes, or 0 when off. On
 * API 35 and later it also sets power-saving balancing and the decor view's requested frame rate.
 * Nothing re-runs apply by itself, so a window keeps its old setting after setEnabled until apply
 * is called again.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * The "force high refresh rate" switch.
 *
 * When enabled, the window asks for the highest refresh rate the display offers
 * at its current resolution. The preference defaults OFF.
 */
public final class HighRefresh {

    private static final String PREFS = "meetube_performance";
    private static final String KEY = "high_refresh";

    private HighRefresh() {}

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }

    /** The highest refresh rate supported at the current resolution, 60 when the display cannot be read. */
    public static int topRate(Context context) {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) return 60;
        Display.Mode current = display.getMode();
        // Starting from the current mode's rate means the result is never lower than what the
        // display runs now.
        float best = current.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            // Only modes at the current physical size count: with 60, 90 and 120 Hz at the current
            // size and 144 Hz at another, the result is 120.
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                best = Math.max(best, mode.getRefreshRate());
            }
        }
        // Rounding to int turns a rate such as 59.94 into 60.
        return Math.round(best);
    }

    /** Applies the preference to {@code activity}'s window. */
    public static void apply(Activity activity) {
        boolean on = isEnabled(activity);
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        float desired = on ? topRate(activity) : 0f;
        // 0 leaves the choice to the platform; only write the field when it changes.
        if (attributes.preferredRefreshRate != desired) {
            attributes.preferredRefreshRate = desired;
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= 35) {
            // With the switch OFF, power-saving balancing stays on and no frame rate is requested.
            window.setFrameRatePowerSavingsBalanced(!on);
            window.getDecorView().setRequestedFrameRate(on ? desired : Float.NaN);
        }
    }
}
