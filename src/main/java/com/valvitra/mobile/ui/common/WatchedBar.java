/*
 * Reads and writes one boolean preference that counts as shown until set. setShown uses apply(),
 * so the disk write is asynchronous, but later reads in the same process see the new value at
 * once.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;

// Toggle for the watched progress bar: the "watched_bar" boolean (default true) in the
// meetube_app prefs.
public final class WatchedBar {

    private static final String PREFS = "meetube_app";
    private static final String KEY_SHOWN = "watched_bar";

    private WatchedBar() {}

    public static boolean isShown(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHOWN, true);
    }

    public static void setShown(Context context, boolean shown) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, shown).apply();
    }
}
