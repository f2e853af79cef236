/*
 * The force-update gate, as the app installs it at start (MobileApplication) and against the update feed that the
 * stand-in answers (stubs/data/update.json): a build older than the feed's minVersionCode is stopped on every screen
 * by a dialog that can't be dismissed and whose one button opens the update screen, which offers the feed's newest
 * version; a build at the minimum runs on.
 */
package com.valvitra.mobile.joytube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.update.MobileUpdateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the gate keeps static state): a fetch that another test class left running can't hold it.
@Config(instrumentedPackages = "com.valvitra.mobile.ui.update")
public class JoytubeForceUpdateTest {
    private Application mApp;
    private long mMin;

    @Before
    public void feed() throws Exception {
        StandIn.ensureRunning();
        mApp = RuntimeEnvironment.getApplication();
        mMin = StandIn.data("update").getLong("minVersionCode");
        assertTrue("the stand-in's feed must set a minimum", mMin > 0);
    }

    /** The version code that the installed app reports, as an older or newer build would. */
    private void installed(long versionCode) {
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        info.setLongVersionCode(versionCode);
        info.versionCode = (int) versionCode;
    }

    /** Runs the main looper, in real time, until the condition holds (the feed is read on a background thread). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog shownGate() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void anOlderBuildIsStoppedOnEveryScreenAndSentToTheUpdate() throws Exception {
        installed(mMin - 1);
        Activity first = screen();
        await("the gate's dialog", () -> shownGate() != null);
        AlertDialog gate = shownGate();
        assertEquals(mApp.getString(R.string.joytube_force_update_title), shadowOf(gate).getTitle().toString());
        assertEquals(mApp.getString(R.string.joytube_force_update_message), shadowOf(gate).getMessage().toString());

        // Back, a tap outside: the dialog stays.
        assertFalse(shadowOf(gate).isCancelable());
        assertFalse(shadowOf(gate).isCancelableOnTouchOutside());
        gate.onBackPressed();
        assertTrue(gate.isShowing());

        // Its button opens the update screen and leaves the dialog up behind it.
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MobileUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isShowing());

        // The update screen itself is not blocked, and offers the feed's newest version for download.
        MobileUpdateActivity update = Robolectric.buildActivity(MobileUpdateActivity.class, next).setup().get();
        String newest = newestVersionName();
        TextView status = update.findViewById(R.id.mobile_update_status);
        String offered = mApp.getString(R.string.mobile_update_available, newest);
        await("the update screen's check", () -> offered.contentEquals(status.getText()));
        assertSame(gate, shownGate());
        Button download = update.findViewById(R.id.mobile_update_action);
        download.performClick();
        Uri apk = shadowOf(update).getNextStartedActivity().getData();
        assertEquals(Uri.parse(mApp.getResources().getStringArray(R.array.update_urls)[0]).getHost(), apk.getHost());
        assertTrue(apk.getPath(), apk.getPath().endsWith(newest + ".apk"));

        // A screen opened next is stopped at once by the minimum already read.
        screen();
        AlertDialog again = shownGate();
        assertNotSame(gate, again);
        assertEquals(mApp.getString(R.string.joytube_force_update_title), shadowOf(again).getTitle().toString());
        assertFalse(shadowOf(again).isCancelable());
    }

    @Test
    public void aBuildAtTheMinimumRunsOn() throws Exception {
        installed(mMin);
        screen();
        // The gate keeps the minimum it read in its preferences: wait until the feed's is there.
        SharedPreferences cache = mApp.getSharedPreferences("joytube_force_update", Context.MODE_PRIVATE);
        await("the gate to read the feed", () -> cache.getLong("min_version_code", -1) == mMin);
        assertNull(shownGate());

        // The same minimum stops a build one older as soon as it shows a screen.
        installed(mMin - 1);
        screen();
        assertNotNull(shownGate());
    }

    /** The versionName of the newest release in the stand-in's feed data. */
    private static String newestVersionName() throws Exception {
        JSONArray releases = StandIn.data("update").getJSONArray("releases");
        JSONObject newest = releases.getJSONObject(0);
        for (int i = 1; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getLong("versionCode") > newest.getLong("versionCode")) newest = release;
        }
        return newest.getString("versionName");
    }
}
