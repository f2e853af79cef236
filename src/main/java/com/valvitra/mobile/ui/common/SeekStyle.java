/*
 * Reads and writes one boolean in the app's shared preferences that picks the pill or the band
 * style, with the pill as the default when nothing is stored.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;

/**
 * The stored style of the gradient drawn under the watch screen's seek-bar row: a pill, or the band
 * behind the controls.
 */
public final class SeekStyle {
    private static final String PREFS = "meetube_app";
    private static final String KEY_PILL = "seek_pill";

    private SeekStyle() {}

    /** Pill vs. behind-the-controls band. Defaults to the pill. */
    public static boolean isPill(Context context) {
        // Read fresh on every call with no cache, so a setPill is seen by the next read.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PILL, true);
    }

    public static void setPill(Context context, boolean pill) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PILL, pill).apply();
    }
}
