/*
 * App-wide actions: open a link outside the app, and restart the app (the task anew, or the whole
 * process so values stored on disk are read again). Stateless.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class Utils {
    private Utils() {
    }

    /**
     * False when no app can open the link.
     */
    public static boolean openLinkExt(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app's launcher screen in a fresh task, which closes every open screen.
     */
    public static void restartTheApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launch);
    }

    /**
     * Restarts the task and ends this process, so the next start reads every stored value anew
     * (values cached in memory would otherwise win over an import).
     */
    public static void restartTheAppAsStored(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The launch is handed to the system first: this process is gone by the time it fires.
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            restartTheApp(context);
            return;
        }
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pending);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
