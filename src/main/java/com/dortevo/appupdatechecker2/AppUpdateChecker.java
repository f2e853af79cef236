/*
 * Checks the update JSON for a version newer than the installed one. The JSON holds
 * "package" {versionCode, versionName, url (the APK), minVersionCode} and "changelog", a list of
 * {versionCode, versionName, changes: [line, ...]}. The first URL that answers is used. The
 * "check for updates" switch is stored in SharedPreferences "app_update_checker". Checks run on a
 * background thread and report to the listener on the main thread; the listener may be null when
 * the checker is only asked for the switch.
 */
package com.dortevo.appupdatechecker2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.sharedutils.okhttp.OkHttpManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public final class AppUpdateChecker {
    private static final String PREFS = "app_update_checker";
    private static final String CHECK_ENABLED = "check_enabled";
    private final Context mContext;
    private final Listener mListener;

    public interface Listener {
        /** Notes of every version newer than the installed one, newest first. */
        void onUpdateFound(String versionName, List<ReleaseNotes> notes, String apkUrl);
        void onUpdateNotFound();
        void onUpdateError(Exception error);
    }

    public AppUpdateChecker(Context context, Listener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
    }

    public boolean isUpdateCheckEnabled() {
        return prefs().getBoolean(CHECK_ENABLED, true);
    }

    public void setUpdateCheckEnabled(boolean enabled) {
        prefs().edit().putBoolean(CHECK_ENABLED, enabled).apply();
    }

    public void checkForUpdates(String[] urls) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Exception failure = new IOException("No update URL");
            for (String url : urls) {
                try {
                    JSONObject json = fetch(url);
                    Update update = parse(json, installedVersionCode());
                    main.post(() -> {
                        if (mListener == null) {
                            return;
                        }
                        if (update == null) {
                            mListener.onUpdateNotFound();
                        } else {
                            mListener.onUpdateFound(update.mVersionName, update.mNotes, update.mApkUrl);
                        }
                    });
                    return;
                } catch (Exception e) {
                    failure = e;
                }
            }
            Exception error = failure;
            main.post(() -> {
                if (mListener != null) {
                    mListener.onUpdateError(error);
                }
            });
        }, "AppUpdateChecker").start();
    }

    /**
     * The newer version the JSON offers, or null when the installed one is current.
     */
    static Update parse(JSONObject json, long installedVersionCode) {
        JSONObject pkg = json.optJSONObject("package");
        if (pkg == null || pkg.optLong("versionCode") <= installedVersionCode) {
            return null;
        }
        List<ReleaseNotes> notes = new ArrayList<>();
        JSONArray changelog = json.optJSONArray("changelog");
        for (int i = 0; changelog != null && i < changelog.length(); i++) {
            JSONObject entry = changelog.optJSONObject(i);
            if (entry == null || entry.optLong("versionCode") <= installedVersionCode) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            JSONArray changes = entry.optJSONArray("changes");
            for (int j = 0; changes != null && j < changes.length(); j++) {
                lines.add(changes.optString(j));
            }
            notes.add(new ReleaseNotes(entry.optInt("versionCode"), entry.optString("versionName"), lines));
        }
        notes.sort((a, b) -> Integer.compare(b.versionCode, a.versionCode));
        return new Update(pkg.optString("versionName"), notes, pkg.optString("url", null));
    }

    private JSONObject fetch(String url) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpManager.instance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " from the update server");
            }
            return new JSONObject(response.body().string());
        }
    }

    private long installedVersionCode() throws Exception {
        PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static final class Update {
        final String mVersionName;
        final List<ReleaseNotes> mNotes;
        final String mApkUrl;

        Update(String versionName, List<ReleaseNotes> notes, String apkUrl) {
            mVersionName = versionName;
            mNotes = notes;
            mApkUrl = apkUrl;
        }
    }
}
