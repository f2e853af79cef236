/*
 * The new-upload notifier against the stand-in's subscriptions feed (stubs/): queued at the app's start, its first run
 * only learns the feed; an upload it has not seen yet is notified once (with the group summary, which opens the upload
 * history that lists it), and the next run stays quiet.
 */
package com.valvitra.mobile.notify;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.notifications.MobileNotificationsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewUploadsWorkerTest {
    /** One run of the periodic job, as WorkManager runs it: on its own thread, while the main looper goes on. */
    private static void run(Application app) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            Future<?> result = thread.submit(new NewUploadsWorker(app, params)::doWork);
            long end = System.currentTimeMillis() + 40_000;
            while (!result.isDone()) {
                if (System.currentTimeMillis() > end) fail("the worker did not finish");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            result.get();
        } finally {
            thread.shutdown();
        }
    }

    @Test
    public void aNewUploadIsNotifiedOnce() throws Exception {
        StandIn.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("new_uploads").get().isEmpty());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        StandIn.signIn();
        try {
            run(app);
            assertTrue("the first run only learns the feed", notifications.getAllNotifications().isEmpty());

            // The newest upload of the feed has not been seen yet: it is new.
            SharedPreferences prefs = app.getSharedPreferences("new_uploads", 0);
            String seen = prefs.getString("seen", "");
            String fresh = seen.substring(0, seen.indexOf(','));
            prefs.edit().putString("seen", seen.substring(fresh.length() + 1)).commit();
            run(app);
            assertEquals(2, notifications.getAllNotifications().size());
            JSONArray videos = StandIn.data("videos").getJSONArray("videos");
            String title = null;
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                if (video.getString("id").equals(fresh)) title = video.getString("title");
            }
            Notification upload = notifications.getNotification("NewUploads", fresh.hashCode());
            assertEquals(title, shadowOf(upload).getContentText().toString());
            assertEquals(fresh, NotifyHistory.all(app).get(0).videoId);
            // The summary opens the upload history, which lists it.
            Notification summary = notifications.getNotification("NewUploads", 1);
            MobileNotificationsActivity history = Robolectric.buildActivity(MobileNotificationsActivity.class,
                    shadowOf(summary.contentIntent).getSavedIntent()).setup().get();
            View list = history.findViewById(R.id.mobile_notif_list);
            String row = shadowOf(upload).getContentTitle() + ": " + shadowOf(upload).getContentText();
            runUntil(() -> find(list, row) != null);
            assertNotNull(find(list, row));

            run(app);
            assertEquals(2, notifications.getAllNotifications().size());
        } finally {
            StandIn.signOut();
        }
    }
}
