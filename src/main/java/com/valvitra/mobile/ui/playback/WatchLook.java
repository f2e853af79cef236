/*
 * Stores the watch screen's per-button hidden flags, the watch and shorts button orders, and a
 * classic-layout flag in one private SharedPreferences file. order merges a saved comma-joined id
 * list with a defaults array: it drops unknown and repeated ids, appends missing ones, and removes
 * ask ids when the resource flag is off. setOrder writes lists back in the same joined form.
 * arrangeWatchButtons uses watchOrder and isShown to reorder the live row's direct children, set
 * their visibility and reapply the row's start margins.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Preferences for the watch screen's buttons (order and visibility) and the order of the shorts
 * player's buttons.
 */
public final class WatchLook {
    private static final String PREFS = "meetube_ui";
    /** Whether the classic watch layout is used. */
    private static final String KEY_CLASSIC = "watch_classic";

    // Prefix for the per-button hidden flags.
    private static final String KEY_HIDDEN = "player_button_hidden_";

    // Comma-separated view id names, in the saved order.
    public static final String KEY_ORDER = "watch_button_order";
    /**
     * Keys for the shorts orders, read and written through order and setOrder together with
     * SHORTS_SIDE and SHORTS_TOP.
     */
    public static final String KEY_SHORTS_SIDE = "shorts_side_order";
    public static final String KEY_SHORTS_TOP = "shorts_top_order";

    /**
     * Each array is both the default order and the set of ids order accepts; the names are
     * resolved as view ids in arrangeWatchButtons.
     */
    public static final String[] WATCH_BUTTONS = {"mobile_watch_like", "mobile_watch_save",
            "mobile_watch_share", "mobile_watch_ask", "mobile_watch_music", "mobile_watch_download"};
    public static final String[] SHORTS_SIDE = {"mobile_shorts_like", "mobile_shorts_dislike",
            "mobile_shorts_comments", "mobile_shorts_share", "mobile_shorts_save", "mobile_shorts_more"};
    public static final String[] SHORTS_TOP = {"mobile_shorts_download", "mobile_shorts_mute", "mobile_shorts_search"};

    private WatchLook() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isClassic(Context context) {
        return prefs(context).getBoolean(KEY_CLASSIC, false);
    }

    public static void setClassic(Context context, boolean classic) {
        prefs(context).edit().putBoolean(KEY_CLASSIC, classic).apply();
    }

    public static boolean isShown(Context context, String idOrFeature) {
        // Ask buttons are never shown when the feature is off in this build.
        if (idOrFeature.endsWith("_ask") && !askEnabled(context)) {
            return false;
        }
        // A missing key means not hidden, so every button shows until setShown stores false for
        // it.
        return !prefs(context).getBoolean(KEY_HIDDEN + idOrFeature, false);
    }

    /** Whether the ask buttons are enabled by the build's resources. */
    public static boolean askEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.joytube_ask);
    }

    public static void setShown(Context context, String idOrFeature, boolean shown) {
        // The value is stored inverted under the hidden key, matching the negation in isShown.
        prefs(context).edit().putBoolean(KEY_HIDDEN + idOrFeature, !shown).apply();
    }

    public static List<String> watchOrder(Context context) {
        return order(context, KEY_ORDER, WATCH_BUTTONS);
    }

    public static void setWatchOrder(Context context, List<String> ids) {
        setOrder(context, KEY_ORDER, ids);
    }

    public static List<String> order(Context context, String key, String[] defaults) {
        List<String> known = new ArrayList<>();
        List<String> allowed = Arrays.asList(defaults);
        String saved = prefs(context).getString(key, "");
        // An empty saved value splits into a single empty string, which is not allowed, so the
        // defaults come back unchanged; for example "mobile_watch_share,bogus,mobile_watch_share"
        // yields share followed by like, save, ask, music and download.
        for (String id : saved.split(",")) {
            // Keep saved ids that are known, each once.
            if (allowed.contains(id) && !known.contains(id)) {
                known.add(id);
            }
        }
        // A button missing from the saved order is appended.
        for (String id : defaults) {
            if (!known.contains(id)) {
                known.add(id);
            }
        }
        if (!askEnabled(context)) {
            // Only the returned list loses ask ids; the saved value is untouched, and the defaults
            // loop brings them back at the end once ask is enabled.
            known.removeIf(id -> id.endsWith("_ask"));
        }
        return known;
    }

    public static void setOrder(Context context, String key, List<String> ids) {
        prefs(context).edit().putString(key, TextUtils.join(",", ids)).apply();
    }

    /**
     * Reorders the watch buttons' row in the saved order, hides the switched-off ones, and gives
     * the first child the row's first margin and every other child the second one.
     */
    static void arrangeWatchButtons(Activity activity) {
        // The save button anchors the row; without it, or when its parent is not a ViewGroup, the
        // layout is left as it is.
        View first = activity.findViewById(R.id.mobile_watch_save);
        if (first == null || !(first.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup row = (ViewGroup) first.getParent();
        List<View> buttons = new ArrayList<>();
        for (String id : watchOrder(activity)) {
            int child = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            View found = activity.findViewById(child);
            // Climb to what sits directly in the row rather than naming the layout around each one.
            while (found != null && found.getParent() != row) {
                // Reaching the root without meeting the row yields null, so views outside the row
                // are skipped.
                found = found.getParent() instanceof View ? (View) found.getParent() : null;
            }
            // Two ids that climb to the same wrapper add it only once.
            if (found != null && !buttons.contains(found)) {
                buttons.add(found);
                if (!isShown(activity, id)) {
                    found.setVisibility(View.GONE);
                } else if (!"mobile_watch_music".equals(id) && !"mobile_watch_download".equals(id)) {
                    // Music and download keep the visibility they were given elsewhere.
                    found.setVisibility(View.VISIBLE);
                }
            }
        }
        // With fewer than two found buttons the visibility changes stay, but the row keeps its
        // order and margins.
        if (buttons.size() < 2) {
            return;
        }
        // Margins measured before reordering: the first child's and the one every later child takes.
        int outer = margin(row.getChildAt(0));
        int inner = margin(row.getChildAt(1));
        // Each listed button is moved to the end in turn, so they finish in saved order after any
        // children that are not listed.
        for (View button : buttons) {
            row.removeView(button);
            row.addView(button);
        }
        // For example, with outer 16 and inner 8 the new first child gets 16 and every later
        // child, unlisted ones included, gets 8.
        for (int i = 0; i < row.getChildCount(); i++) {
            View slot = row.getChildAt(i);
            if (slot.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) slot.getLayoutParams()).setMarginStart(i == 0 ? outer : inner);
            }
        }
    }

    private static int margin(View view) {
        // A view without margin params counts as zero.
        return view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).getMarginStart() : 0;
    }
}
