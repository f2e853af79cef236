/*
 * The app's update state, one per process: where the latest check of the update feed
 * (R.array.update_urls, read by AppUpdateChecker) stands and what it found, and which version the
 * user was last told about. The update screen and the background notifier share the one instance;
 * it is used on the main thread only, where AppUpdateChecker reports, and each listener hears
 * every check that finishes. The notified version is kept in SharedPreferences "app_updates" so a
 * version is announced once; the check's result lives in memory.
 */
package com.valvitra.mobile.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.appupdatechecker2.ReleaseNotes;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Checks for a newer version of the app and keeps what the last check found. */
public final class AppUpdates {
    private static final String TAG = AppUpdates.class.getSimpleName();
    private static final String PREFS = "app_updates";
    private static final String KEY_NOTIFIED = "notified_version";
    /** A check that ended within this long is recent enough for checkIfDue. */
    private static final long DUE_MS = 60 * 60 * 1000;

    /** No check ran yet in this process. */
    public static final int STATE_NONE = 0;
    /** A check is running; listeners hear when it ends. */
    public static final int STATE_CHECKING = 1;
    /** The installed version is the newest. */
    public static final int STATE_CURRENT = 2;
    /** A newer version is out: getUpdateVersionName, getNotes and getApkUrl tell which. */
    public static final int STATE_AVAILABLE = 3;
    /** The last check could not read the feed. */
    public static final int STATE_FAILED = 4;

    private static AppUpdates sInstance;

    private final Context mContext;
    private final List<Listener> mListeners = new ArrayList<>();
    private int mState = STATE_NONE;
    /** SystemClock.elapsedRealtime when the last check ended, 0 before the first. */
    private long mCheckedAt;
    private String mVersionName;
    private List<ReleaseNotes> mNotes = Collections.emptyList();
    private String mApkUrl;

    /** Told each time a check ends, whatever it found. */
    public interface Listener {
        void onCheckDone();
    }

    private AppUpdates(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AppUpdates instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdates(context);
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts a check when the "check for updates" setting is on and no check ended within the
     * last hour. True when a check is running after the call (a started one or one already under
     * way), so the caller can wait for its listener; false when none will report.
     */
    public boolean checkIfDue(String reason) {
        if (mState == STATE_CHECKING) {
            return true;
        }
        if (!new AppUpdateChecker(mContext, null).isUpdateCheckEnabled()) {
            return false;
        }
        if (mCheckedAt != 0 && SystemClock.elapsedRealtime() - mCheckedAt < DUE_MS) {
            return false;
        }
        check(reason);
        return true;
    }

    /**
     * Checks now, whatever the setting: the user asked (the update screen). A check already
     * running is not started twice.
     */
    public void check(String reason) {
        if (mState == STATE_CHECKING) {
            return;
        }
        Log.d(TAG, "Checking for updates: " + reason);
        mState = STATE_CHECKING;
        AppUpdateChecker checker = new AppUpdateChecker(mContext, new AppUpdateChecker.Listener() {
            @Override
            public void onUpdateFound(String versionName, List<ReleaseNotes> notes, String apkUrl) {
                mVersionName = versionName;
                mNotes = notes;
                mApkUrl = apkUrl;
                done(STATE_AVAILABLE);
            }

            @Override
            public void onUpdateNotFound() {
                mVersionName = null;
                mNotes = Collections.emptyList();
                mApkUrl = null;
                done(STATE_CURRENT);
            }

            @Override
            public void onUpdateError(Exception error) {
                Log.e(TAG, "Update check failed: " + error);
                done(STATE_FAILED);
            }
        });
        checker.checkForUpdates(mContext.getResources().getStringArray(R.array.update_urls));
    }

    private void done(int state) {
        mState = state;
        mCheckedAt = SystemClock.elapsedRealtime();
        // A copy, so a listener may remove itself while being told.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onCheckDone();
        }
    }

    public int getState() {
        return mState;
    }

    /** True when a newer version is out that the user was not yet told about. */
    public boolean shouldNotify() {
        return mState == STATE_AVAILABLE && mVersionName != null
                && !mVersionName.equals(prefs().getString(KEY_NOTIFIED, null));
    }

    /** Remembers that the user was told about the version now offered. */
    public void markNotified() {
        if (mVersionName != null) {
            prefs().edit().putString(KEY_NOTIFIED, mVersionName).apply();
        }
    }

    /** The newer version's name, or null when none was found. */
    public String getUpdateVersionName() {
        return mVersionName;
    }

    /** The notes of every version newer than the installed one, newest first. */
    public List<ReleaseNotes> getNotes() {
        return mNotes;
    }

    /** The newest version's notes, or null when none was found. */
    public ReleaseNotes getNewestNotes() {
        return mNotes.isEmpty() ? null : mNotes.get(0);
    }

    /** Where the newest version's package can be downloaded, or null. */
    public String getApkUrl() {
        return mApkUrl;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
