/*
 * Stores and reads the palette index for two progress bars, video and Shorts. Each index is cached
 * in a static field after its first read from shared preferences. The index is turned into a
 * two-color gradient taken from Accent's START and END arrays. Reads check the stored index
 * against the range, and the setters write both the cache and the preferences.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The watch-progress bar's own color palette, independent of the UI theme.
 *
 * <p>The video bar and the Shorts bar each have their own setting. {@link #DEFAULT} (-1) is no
 * palette at all, so the bar keeps its default look. Values are cached after the first read.
 */
public final class ProgressColor {
    /** No palette chosen: the bar keeps its default look. */
    public static final int DEFAULT = -1;

    private static Integer sVideo;
    private static Integer sShorts;

    private ProgressColor() {}

    /** The palette for the regular video progress bar. */
    public static int video(Context context) {
        if (sVideo == null) {
            // An index stored outside 0 up to Accent.CUSTOM (exclusive) reads back as DEFAULT.
            sVideo = valid(prefs(context).getInt("progress_palette_video", DEFAULT));
        }
        return sVideo;
    }

    public static void setVideo(Context context, int index) {
        // The cache is updated right away, so later reads see the new value without waiting for
        // the asynchronous apply.
        sVideo = index;
        prefs(context).edit().putInt("progress_palette_video", index).apply();
    }

    /** The palette for the Shorts progress bar. */
    public static int shorts(Context context) {
        if (sShorts == null) {
            sShorts = valid(prefs(context).getInt("progress_palette_shorts", DEFAULT));
        }
        return sShorts;
    }

    public static void setShorts(Context context, int index) {
        sShorts = index;
        prefs(context).edit().putInt("progress_palette_shorts", index).apply();
    }

    /**
     * The colors to build the video bar's gradient from: the chosen palette, or the theme accent
     * when none is chosen. Two stops, start then end.
     */
    public static int[] videoColors(Context context) {
        int palette = video(context);
        // With no palette chosen, the video bar follows the theme's current Accent index instead.
        int base = palette == DEFAULT ? Accent.index(context) : palette;
        return new int[] {Accent.START[base], Accent.END[base]};
    }

    /** The Shorts bar's gradient stops; white when no palette is chosen. */
    public static int[] shortsColors(Context context) {
        int palette = shorts(context);
        if (palette == DEFAULT) {
            return new int[] {0xFFFFFFFF, 0xFFFFFFFF};
        }
        return new int[] {Accent.START[palette], Accent.END[palette]};
    }

    /** A value that changes whenever the bar's appearance does, to key a cache on. */
    public static int videoKey(Context context) {
        // Combines the palette and Accent.key, so changing either one changes the key. With no
        // palette chosen this is -31 + Accent.key(context).
        return 31 * video(context) + Accent.key(context);
    }

    private static int valid(int index) {
        return index >= 0 && index < Accent.CUSTOM ? index : DEFAULT;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("meetube_app", Context.MODE_PRIVATE);
    }
}
