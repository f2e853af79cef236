/*
 * install registers lifecycle callbacks. Each resume outside the update screen first enforces the
 * cached minimum with check, then calls refresh. refresh fetches on a background thread unless a
 * successful fetch happened within REFRESH_MS. Back on the main thread it stores the value with a
 * timestamp and runs check again on the requesting activity if that activity is still alive.
 * sShown maps each activity to its dialog so a resume never stacks a second one. sFetching and
 * sShown are only touched from main-thread callbacks and handler posts.
 */
package com.valvitra.mobile.joytube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.update.MobileUpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Once a MINIMUM acceptable version code is known, any installed app below it stops behind
 * a non-cancelable dialog whose only action routes the user to the update screen.
 *
 * minVersionCode is fetched from the first configured update URL and cached in
 * SharedPreferences; a minimum of 0 disables enforcement.
 */
public final class JoytubeForceUpdate {
    private static final String UPDATE_SCREEN = MobileUpdateActivity.class.getName();
    private static final String PREFS = "joytube_force_update";
    private static final String KEY_MIN = "min_version_code";
    private static final String KEY_FETCHED_AT = "fetched_at_ms";
    /**
     * Thirty minutes. Only a successful fetch writes the timestamp that this is measured against.
     */
    private static final long REFRESH_MS = 30 * 60 * 1000;

    /**
     * Prevents overlapping fetches when several resumes arrive before one finishes. It is cleared
     * on the main thread whether or not the fetch succeeded.
     */
    private static boolean sFetching;

    /** Runs the fetches; one thread is reused across all resumes. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private JoytubeForceUpdate() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                // Leaving out the update screen keeps the blocking dialog off the screen that its
                // own button opens.
                if (UPDATE_SCREEN.equals(activity.getClass().getName())) return;
                check(activity);
                refresh(activity);
            }

            @Override public void onActivityDestroyed(Activity activity) {
                // Dismiss the dialog together with its activity so its window isn't leaked;
                // the next resumed activity raises a fresh one if still needed.
                AlertDialog shown = sShown.remove(activity);
                if (shown != null) shown.dismiss();
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Weak keys keep this map from holding activities in memory. check also uses it to tell
     * whether a dialog already exists for an activity.
     */
    private static final WeakHashMap<Activity, AlertDialog> sShown = new WeakHashMap<>();

    private static void check(Activity activity) {
        // With nothing cached, the default 0 is compared, so nothing is blocked until a fetch
        // stores a minimum above the installed code.
        long min = prefs(activity).getLong(KEY_MIN, 0);
        AlertDialog shown = sShown.get(activity);
        // A minimum at or below the installed code disables enforcement.
        if (min <= JoytubeForceUpdate.installedCode(activity)) {
            if (shown != null) { shown.dismiss(); sShown.remove(activity); }
        } else if (shown == null || !shown.isShowing()) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.joytube_force_update_title)
                .setMessage(R.string.joytube_force_update_message)
                .setCancelable(false)
                .setPositiveButton(R.string.joytube_force_update_action, null)
                .create();
            // The positive button was given a null listener, and its click handler is replaced
            // once the dialog shows, so a tap opens the update screen without dismissing the
            // dialog.
            dialog.setOnShowListener(d -> dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    activity.startActivity(MobileUpdateActivity.showIntent(activity));
                }));
            dialog.setCanceledOnTouchOutside(false);
            sShown.put(activity, dialog);
            dialog.show();
        }
    }

    /** Refetches the minimum from the first configured update URL, at most every REFRESH_MS. */
    private static void refresh(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        // A timestamp that was never written reads as 0 and gives a large difference, so the first
        // resume fetches unless a fetch is already running.
        if (sFetching || System.currentTimeMillis() - prefs.getLong(KEY_FETCHED_AT, 0) < REFRESH_MS) {
            return;
        }
        String[] urls = activity.getResources().getStringArray(R.array.update_urls);
        // With no URLs configured, no fetch is started and the cached minimum stays in effect.
        if (urls.length == 0) return;
        sFetching = true;
        Context app = activity.getApplicationContext();
        // Hold the host only weakly: the fetch may complete after the activity died.
        WeakReference<Activity> alive = new WeakReference<>(activity);
        sExecutor.execute(() -> {
            Long min = null;
            try {
                min = readMin(urls[0]);
            } catch (Exception ignored) {
                // Offline / parse failure: keep the last cached value; retry next resume.
            }
            final Long fetched = min;
            // Results are applied on the main thread, where check runs and where sFetching is also
            // set.
            new Handler(Looper.getMainLooper()).post(() -> {
                sFetching = false;
                // A failed read stores nothing and leaves the old timestamp, so the next resume
                // tries again.
                if (fetched == null) return;
                prefs(app).edit()
                    .putLong(KEY_MIN, fetched)
                    .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                    .apply();
                Activity current = alive.get();
                // Skips an activity that is finishing or destroyed so that no dialog is built on
                // it.
                if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                    check(current);
                }
            });
        });
    }

    static long installedCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; older releases only expose the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE; // unknown -> never enforce
        }
    }

    /** Reads the `package.minVersionCode` field from the update JSON at the given URL. */
    static long readMin(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // Reading stops once 262,144 bytes have been collected. The last chunk can push the
            // total up to 8,191 bytes past that.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 262_144) out.write(buffer, 0, n);
            return parseMin(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Extract `package.minVersionCode`; 0 when absent (= enforcement off). Negative values
     * are clamped to 0.
     */
    static long parseMin(String json) throws Exception {
        JSONObject pkg = new JSONObject(json).optJSONObject("package");
        // Malformed JSON throws from the JSONObject constructor, and refresh treats that like a
        // network failure. A package value that is not an object also gives 0.
        return pkg == null ? 0 : Math.max(0, pkg.optLong("minVersionCode", 0));
    }
}
