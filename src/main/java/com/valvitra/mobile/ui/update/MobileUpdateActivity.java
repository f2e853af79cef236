/*
 * The update screen: opened from the force-update gate's dialog, the new-version notification and
 * anywhere else through showIntent. Each time it is shown it asks the app's update feed again
 * (AppUpdates, the state shared with the background notifier) and shows where that check stands:
 * checking, the newest version already installed, a newer one with its release notes and a button
 * that downloads it, or a failure with a button to try again. The screen keeps no state of its
 * own beyond its views; it listens to AppUpdates while started.
 */
package com.valvitra.mobile.ui.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortevo.appupdatechecker2.ReleaseNotes;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.update.AppUpdates;
import com.valvitra.mobile.update.UpdateNotifyWorker;

/** Shows whether a newer version of the app is out and lets the user get it. */
public class MobileUpdateActivity extends MobileActivity implements AppUpdates.Listener {
    private AppUpdates mUpdates;
    private TextView mStatus;
    private TextView mNotes;
    private Button mAction;

    /** Opens the update screen; from a context that is no activity it starts a new task. */
    public static Intent showIntent(Context context) {
        Intent intent = new Intent(context, MobileUpdateActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_update);
        mStatus = findViewById(R.id.mobile_update_status);
        mNotes = findViewById(R.id.mobile_update_notes);
        mAction = findViewById(R.id.mobile_update_action);
        mUpdates = AppUpdates.instance(this);
        // The user is looking at the update now: the notification that announced it is done.
        UpdateNotifyWorker.clear(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUpdates.addListener(this);
        mUpdates.check("screen");
        show();
    }

    @Override
    protected void onStop() {
        mUpdates.removeListener(this);
        super.onStop();
    }

    @Override
    public void onCheckDone() {
        show();
    }

    private void show() {
        int state = mUpdates.getState();
        mNotes.setVisibility(View.GONE);
        mAction.setVisibility(View.VISIBLE);
        if (state == AppUpdates.STATE_CHECKING || state == AppUpdates.STATE_NONE) {
            mStatus.setText(R.string.mobile_update_checking);
            mAction.setVisibility(View.GONE);
        } else if (state == AppUpdates.STATE_AVAILABLE) {
            mStatus.setText(getString(R.string.mobile_update_available, mUpdates.getUpdateVersionName()));
            CharSequence notes = notesText();
            if (notes.length() > 0) {
                mNotes.setText(notes);
                mNotes.setVisibility(View.VISIBLE);
            }
            String apk = mUpdates.getApkUrl();
            mAction.setText(R.string.mobile_update_download);
            mAction.setVisibility(apk != null && !apk.isEmpty() ? View.VISIBLE : View.GONE);
            mAction.setOnClickListener(v -> download(apk));
        } else {
            mStatus.setText(state == AppUpdates.STATE_CURRENT
                    ? getString(R.string.mobile_update_current, installedVersionName())
                    : getString(R.string.mobile_update_failed));
            mAction.setText(R.string.mobile_update_check_again);
            mAction.setOnClickListener(v -> {
                mUpdates.check("screen");
                show();
            });
        }
    }

    /** Each newer version's heading and its changes, newest first. */
    private CharSequence notesText() {
        StringBuilder text = new StringBuilder();
        for (ReleaseNotes notes : mUpdates.getNotes()) {
            if (notes.lines.isEmpty()) continue;
            if (text.length() > 0) text.append("\n\n");
            text.append(getString(R.string.mobile_update_notes_heading, notes.versionName));
            for (String line : notes.lines) {
                text.append("\n• ").append(line);
            }
        }
        return text;
    }

    /** Hands the package's address to whatever downloads it (the browser or a download manager). */
    private void download(String apkUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        } catch (ActivityNotFoundException e) {
            MobileSnackbar.show(this, apkUrl);
        }
    }

    private String installedVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
