/*
 * Keeps a glass opacity percentage in the default shared preferences and turns it into the image
 * alpha of widget RemoteViews. setOpacity stores the value and then pushes fresh views to widgets
 * already on the home screen. Widget code calls apply or applyTo while it builds its views.
 */
package com.valvitra.mobile.ui.common;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.playback.NowPlayingWidget;

// Opacity of the home-screen widgets' glass pane, stored as a percentage that drives the alpha
// of every widget's glass image.
public final class WidgetGlass {

    private static final String PREF = "widget_glass_opacity";
    public static final int DEFAULT = 63;   // ≈ 160/255

    private WidgetGlass() {}

    public static int opacity(Context context) {
        return prefs(context).getInt(PREF, DEFAULT);
    }

    // Persisting also repaints the quick-actions and now-playing widgets, so the new opacity
    // shows right away.
    public static void setOpacity(Context context, int opacityPercent) {
        // The value isn't clamped here; applyTo scales 0..100 onto 0..255, so 63 becomes 161.
        prefs(context).edit().putInt(PREF, opacityPercent).apply();
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] quick = manager.getAppWidgetIds(new ComponentName(app, QuickActionsWidget.class));
        // Skipped when no quick-actions widget is placed; onUpdate is called directly on a new
        // instance, not through a broadcast.
        if (quick.length > 0) new QuickActionsWidget().onUpdate(app, manager, quick);
        NowPlayingWidget.refresh(app);
    }

    static void applyTo(RemoteViews views, int opacityPercent) {
        // RemoteViews calls setImageAlpha on the widget_glass view when the widget is rendered.
        views.setInt(R.id.widget_glass, "setImageAlpha", Math.round(opacityPercent * 2.55f));
    }

    public static void apply(Context context, RemoteViews views) {
        applyTo(views, opacity(context));
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
