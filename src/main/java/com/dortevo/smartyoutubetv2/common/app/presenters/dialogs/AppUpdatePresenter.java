/*
 * Asks the app's update feed (R.array.update_urls) through AppUpdateChecker whether a newer
 * version is out and opens the update screen when one is, or whatever the answer when the user
 * asked. One instance per process over the latest caller's application context; the running
 * check and whether it was asked for are only touched on the main thread, where start is called
 * and the checker answers, so a start during a check joins it.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.content.Context;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.appupdatechecker2.ReleaseNotes;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.update.MobileUpdateActivity;

import java.util.List;

public class AppUpdatePresenter {
    private static final String TAG = AppUpdatePresenter.class.getSimpleName();
    private static AppUpdatePresenter sInstance;
    private Context mContext;
    private boolean mChecking;
    /** The running check opens the screen whatever it finds. */
    private boolean mForced;
    private final AppUpdateChecker.Listener mListener = new AppUpdateChecker.Listener() {
        @Override
        public void onUpdateFound(String versionName, List<ReleaseNotes> notes, String apkUrl) {
            Log.i(TAG, "Version " + versionName + " is out");
            finish(true);
        }

        @Override
        public void onUpdateNotFound() {
            finish(false);
        }

        @Override
        public void onUpdateError(Exception error) {
            Log.w(TAG, "Update check failed", error);
            finish(false);
        }
    };

    private AppUpdatePresenter() {
    }

    public static synchronized AppUpdatePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdatePresenter();
        }
        sInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return sInstance;
    }

    /**
     * False: this build has its update feed and the update screen that shows what a check finds.
     */
    public static boolean isInAppUpdatesDisabled() {
        return false;
    }

    /**
     * Checks for a newer version and opens the update screen when there is one. A forced start
     * (the user asked) opens it in any case, also when the check failed, and runs even with the
     * "check for updates" switch off; an unforced one does nothing while that switch is off.
     */
    public void start(boolean forced) {
        AppUpdateChecker checker = new AppUpdateChecker(mContext, mListener);
        if (!forced && !checker.isUpdateCheckEnabled()) {
            return;
        }
        mForced |= forced;
        if (mChecking) {
            return;
        }
        mChecking = true;
        checker.checkForUpdates(mContext.getResources().getStringArray(R.array.update_urls));
    }

    private void finish(boolean found) {
        boolean open = found || mForced;
        mChecking = false;
        mForced = false;
        if (!open) {
            return;
        }
        mContext.startActivity(MobileUpdateActivity.showIntent(mContext));
    }
}
