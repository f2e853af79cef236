/*
 * The quick-actions widget job: a placed widget shows the app mark over its glass and six buttons, and a tapped
 * button opens the app with that shortcut's target for the home screen.
 */
package com.valvitra.mobile.ui.common;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsWidgetTest {
    @Test
    public void placedWidgetOpensTheAppOnTheTappedShortcut() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(QuickActionsWidget.class, R.layout.widget_quick_actions);
        View widget = widgets.getViewFor(id);
        assertEquals(Math.round(WidgetGlass.DEFAULT * 255 / 100f),
                ((ImageView) widget.findViewById(R.id.widget_glass)).getImageAlpha(), 1);

        widget.findViewById(R.id.widget_subscriptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        AppShortcuts.fromIntent(opened);
        assertEquals(AppShortcuts.SUBSCRIPTIONS, AppShortcuts.take());
    }
}
