/*
 * Stores the user's loading-indicator choice in private shared preferences and resolves it to a
 * drawable and a theme overlay. Any unknown or unset id falls back to the neon ring with no
 * overlay. applyTo() also chains the accent, mode and font overlays, so one call themes a context
 * completely.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * The loading indicator chosen in settings: maps the saved id to its drawable and to the theme
 * overlay that applies it.
 */
public final class Loader {

    /**
     * Saved ids; they are persisted as strings, so changing a value orphans existing saved
     * choices.
     */
    public static final String NEON = "neon";
    public static final String FROSTED = "frosted";
    public static final String COOKIE = "cookie";
    public static final String FROSTED_COOKIE = "frosted_cookie";
    public static final String LIQUID_RING = "liquid_ring";
    public static final String GLASS_ORB = "glass_orb";
    public static final String MORPHING_BLOB = "morphing_blob";
    public static final String GLASS_ORBIT = "glass_orbit";

    /**
     * Preference file and key. They are read through the application context, so every caller
     * shares one store.
     */
    private static final String PREFS = "meetube_loader";
    private static final String KEY = "loader";

    private Loader() {
    }

    /**
     * Returns NEON when nothing has been saved.
     */
    public static String current(Context context) {
        return prefs(context).getString(KEY, NEON);
    }

    /**
     * apply() writes asynchronously, but a later current() in the same process already sees the
     * new value.
     */
    public static void set(Context context, String value) {
        prefs(context).edit().putString(KEY, value).apply();
    }

    public static int drawable(String id) {
        if (FROSTED.equals(id)) return R.drawable.avd_frosted_ring;
        if (COOKIE.equals(id)) return R.drawable.meetube_loader;
        if (FROSTED_COOKIE.equals(id)) return R.drawable.avd_frosted_cookie;
        if (LIQUID_RING.equals(id)) return R.drawable.avd_liquid_ring;
        if (GLASS_ORB.equals(id)) return R.drawable.avd_glass_orb;
        if (MORPHING_BLOB.equals(id)) return R.drawable.avd_morphing_blob;
        if (GLASS_ORBIT.equals(id)) return R.drawable.avd_glass_orbit;
        // NEON and any unrecognised id both end up here.
        return R.drawable.avd_neon_ring;
    }

    /** Applies the chosen loader's style overlay (none for the default) on top of the theme. */
    static void applyTo(Context context, Resources.Theme theme) {
        // Read fresh each time, so a context created after set() picks up the new loader.
        String id = current(context);
        int style = 0;
        if (FROSTED.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_Frosted;
        else if (COOKIE.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_Cookie;
        else if (FROSTED_COOKIE.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_FrostedCookie;
        else if (LIQUID_RING.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_LiquidRing;
        else if (GLASS_ORB.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_GlassOrb;
        else if (MORPHING_BLOB.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_MorphingBlob;
        else if (GLASS_ORBIT.equals(id)) style = R.style.ThemeOverlay_MeeTube_Loader_GlassOrbit;
        // The neon default has no overlay of its own. When one is applied it is forced, so it
        // overrides matching theme attributes.
        if (style != 0) {
            theme.applyStyle(style, true);
        }
        // Accent, YouTube mode and font overlays are applied from here, so every caller that
        // applies the loader gets them too.
        Accent.applyTo(context, theme);
        // Applied after the loader overlay, so on any shared attribute the accent, mode and font
        // overlays win.
        YouTubeMode.applyTo(context, theme);
        AppFont.applyTo(context, theme);
    }

    /**
     * Uses the application context so an Activity is never held by the returned preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
