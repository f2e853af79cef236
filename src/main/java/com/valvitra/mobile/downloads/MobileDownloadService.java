/*
 * Runs the download queue: hands each queued download in DownloadRegistry to DownloadJob (the ones
 * the auto-download worker adds, and ones left queued by a wait), unless every download must wait
 * for an unmetered network (AutoDownload.mustWait): then a drain run of WorkManager, held back
 * until there is one, starts them. As a started service it runs the queue on a thread of its own
 * and stops once the downloads are through; where the app may not start a service (in the
 * background), startOrDrain runs the queue on the calling thread instead. No state of its own: the
 * queue is the registry's and DownloadJob's.
 */
package com.valvitra.mobile.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

public final class MobileDownloadService extends Service {
    /** How often a drain looks whether the downloads are through. */
    private static final long POLL_MS = 1000;

    /** Starts the queued downloads now. */
    public static void kick(Context context) {
        Context app = context.getApplicationContext();
        try {
            app.startService(new Intent(app, MobileDownloadService.class));
        } catch (IllegalStateException e) {
            // The app is in the background, where it may not start a service: a drain run does it.
            AutoDownload.resumeQueue(app);
        }
    }

    /**
     * Starts the service on the queue or, where the app may not start one, drains the queue on the
     * calling thread: returns once the downloads are through or must wait, or stop says so.
     */
    public static void startOrDrain(Context context, BooleanSupplier stop) {
        Context app = context.getApplicationContext();
        try {
            app.startService(new Intent(app, MobileDownloadService.class));
        } catch (IllegalStateException e) {
            drain(app, stop);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context app = getApplicationContext();
        new Thread(() -> {
            drain(app, () -> false);
            // Stops only when no later start came meanwhile; that one's thread goes on.
            stopSelf(startId);
        }, "MobileDownloadService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void drain(Context app, BooleanSupplier stop) {
        if (AutoDownload.mustWait(app)) {
            AutoDownload.resumeQueue(app);
            return;
        }
        for (DownloadItem item : DownloadRegistry.instance(app).items()) {
            if (item.state == DownloadItem.QUEUED) {
                DownloadJob.start(app, item); // no-op for one DownloadJob has already
            }
        }
        while (DownloadJob.busy() && !stop.getAsBoolean()) {
            SystemClock.sleep(POLL_MS);
        }
    }
}
