/*
 * The new-version notification job: with the app in the background, the periodic worker asks the update feed that the
 * stand-in answers (stubs/data/update.json), announces the newest version once with its first notes, and the
 * notification opens the update screen, which takes it away.
 */
package com.valvitra.mobile.update;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.update.MobileUpdateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotifyWorkerTest {
    private Application mApp;
    private ShadowNotificationManager mNotifications;

    @Before
    public void background() throws Exception {
        StandIn.ensureRunning();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = shadowOf(mApp.getSystemService(NotificationManager.class));
        // The app's process is in the background: nobody is looking at it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                mApp.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(mApp.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** One run of the periodic job, as WorkManager runs it: on its own thread, while the main looper goes on. */
    private ListenableWorker.Result run() throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        UpdateNotifyWorker worker = new UpdateNotifyWorker(mApp, params);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<ListenableWorker.Result> result = thread.submit(worker::doWork);
            long end = System.currentTimeMillis() + 40_000;
            while (!result.isDone()) {
                if (System.currentTimeMillis() > end) fail("the worker did not finish");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return result.get();
        } finally {
            thread.shutdown();
        }
    }

    @Test
    public void aNewVersionIsAnnouncedOnceAndOpensTheUpdateScreen() throws Exception {
        JSONObject newest = newestRelease();
        assertEquals(ListenableWorker.Result.success(), run());

        assertEquals(1, mNotifications.getAllNotifications().size());
        Notification shown = mNotifications.getAllNotifications().get(0);
        String text = mApp.getString(R.string.mobile_update_notify_text, newest.getString("versionName"));
        assertEquals(mApp.getString(R.string.mobile_update_notify_title), shadowOf(shown).getContentTitle().toString());
        assertEquals(text, shadowOf(shown).getContentText().toString());
        String body = shadowOf(shown).getBigText().toString();
        JSONArray changes = newest.getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            // The first three changes are listed, no more.
            assertEquals(body, i < 3, body.contains("• " + changes.getString(i)));
        }

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MobileUpdateActivity.class.getName(), open.getComponent().getClassName());

        // Opening the update screen takes the announcement away.
        Robolectric.buildActivity(MobileUpdateActivity.class, open).setup();
        assertTrue(mNotifications.getAllNotifications().isEmpty());

        // The next run finds the same version and stays quiet.
        assertEquals(ListenableWorker.Result.success(), run());
        assertTrue(mNotifications.getAllNotifications().isEmpty());
    }

    private static JSONObject newestRelease() throws Exception {
        JSONArray releases = StandIn.data("update").getJSONArray("releases");
        JSONObject newest = releases.getJSONObject(0);
        for (int i = 1; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getLong("versionCode") > newest.getLong("versionCode")) newest = release;
        }
        return newest;
    }
}
