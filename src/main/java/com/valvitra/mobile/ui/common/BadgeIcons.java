/*
 * Persists one boolean in the meetune_app preferences file, which BatterySaver also writes its
 * keys into.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;

// The icon badge toggle; shown by default when nothing is stored.
public final class BadgeIcons {

    private static final String PREFS = "meetube_app";
    private static final String KEY_SHOWN = "badge_icons";

    private BadgeIcons() {
    }

    public static boolean isShown(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOWN, true);
    }

    public static void setShown(Context context, boolean shown) {
        // apply() writes in the background, but isShown sees the new value at once from the
        // in-memory copy.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SHOWN, shown).apply();
    }
}
