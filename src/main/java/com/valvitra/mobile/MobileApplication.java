/*
 * The app's Application: runs the app-wide start-up work once per process, before any screen,
 * as the phone app expects. Each step keeps its own state in its class (preferences, lifecycle
 * callbacks on this Application, statics); this class holds none.
 */
package com.valvitra.mobile;

import android.app.Application;

import com.valvitra.mobile.joytube.JoytubeLanguage;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.ShakeReport;

/**
 * Start-up of the phone app. The language default comes first, so everything after reads
 * resources in the chosen language.
 *
 * <p>Still to join as their classes come into the build, in this order: AppIcon.applyPending
 * (before AppShortcuts.publish; finishes an icon switch the process died before applying), then
 * after ShakeReport.install: BatterySaver.install, FocusTimer.install (GreetingOverlay reads its
 * timer, so it must run first), UsageStats.install and JoytubeForceUpdate.install.
 */
public class MobileApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JoytubeLanguage.applyDefault(this);
        AppShortcuts.publish(this);
        ShakeReport.install(this);
    }
}
