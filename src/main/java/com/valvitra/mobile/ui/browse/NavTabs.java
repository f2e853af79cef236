/*
 * Reads and writes the bottom nav's layout preferences, all in one shared-preferences file reached
 * through the application context. Two slots around search each hold a section id, and set keeps
 * them distinct. The Library entries have an order that is always normalized to hold each known
 * entry exactly once, plus a visibility switch for each entry. The other getters return stored
 * booleans with fixed defaults, some overridden by device state such as orientation, YouTube mode
 * or a low-end device.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.BrandLabel;
import com.valvitra.mobile.ui.common.NavLens;
import com.valvitra.mobile.ui.common.YouTubeMode;

/**
 * Which sections the bottom nav shows, and related nav preferences.
 */
public final class NavTabs {
    private NavTabs() {}

    /** An empty slot. */
    public static final int NONE = -1;
    /** The two slot indices. */
    public static final int FIRST = 0;
    public static final int SECOND = 1;

    /** The sections a slot may hold. */
    public static final int[] CHOICES = {15, 4, 200, 3, 14};

    private static final String PREFS = "meetube_nav_tabs";
    private static final String KEY_HOME = "home";
    private static final String KEY_LABELS = "labels";
    private static final String KEY_BRAND_NAME = "brand_name";
    private static final String KEY_SEARCH_ON_TOP = "search_on_top";
    private static final String KEY_SEARCH_FAB_LEFT = "search_fab_left";
    private static final String KEY_TOP_BAR_PINNED = "top_bar_pinned";
    private static final String KEY_SHORTS_NAV = "shorts_nav";
    private static final String KEY_SEARCH_POSITION = "search_position";

    /**
     * The slot index selects the key: FIRST is stored under the before key, SECOND under the after
     * key.
     */
    private static final String[] KEYS = {"before_search", "after_search"};

    private static final String KEY_LIBRARY_ORDER = "library_order";

    /**
     * Default picks, indexed by slot like KEYS.
     */
    private static final int[] DEFAULTS = {15, 200};

    public static int get(Context context, int slot) {
        // The slot must be 0 or 1; any other index throws from the array access.
        return prefs(context).getInt(KEYS[slot], DEFAULTS[slot]);
    }

    /**
     * Stores the section for a slot. If the other slot already holds it, the two swap,
     * so the slots stay distinct.
     *
     * <p>{@link #NONE} is stored as given and never swapped.
     */
    public static void set(Context context, int slot, int id) {
        // Because the slots are 0 and 1, this yields the other one.
        int other = 1 - slot;
        SharedPreferences.Editor edit = prefs(context).edit()
                .putInt(KEYS[slot], id);
        // Both reads happen before apply, so they still see the stored values. Example: with slots
        // 15 and 200, set(FIRST, 200) stores 200 in the first slot and 15 in the second.
        if (id != NONE && get(context, other) == id) {
            // The other slot takes this slot's previous section.
            edit.putInt(KEYS[other], get(context, slot));
        }
        edit.apply();
    }

    /** Every Library entry in default order; entries missing from a saved order are
     *  appended in this order. */
    private static final java.util.List<String> DEFAULT_LIBRARY_ORDER = java.util.Arrays.asList(
            String.valueOf(4),
            String.valueOf(200),
            "WL",
            "LL",
            String.valueOf(8),
            String.valueOf(20),
            String.valueOf(21),
            String.valueOf(16),
            String.valueOf(22)
    );

    public static java.util.List<String> libraryOrder(Context context) {
        // With nothing saved, no token matches a known entry, so the result is the full default
        // order.
        String raw = prefs(context).getString(KEY_LIBRARY_ORDER, "");
        java.util.List<String> order = new java.util.ArrayList<>(
                java.util.Arrays.asList(raw.split(",")));
        return normalizeLibraryOrder(order);
    }

    public static void setLibraryOrder(Context context, java.util.List<String> order) {
        // The order is normalized before saving, so the stored list never holds unknown or
        // repeated entries.
        prefs(context).edit().putString(KEY_LIBRARY_ORDER, android.text.TextUtils.join(",", normalizeLibraryOrder(order))).apply();
    }

    /**
     * Keeps known entries in their given order, drops unknowns and repeats, then appends any
     * missing ones. For example, [200, X, 200, WL] becomes 200, WL, 4, LL, 8, 20, 21, 16, 22.
     */
    private static java.util.List<String> normalizeLibraryOrder(java.util.List<String> order) {
        java.util.List<String> fixed = new java.util.ArrayList<>();
        for (String section : order) {
            if (DEFAULT_LIBRARY_ORDER.contains(section) && !fixed.contains(section)) {
                fixed.add(section);
            }
        }
        for (String section : DEFAULT_LIBRARY_ORDER) {
            if (!fixed.contains(section)) fixed.add(section);
        }
        return fixed;
    }

    // Each Library entry has its own visibility switch, on by default.
    public static boolean showLibraryPlaylist(Context context, String ref) {
        // The key joins a fixed prefix with the ref, so each entry stores its own boolean.
        return prefs(context).getBoolean("you_" + ref, true);
    }

    public static void setShowLibraryPlaylist(Context context, String ref, boolean show) {
        prefs(context).edit().putBoolean("you_" + ref, show).apply();
    }

    /** Whether the Home tab is shown. */
    public static boolean showHome(Context context) {
        return prefs(context).getBoolean(KEY_HOME, true);
    }

    public static void setShowHome(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_HOME, show).apply();
    }

    /**
     * The section the app opens on.
     *
     * @return 0 while Home is shown, else the first slot pick that is set and is not
     *         Search, else {@link #NONE}.
     */
    public static int landingSectionId(Context context) {
        // Example: with Home hidden, slots 15 and 4 give 4, while slots 15 and NONE give NONE.
        if (showHome(context)) return 0;
        for (int slot : new int[]{FIRST, SECOND}) {
            int id = get(context, slot);
            if (id != NONE && id != 15) return id;
        }
        return NONE;
    }

    /** Whether each nav item is captioned. */
    public static boolean showLabels(Context context) {
        // No captions in landscape, whatever the setting holds.
        if (context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE) return false;
        return prefs(context).getBoolean(KEY_LABELS, true);
    }

    public static void setShowLabels(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_LABELS, show).apply();
    }

    /** Whether the logo is captioned with the brand name. */
    public static boolean showBrandName(Context context) {
        return prefs(context).getBoolean(KEY_BRAND_NAME, true);
    }

    public static void setShowBrandName(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_BRAND_NAME, show).apply();
    }

    /** The logo's caption: the saved label, or the app name, as chosen by
     *  {@link BrandLabel#or}. */
    public static String brandLabel(Context context) {
        return BrandLabel.or(prefs(context).getString("brand_label", null),
                context.getString(R.string.app_name));
    }

    public static void setBrandLabel(Context context, String label) {
        prefs(context).edit().putString("brand_label", label).apply();
    }

    /**
     * Whether search sits in the top bar.
     *
     * <p>{@code false} by default; always {@code true} in YouTube mode.
     */
    public static boolean searchOnTop(Context context) {
        // The stored value is left alone, so leaving YouTube mode restores the user's choice.
        return YouTubeMode.isOn(context)
                || prefs(context).getBoolean(KEY_SEARCH_ON_TOP, false);
    }

    /** Whether the search FAB sits at the start rather than the end. */
    public static boolean searchFabLeft(Context context) {
        return prefs(context).getBoolean(KEY_SEARCH_FAB_LEFT, false);
    }

    public static void setSearchFabLeft(Context context, boolean left) {
        prefs(context).edit().putBoolean(KEY_SEARCH_FAB_LEFT, left).apply();
    }

    /** Whether the top bar stays pinned. Off by default. */
    public static boolean topBarAlwaysShown(Context context) {
        return prefs(context).getBoolean(KEY_TOP_BAR_PINNED, false);
    }

    public static void setTopBarAlwaysShown(Context context, boolean pinned) {
        prefs(context).edit().putBoolean(KEY_TOP_BAR_PINNED, pinned).apply();
    }

    /**
     * Whether Shorts is shown as a nav tab.
     *
     * <p>Until the user chooses, it is off on low-end devices and on elsewhere.
     */
    public static boolean shortsNav(Context context) {
        android.content.SharedPreferences p = prefs(context);
        // contains tells a saved false apart from no choice; the default applies only to the
        // latter.
        if (p.contains(KEY_SHORTS_NAV)) return p.getBoolean(KEY_SHORTS_NAV, true);
        // The low-end check runs on every call until a choice is saved.
        return !NavLens.lowEnd(context);
    }

    public static void setShortsNav(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHORTS_NAV, show).apply();
    }

    /** Where the search button sits among the section icons. */
    public static int searchPosition(Context context) {
        // Defaults to 1 and is returned as stored, without a range check.
        return prefs(context).getInt(KEY_SEARCH_POSITION, 1);
    }

    /**
     * Writes both slot picks, the search position and search-on-top in one edit.
     */
    public static void setLayout(Context context, int before, int after, int position, boolean top) {
        // Writes the slots as given, without the swap that set applies, and commits all four
        // values together.
        prefs(context).edit()
                .putInt(KEYS[0], before)
                .putInt(KEYS[1], after)
                .putInt(KEY_SEARCH_POSITION, position)
                .putBoolean(KEY_SEARCH_ON_TOP, top)
                .apply();
    }

    /** Returns the label and search-FAB-side choices to their defaults. */
    public static void resetNavLook(Context context) {
        // Removing the keys, rather than writing values, lets showLabels and searchFabLeft fall
        // back to their built-in defaults.
        prefs(context).edit()
                .remove(KEY_LABELS)
                .remove(KEY_SEARCH_FAB_LEFT)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller reaches the same file, whatever
        // context it holds.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
