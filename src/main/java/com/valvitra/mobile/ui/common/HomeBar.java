/*
 * Keeps three independent show/hide flags for the Home top bar in one private preferences file,
 * with a getter and setter pair per flag.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;

/**
 * User choices for the Home top-bar buttons and chips; all are shown by default.
 */
public final class HomeBar {

    private static final String PREFS = "meetube_app";
    private static final String KEY_CAST = "home_cast_button";
    private static final String KEY_BELL = "home_bell_button";
    private static final String KEY_CHIPS = "home_chips";

    private HomeBar() {}

    public static boolean castShown(Context context) {
        // A key that was never written reads as true, so a fresh install shows every element.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CAST, true);
    }

    public static void setCastShown(Context context, boolean shown) {
        // apply() writes to disk asynchronously, but getters in this process see the new value at
        // once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CAST, shown).apply();
    }

    public static boolean bellShown(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BELL, true);
    }

    public static void setBellShown(Context context, boolean shown) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_BELL, shown).apply();
    }

    public static boolean chipsShown(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CHIPS, true);
    }

    public static void setChipsShown(Context context, boolean shown) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CHIPS, shown).apply();
    }
}
