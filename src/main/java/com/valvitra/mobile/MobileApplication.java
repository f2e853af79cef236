/*
 * The app's Application: runs the app-wide start-up work once per process, before any screen,
 * as the phone app expects. Each step keeps its own state in its class (preferences, lifecycle
 * callbacks on this Application, statics); this class holds none.
 */
package com.valvitra.mobile;

import android.app.Application;

import androidx.work.Configuration;

import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.dortevo.youtubeapi.web.WebSession;

import com.valvitra.mobile.joytube.JoytubeForceUpdate;
import com.valvitra.mobile.joytube.JoytubeLanguage;
import com.valvitra.mobile.notify.NewUploadsWorker;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.channel.MobileChannelActivity;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.FocusTimer;
import com.valvitra.mobile.ui.common.ShakeReport;
import com.valvitra.mobile.ui.common.UsageStats;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;
import com.valvitra.mobile.ui.signin.WebSignInState;

/**
 * Start-up of the phone app. The language default comes first, so everything after reads
 * resources in the chosen language. The watch screen is registered as the screen of PlaybackView
 * and the channel page as that of ChannelView first of all, so opening a video or a channel starts
 * them. The web session signs with the WebView's cookies as the stored account, and a session
 * YouTube rejects signs the app out. WorkManager starts on its first use with the default
 * configuration.
 */
public class MobileApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        ViewManager.instance(this).register(PlaybackView.class, MobilePlaybackActivity.class,
                MobileBrowseActivity.class);
        ViewManager.instance(this).register(ChannelView.class, MobileChannelActivity.class,
                MobileBrowseActivity.class);
        // Made now, the service manager hands the web session the WebView's cookie store.
        YouTubeServiceManager.instance();
        WebSignInState.restore(this);
        WebSession.setOnRejected(() -> WebSignInState.clear(this));
        JoytubeLanguage.applyDefault(this);
        AppIcon.applyPending(this);
        AppShortcuts.publish(this);
        ShakeReport.install(this);
        BatterySaver.install(this);
        FocusTimer.install(this);
        UsageStats.install(this);
        JoytubeForceUpdate.install(this);
        // The new-upload check is on by default, so it is queued from the first start, not only from settings.
        NewUploadsWorker.schedule(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
