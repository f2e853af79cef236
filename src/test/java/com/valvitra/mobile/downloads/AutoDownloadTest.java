/*
 * Auto-download against the stand-in (stubs/), set from settings as a person does: Watch later switched on under
 * Settings › Downloads queues the worker on the app's WorkManager, whose pass starts the download service on the
 * list's videos, and they come down.
 */
package com.valvitra.mobile.downloads;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.Screen;
import com.valvitra.mobile.ui.settings.MobileSettingsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    @Test
    public void watchLaterSwitchedOnDownloadsItsVideos() throws Exception {
        StandIn.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // A phone on Wi-Fi, its battery charged: what the worker's constraints ask for.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The app's WorkManager, as a new process has one: Robolectric keeps the one that an earlier test's app made.
        Configuration work = ((Configuration.Provider) app).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, work,
                new WorkManagerTaskExecutor(work.getTaskExecutor())));
        StandIn.signIn();
        try {
            MobileSettingsActivity settings = Robolectric.buildActivity(MobileSettingsActivity.class,
                    MobileSettingsActivity.intent(app, "downloads")).setup().visible().get();
            View page = settings.getWindow().getDecorView();
            // The row comes into view as the user scrolls down the page to it.
            RecyclerView rows = (RecyclerView) ((ViewGroup) settings.findViewById(R.id.core_settings_page)).getChildAt(0);
            View row = null;
            for (int i = 0; row == null && i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                row = Screen.find(page, app.getString(R.string.mobile_settings_auto_download_watch_later));
            }
            while (!row.isClickable()) row = (View) row.getParent();
            row.performClick();

            // Each worker's pass starts the download service, which Android makes once and hands each start.
            ServiceController<MobileDownloadService> service =
                    Robolectric.buildService(MobileDownloadService.class).create();
            // The stand-in's streams have no picture, so each comes down as the video's audio.
            JSONArray later = StandIn.data("account").getJSONArray("watch_later");
            DownloadRegistry registry = DownloadRegistry.instance(app);
            BooleanSupplier downloaded = () -> {
                for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                    service.withIntent(start).startCommand(0, 1);
                }
                return IntStream.range(0, later.length())
                        .allMatch(i -> registry.findDone(later.optString(i), true) != null);
            };
            Screen.runUntil(downloaded);
            assertTrue(downloaded.getAsBoolean());
        } finally {
            StandIn.signOut();
            WorkManagerImpl.setDelegate(null);
        }
    }
}
