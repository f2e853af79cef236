/*
 * The app's Application: runs the app-wide start-up work once per process, before any screen,
 * as the phone app expects. Each step keeps its own state in its class (preferences, lifecycle
 * callbacks on this Application, statics); this class holds none.
 */
package com.valvitra.mobile;

import android.app.Application;

import com.valvitra.mobile.joytube.JoytubeForceUpdate;
import com.valvitra.mobile.joytube.JoytubeLanguage;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.FocusTimer;
import com.valvitra.mobile.ui.common.ShakeReport;

/**
 * Start-up of the phone app. The language default comes first, so everything after reads
 * resources in the chosen language.
 *
 * <p>Still to join as its class comes into the build: UsageStats.install, after FocusTimer and
 * before JoytubeForceUpdate; and first of all the watch screen as the screen of PlaybackView, so
 * opening a video starts it: ViewManager.instance(this).register(PlaybackView.class,
 * MobilePlaybackActivity.class, MobileBrowseActivity.class).
 */
public class MobileApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JoytubeLanguage.applyDefault(this);
        AppIcon.applyPending(this);
        AppShortcuts.publish(this);
        ShakeReport.install(this);
        BatterySaver.install(this);
        FocusTimer.install(this);
        JoytubeForceUpdate.install(this);
    }
}
