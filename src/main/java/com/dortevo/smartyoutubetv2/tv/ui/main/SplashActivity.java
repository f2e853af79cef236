/*
 * The launcher activity (MAIN/LAUNCHER), also the target of the app's shortcuts and widget
 * buttons: it parks a shortcut's target with AppShortcuts.fromIntent, where the home screen takes
 * it, brings the user to the home screen (MobileBrowseActivity) and finishes. Holds no state of
 * its own; the parked target lives in AppShortcuts.
 */
package com.dortevo.smartyoutubetv2.tv.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.AppShortcuts;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppShortcuts.fromIntent(getIntent());
        // An existing home screen is brought to the front and reads the parked target on resume.
        startActivity(new Intent(this, MobileBrowseActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }
}
