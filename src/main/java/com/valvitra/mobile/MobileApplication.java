/*
 * The app's Application: runs the app-wide start-up work once per process, before any screen,
 * as the phone app expects. Each step keeps its own state in its class (preferences, lifecycle
 * callbacks on this Application, statics); this class holds none.
 */
package com.valvitra.mobile;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

import com.valvitra.mobile.joytube.JoytubeForceUpdate;
import com.valvitra.mobile.joytube.JoytubeLanguage;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.FocusTimer;
import com.valvitra.mobile.ui.common.ShakeReport;
import com.valvitra.mobile.ui.common.UsageStats;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;

/**
 * Start-up of the phone app. The language default comes first, so everything after reads
 * resources in the chosen language. The watch screen is registered as the screen of PlaybackView
 * first of all, so opening a video starts it. WorkManager starts on its first use, with its
 * default configuration.
 */
public class MobileApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        ViewManager.instance(this).register(PlaybackView.class, MobilePlaybackActivity.class,
                MobileBrowseActivity.class);
        JoytubeLanguage.applyDefault(this);
        AppIcon.applyPending(this);
        AppShortcuts.publish(this);
        ShakeReport.install(this);
        BatterySaver.install(this);
        FocusTimer.install(this);
        UsageStats.install(this);
        JoytubeForceUpdate.install(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
