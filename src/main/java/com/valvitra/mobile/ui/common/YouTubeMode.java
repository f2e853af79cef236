/*
 * Keeps an on/off flag in its own preferences file and applies a theme overlay while it is on. It
 * also offers helpers for a bottom bar drawn over the navigation bar. dockBar pads the bar by the
 * navigation inset and reports its height. Callers pass that height to padBottom or marginBottom
 * so other content stays clear of the bar.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.function.IntConsumer;

// Opt-in "YouTube Mode": a theme overlay plus helpers for docking a bottom bar.
public final class YouTubeMode {

    private static final String PREFS = "meetube_youtube_mode";

    private YouTubeMode() {}

    /**
     * Off unless setOn(true) has been stored.
     */
    public static boolean isOn(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false);
    }

    public static void setOn(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("on", on).apply();
    }

    static void applyTo(Context context, Resources.Theme theme) {
        // Overlays the YouTube Mode style on top of the given theme when the mode is on.
        if (isOn(context)) theme.applyStyle(R.style.ThemeOverlay_MeeTube_YouTubeMode, true);
    }

    // Dock a bottom bar above the navigation bar: add the system inset to its original bottom
    // padding, and report height changes to onHeight so the caller can lift views above the bar.
    public static void dockBar(View bar, IntConsumer onHeight) {
        // Captured once so every inset pass adds to the original padding instead of stacking on
        // earlier results.
        int padBottom = bar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    padBottom + nav.bottom);
            // Insets are returned unconsumed, so the views after this one still receive them.
            return insets;
        });
        if (onHeight != null) {
            bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                // Reports only real height changes, such as the bar growing when the inset padding
                // is added.
                if (b - t != ob - ot) onHeight.accept(b - t);
            });
        }
        // Requests a new inset pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(bar);
    }

    // Keep content clear of a docked bar: set the view's bottom padding.
    public static void padBottom(View view, int bottomPx) {
        if (view == null) return;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), bottomPx);
    }

    // Lift a view above a docked bar by setting its bottom margin.
    public static void marginBottom(View view, int bottomPx) {
        // Does nothing for views whose layout params carry no margins.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = bottomPx;
        view.requestLayout();
    }
}
