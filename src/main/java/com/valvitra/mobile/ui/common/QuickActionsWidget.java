/*
 * Fills the home-screen widget on each update with the app mark, the glass styling from
 * WidgetGlass, and six shortcut buttons. Each button opens the app through AppShortcuts with its
 * own action name. One RemoteViews is built and pushed to every widget id in a single
 * updateAppWidget call, so all placed copies look and act the same.
 */
package com.valvitra.mobile.ui.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Home-screen widget with quick shortcuts into the app.
 */
public class QuickActionsWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_actions);
        views.setImageViewResource(R.id.widget_logo, AppIcon.mark(context));
        WidgetGlass.apply(context, views);
        views.setOnClickPendingIntent(R.id.widget_search, AppShortcuts.open(context, "search"));
        views.setOnClickPendingIntent(R.id.widget_voice, AppShortcuts.open(context, "voice"));
        views.setOnClickPendingIntent(R.id.widget_home, AppShortcuts.open(context, "home"));
        views.setOnClickPendingIntent(R.id.widget_shorts, AppShortcuts.open(context, "shorts"));
        views.setOnClickPendingIntent(R.id.widget_subscriptions, AppShortcuts.open(context, "subscriptions"));
        views.setOnClickPendingIntent(R.id.widget_meetune, AppShortcuts.open(context, "meetune"));
        manager.updateAppWidget(widgetIds, views);
    }
}
