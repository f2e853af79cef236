/*
 * Keeps the app's accent choice as a cached index into the parallel color tables and layers it
 * onto a theme. index() lazily loads both the saved index and the saved custom color from shared
 * preferences, writing the custom color into the last slot of START and END, so every other method
 * calls it before reading the tables. set and setCustom update the cache and save the value;
 * applyTo reads the index and applies either a preset overlay or a generated style found by name.
 * The tables and the cached index are static and shared by every caller.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * App-wide accent, applied to the theme when it is installed so every widget picks it up. Preset
 * accents are layered on as a per-accent {@code ThemeOverlay}; the custom accent is matched to a
 * generated style looked up by name.
 *
 * <p>Also exposes the accent colors directly (an index into {@link #START}/{@link #END}) for views
 * that draw their own gradients.</p>
 */
public final class Accent {
    /** Start stop per preset; {@link #CUSTOM} instead gets its color set at runtime. */
    public static final int[] START = {0xFFFF453A, 0xFFFF2D87, 0xFFFF7A00, 0xFFFFC300,
        0xFF1FD67A, 0xFF0A84FF, 0xFF8E5CFF, 0xFFF2F2F7, 0x00000000};
    /** End stop per preset, same indexing. */
    public static final int[] END = {0xFFFF2791, 0xFFFF7AC6, 0xFFFFB340, 0xFFFFE066,
        0xFF7BF1A8, 0xFF40C8FF, 0xFFD17BFF, 0xFFC7D2FE, 0x00000000};
    /**
     * Label string resources per swatch, indexed the same way as START and END, custom slot
     * included.
     */
    public static final int[] NAMES = {R.string.mobile_accent_ember, R.string.mobile_accent_sakura,
        R.string.mobile_accent_sunset, R.string.mobile_accent_honey, R.string.mobile_accent_jade,
        R.string.mobile_accent_ocean, R.string.mobile_accent_amethyst, R.string.mobile_accent_pearl,
        R.string.mobile_accent_custom};
    /**
     * Indexed by preset. Slot 0 holds no overlay because applyTo skips index 0 and leaves the base
     * theme's accent. There is no entry for CUSTOM, so applyTo handles that index before ever
     * reaching this array.
     */
    private static final int[] OVERLAYS = {0, R.style.ThemeOverlay_MeeTube_Accent_Sakura,
        R.style.ThemeOverlay_MeeTube_Accent_Sunset, R.style.ThemeOverlay_MeeTube_Accent_Honey,
        R.style.ThemeOverlay_MeeTube_Accent_Jade, R.style.ThemeOverlay_MeeTube_Accent_Ocean,
        R.style.ThemeOverlay_MeeTube_Accent_Amethyst, R.style.ThemeOverlay_MeeTube_Accent_Pearl};
    /** The user-picked accent (last swatch). Defaults to a teal. */
    public static final int CUSTOM = START.length - 1;
    private static final String KEY = "accent_palette", CUSTOM_KEY = "accent_custom";
    /**
     * Cached palette index; -1 means not loaded yet, so the next index() call reads preferences.
     */
    private static int sIndex = -1;

    private Accent() {}

    public static int index(Context c) {
        if (sIndex < 0) {
            // The custom color is loaded before the index, so START[CUSTOM] is filled even while a
            // preset is selected and custom() can return it.
            fill(pref(c).getInt(CUSTOM_KEY, 0xFF00C2B8));
            int i = pref(c).getInt(KEY, 0);
            // An out-of-range stored value, e.g. 12 with nine swatches, falls back to index 0.
            sIndex = i >= 0 && i < START.length ? i : 0;
        }
        return sIndex;
    }
    public static void set(Context c, int index) { sIndex = index; pref(c).edit().putInt(KEY, index).apply(); }

    /** The saved palette index, or the custom color itself when the custom accent is selected. */
    public static int key(Context c) {
        int i = index(c);
        // For the custom slot the ARGB color itself is returned, so two different custom colors
        // give different keys even though both have index CUSTOM.
        return i == CUSTOM ? START[CUSTOM] : i;
    }

    /** The chosen custom color (start stop). */
    public static int custom(Context c) { index(c); return START[CUSTOM]; }

    /** Stores a custom accent (forced opaque) and activates it. */
    public static void setCustom(Context c, int color) {
        // Forces the lazy load to run first, so the saved values are read before this method
        // replaces them.
        index(c);
        // OR-ing in the alpha byte makes the color fully opaque, e.g. 0x0033AAFF becomes
        // 0xFF33AAFF.
        fill(0xFF000000 | color);
        pref(c).edit().putInt(CUSTOM_KEY, START[CUSTOM]).apply();
        set(c, CUSTOM);
    }

    /** Fills the custom slot: the picked color as start, the same color blended 35% towards white as end. */
    private static void fill(int c) { START[CUSTOM] = c; END[CUSTOM] = ColorUtils.blendARGB(c, 0xFFFFFFFF, 0.35f); }

    /** Layers the saved accent over the base theme. Presets apply a per-accent overlay; the custom
     *  accent applies the generated style matching its color, if one exists. */
    static void applyTo(Context c, Resources.Theme theme) {
        int i = index(c);
        if (i == CUSTOM) {
            // Each channel is snapped to 0..15 and written as one hex digit, e.g. red 200 gives
            // round(11.76) = 12, written as C.
            int s = START[CUSTOM];
            // Nearest generated depth (0x0..0xF per channel).
            String name = String.format("MeeTubeAccent.C%X%X%X", snap(Color.red(s)), snap(Color.green(s)),
                snap(Color.blue(s)));
            // When no style of that name exists, getIdentifier returns 0 and the theme is left
            // unchanged.
            int style = c.getResources().getIdentifier(name, "style", c.getPackageName());
            if (style != 0) theme.applyStyle(style, true);
        } else if (i > 0) {
            theme.applyStyle(OVERLAYS[i], true);
        }
    }

    /**
     * Dividing by 17 maps 0..255 onto 0..15 with both ends exact: 0 gives 0, 255 gives 15, 128
     * gives round(7.53) = 8.
     */
    private static int snap(int v) { return Math.round(v / 17f); }

    private static SharedPreferences pref(Context c) {
        // Going through the application context gives the same preferences file whichever Activity
        // or view context is passed in.
        return c.getApplicationContext().getSharedPreferences("meetube_app", Context.MODE_PRIVATE);
    }
}
