/*
 * Reads and writes visual-style preferences: the liquid-glass switch, player button style, bubble
 * backdrops per surface and per button, and chip style. Getters apply defaults, battery-saver
 * overrides and old-value mapping at read time and never rewrite stored data. A bubble lookup
 * falls back from the per-button key to the surface default, and that default falls back to
 * whether Minimal was picked. barTint and blur are small helpers for the glass surfaces.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/** Liquid Glass switch — default on, always off in battery-saver — plus the player-button
 *  and chip style preferences. */
public final class Glass {
    private static final String PREFS = "meetube_app";
    private static final String KEY_LIQUID = "liquid_glass";

    // Player transport buttons carry either bubbles or frost. Minimal was collapsed into
    // bubbles; its old stored value still maps there so existing installs keep one style.
    public static final int BUTTONS_SEE_THROUGH = 0; // bubbles
    public static final int BUTTONS_FROSTED = 1;     // frost
    /**
     * Older installs can still hold this value under player_buttons.
     */
    private static final int OLD_MINIMAL = 2;

    // Chip group styles.
    public static final int CHIPS_PILLS = 0;
    public static final int CHIPS_SEGMENT = 1;

    private Glass() {}

    public static boolean isLiquid(Context context) {
        // Battery saver overrides only the result. The stored choice is untouched and returns once
        // saver lite mode ends.
        return !BatterySaver.lite()
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_LIQUID, true);
    }

    public static void setLiquid(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_LIQUID, on).apply();
    }

    public static int playerButtons(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Migrate the old boolean, and map the retired Minimal pick onto bubbles.
        int mode = prefs.getInt("player_buttons",
                prefs.getBoolean("player_frost", false) ? BUTTONS_FROSTED : BUTTONS_SEE_THROUGH);
        if (mode == OLD_MINIMAL) return BUTTONS_SEE_THROUGH;
        // Under battery saver, frost reads as bubbles while the stored value stays frosted.
        return mode == BUTTONS_FROSTED && BatterySaver.lite() ? BUTTONS_SEE_THROUGH : mode;
    }

    public static void setPlayerButtons(Context context, int mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("player_buttons", mode).apply();
    }

    /**
     * Bubble backdrop toggle for Shorts. When never set, bubbles are on unless the retired
     * Minimal mode was picked.
     */
    public static boolean shortsBubbles(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("shorts_bubbles", !wasMinimal(context));
    }

    /** Bubble backdrop toggle for the regular player; same default as Shorts. */
    public static boolean playerBubbles(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("player_bubbles", !wasMinimal(context));
    }

    // The retired Minimal mode had no backdrop — carry that over as the bubbles-off default.
    private static boolean wasMinimal(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("player_buttons", -1) == OLD_MINIMAL;
    }

    /** Per-button override; falls back to the surface default. Unlock shares the lock button's setting. */
    public static boolean buttonBubble(Context context, String tag) {
        // Remapping the tag makes both lock states read and write one key.
        if ("mobile_player_unlock".equals(tag)) tag = "mobile_player_lock";
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("bubble_" + tag, tag.startsWith("mobile_shorts_")
                        ? shortsBubbles(context) : playerBubbles(context));
    }

    public static void setButtonBubble(Context context, String tag, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("bubble_" + tag, on).apply();
    }

    /** Mode switch: sets the default AND clears per-button overrides for that surface. */
    public static void setAllBubbles(Context context, boolean shorts, boolean on) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit()
                .putBoolean(shorts ? "shorts_bubbles" : "player_bubbles", on);
        String prefix = shorts ? "bubble_mobile_shorts_" : "bubble_mobile_player_";
        // The keys come from a getAll snapshot. Removals and the new default are committed
        // together in one apply. The prefixes match keys that setButtonBubble writes for tags
        // starting with "mobile_shorts_" or "mobile_player_".
        for (String k : prefs.getAll().keySet())
            if (k.startsWith(prefix)) e.remove(k);
        e.apply();
    }

    public static void setShortsBubbles(Context context, boolean on) {
        // Unlike setAllBubbles, this changes only the default and leaves per-button overrides in
        // place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("shorts_bubbles", on).apply();
    }

    /** One global chip style; defaults to segmented. */
    public static int chipStyle(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("chip_style", CHIPS_SEGMENT);
    }

    public static void setChipStyle(Context context, int style) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt("chip_style", style).apply();
    }

    public static boolean isPlayerFrost(Context context) {
        return playerButtons(context) == BUTTONS_FROSTED;
    }

    /** The background color at 70 % opacity. */
    public static int barTint(Context context) {
        // Keeps the RGB and replaces the alpha with 0xB3, which is 179/255 or about 70 %. For
        // example, 0xFF121212 becomes 0xB3121212.
        return (ContextCompat.getColor(context, R.color.mobile_color_background) & 0xFFFFFF)
                | 0xB3000000;
    }

    public static void blur(View target, View source) {
        // Nothing happens unless target is a GlassView and source is a GlassSource.
        if (target instanceof GlassView && source instanceof GlassSource)
            ((GlassView) target).setSource((GlassSource) source);
    }
}
