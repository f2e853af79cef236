/*
 * Shares a diagnostic report as plain text through the system share sheet: app and device
 * versions, whether YouTube sign-in is active, and the NetPath trail. Stateless.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dortevo.youtubeapi.web.WebSession;

public final class DiagnosticLog {
    private DiagnosticLog() {
    }

    /**
     * Builds the text with build(context) and wraps the send intent in a chooser, so the user
     * picks the receiving app each time and no default is remembered.
     */
    public static void share(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Diagnostic log")
                .putExtra(Intent.EXTRA_TEXT, build(context));
        Intent chooser = Intent.createChooser(send, "Diagnostic log");
        // Starting an activity from a context that is not an Activity (the application, a service)
        // requires FLAG_ACTIVITY_NEW_TASK, or Android refuses the start; an Activity starts the
        // chooser in its own task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * The text is the app, device and sign-in lines, then a blank line, then every NetPath line
     * oldest first, each ended by a newline, for example "App <package> 1.4\nAndroid 13 (API 33),
     * <maker> <model>\nSigned in: no\n\n".
     */
    static String build(Context context) {
        StringBuilder text = new StringBuilder();
        String version = "?";
        // Any failure of the package lookup still yields a report, with "?" as the version.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            // unknown version stays "?"
        }
        text.append("App ").append(context.getPackageName()).append(' ').append(version).append('\n')
                .append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Signed in: ").append(WebSession.isSignedIn() ? "yes" : "no").append("\n\n");
        // NetPath.lines() hands back a copy made under its lock, so lines logged by other threads
        // while this loop runs do not disturb it.
        for (String line : NetPath.lines()) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
