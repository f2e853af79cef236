/*
 * Runs a twelve-hour background job that asks AppUpdates whether a new version exists and tells
 * the user through a notification. schedule() enqueues or cancels the job according to the
 * update-check setting, and clear() removes the notification it posts. doWork() runs on a
 * WorkManager thread but does all AppUpdates calls on the main looper, handing control back and
 * forth through two latches: first the check, then the evaluation and posting.
 */
package com.valvitra.mobile.update;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.appupdatechecker2.ReleaseNotes;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.update.MobileUpdateActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Background update-availability check for the mobile app: a periodic job
 * runs {@link AppUpdates} on the main looper, waits for the check-complete
 * callback, and posts a notification. If the "Check for updates" setting is
 * off, nothing is scheduled.
 */
public class UpdateNotifyWorker extends Worker {
    private static final String TAG = "UpdateNotifyWorker";
    private static final String CHANNEL_ID = "meetube_new_version";
    /**
     * Shared by notify(), clear() and the PendingIntent request code, so a new notification
     * replaces the previous one and clear() can always find it.
     */
    private static final int NOTIFICATION_ID = 5133571;
    /**
     * Unique-work name; enqueueing and cancelling must use the same name to refer to one job.
     */
    private static final String WORK = "update_notify";
    /** How long to wait for the network check before giving up, in seconds. */
    private static final long CHECK_TIMEOUT_S = 30;
    /**
     * Upper bound on release-note bullets in the expanded text: with 5 note lines only the first 3
     * are shown, and with 2 lines both are.
     */
    private static final int NOTES_LINES = 3;

    public UpdateNotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Schedule the periodic check, or cancel it if the update check is disabled. */
    public static void schedule(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        // Built only to read the setting.
        AppUpdateChecker checker = new AppUpdateChecker(context, null);
        if (!checker.isUpdateCheckEnabled()) {
            wm.cancelUniqueWork(WORK);
            return;
        }
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                        UpdateNotifyWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build())
                .build();
        // KEEP leaves an already enqueued job untouched, so calling schedule() on every start does
        // not restart the 12-hour period.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Cancel any shown update notification. */
    public static void clear(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        AppUpdates updates = AppUpdates.instance(ctx);
        Handler main = new Handler(Looper.getMainLooper());

        // Kick the (network) check on the main looper and wait for it to complete.
        CountDownLatch done = new CountDownLatch(1);
        // The same listener instance must be passed to removeListener() later, so it is kept in a
        // local rather than recreated.
        AppUpdates.Listener listener = done::countDown;
        main.post(() -> {
            updates.addListener(listener);
            // No check started: nothing to wait for.
            if (!updates.checkIfDue("background")) {
                done.countDown();
            }
        });
        // The await result is ignored: after 30 s without a callback, evaluation still runs on
        // whatever state AppUpdates holds.
        await(done, CHECK_TIMEOUT_S);

        // Then evaluate the result on the main looper and notify if needed.
        CountDownLatch evaluated = new CountDownLatch(1);
        main.post(() -> {
            // Runs on the main looper, like addListener(), so registration and removal happen on
            // one thread.
            updates.removeListener(listener);
            if (updates.shouldNotify() && !inForeground()
                    && NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                post(ctx, updates);
                // Called only after posting, so a run skipped because the app is in the foreground
                // or notifications are off does not mark the update as notified.
                updates.markNotified();
            }
            evaluated.countDown();
        });
        await(evaluated, 5);
        // Always success, even on timeout, so WorkManager never retries early; the next attempt is
        // the next period.
        return Result.success();
    }

    private static void await(CountDownLatch latch, long seconds) {
        try {
            //noinspection ResultOfMethodCallIgnored
            latch.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag swallowed by the catch, so the worker returns early and
            // the flag stays visible to WorkManager.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True when our process is in the foreground; the user then sees the app
     * and needs no notification.
     */
    private static boolean inForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Only IMPORTANCE_FOREGROUND counts; visible or service importance levels are treated as
        // background and still get the notification.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static void post(Context ctx, AppUpdates updates) {
        String version = updates.getUpdateVersionName();
        Log.d(TAG, "new version " + version);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.mobile_update_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(ctx.getString(R.string.mobile_update_notify_channel_desc));
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Channels exist only from API 26; creating one with an existing id again keeps the
            // user's importance settings.
            nm.createNotificationChannel(channel);
        }

        String title = ctx.getString(R.string.mobile_update_notify_title);
        String text = ctx.getString(R.string.mobile_update_notify_text, version);

        // Expanded view: the collapsed line, the newest release notes, and a
        // closing line.
        StringBuilder body = new StringBuilder(text);
        ReleaseNotes notes = updates.getNewestNotes();
        if (notes != null && notes.lines != null && !notes.lines.isEmpty()) {
            body.append("\n");
            for (int i = 0; i < Math.min(NOTES_LINES, notes.lines.size()); i++) {
                body.append("\n• ").append(notes.lines.get(i));
            }
        }
        // Example body: the collapsed text, a blank line, "• a" and "• b", a blank line, then the
        // closing string. With no notes, only the blank line and closing string follow the text.
        body.append("\n\n").append(ctx.getString(R.string.mobile_update_notify_love));

        // Tapping opens MobileUpdateActivity.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID,
                MobileUpdateActivity.showIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.joytube_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);

        NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, builder.build());
    }
}
