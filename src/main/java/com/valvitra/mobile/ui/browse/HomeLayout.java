/*
 * Stores home-screen display preferences in one private SharedPreferences file: a rows toggle, a
 * shorts-shelf toggle, a global cards-or-list choice for video pages and optional per-page
 * overrides of that choice. Every method reads or writes the file directly through prefs, and
 * writes use apply, so the class holds no state of its own.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.content.SharedPreferences;

public final class HomeLayout {
    private static final String PREFS = "meetube_ui";
    private static final String KEY_ROWS = "home_rows";
    public static final String PAGE_HOME = "home";
    public static final String PAGE_SUBSCRIPTIONS = "subscriptions";
    public static final String PAGE_PLAYLISTS = "playlists";
    public static final String PAGE_CHANNELS = "channels";
    public static final String PAGE_LIBRARY = "library";
    public static final String PAGE_UP_NEXT = "up_next";
    public static final String PAGE_SEARCH = "search";

    /**
     * Values of a per-page layout; FOLLOW below means the page defers to the global setting.
     */
    public static final int CARDS = 0;
    public static final int LIST = 1;

    private HomeLayout() {
    }

    public static boolean isRows(Context context) {
        return prefs(context).getBoolean(KEY_ROWS, false);
    }

    public static void setRows(Context context, boolean rows) {
        prefs(context).edit().putBoolean(KEY_ROWS, rows).apply();
    }

    private static final String KEY_VIDEO_LIST = "video_list";

    /**
     * Returned by videoLayout when no override has been saved for a page.
     */
    public static final int FOLLOW = -1;

    private static final String KEY_SHORTS_SHELF = "home_shorts_shelf";

    public static boolean isShortsShelf(Context context) {
        // The shelf is on until turned off, while the rows and list toggles default to off.
        return prefs(context).getBoolean(KEY_SHORTS_SHELF, true);
    }

    public static void setShortsShelf(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SHORTS_SHELF, enabled).apply();
    }

    public static boolean isVideoList(Context context) {
        return prefs(context).getBoolean(KEY_VIDEO_LIST, false);
    }

    public static void setVideoList(Context context, boolean list) {
        prefs(context).edit().putBoolean(KEY_VIDEO_LIST, list).apply();
    }

    /**
     * Resolves a page's layout: FOLLOW falls back to isVideoList(context), LIST gives true, and
     * CARDS or any other number gives false.
     */
    public static boolean isVideoList(Context context, String pageId) {
        int layout = videoLayout(context, pageId);
        return layout == FOLLOW ? isVideoList(context) : layout == LIST;
    }

    public static int videoLayout(Context context, String pageId) {
        // Overrides are stored under the global key plus the page id, for example video_list_home
        // for PAGE_HOME, so each page keeps its own entry.
        return prefs(context).getInt(KEY_VIDEO_LIST + "_" + pageId, FOLLOW);
    }

    public static void setVideoLayout(Context context, String pageId, int layout) {
        prefs(context).edit().putInt(KEY_VIDEO_LIST + "_" + pageId, layout).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
