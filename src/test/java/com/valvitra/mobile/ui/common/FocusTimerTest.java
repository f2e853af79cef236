/*
 * The focus timer job: a started timer runs out on whatever screen is shown and asks "time's up" in a dialog;
 * snoozing sets it again for five minutes, and the next dialog names those five minutes.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the timer's clock (System.currentTimeMillis) follows the looper's.
@Config(instrumentedPackages = "com.valvitra.mobile.ui.common")
public class FocusTimerTest {
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void timerRunsOutIntoADialogAndSnoozeSetsFiveMoreMinutes() {
        // A screen of the app, in the app's theme.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        screen.get().setTheme(R.style.Theme_App);
        screen.setup();
        FocusTimer.setMinutes(2);
        FocusTimer.start();
        assertTrue(FocusTimer.remainingMs() > 60_000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(1));
        AlertDialog due = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(due.isShowing());
        assertEquals("You planned 2 minutes. Time for a break?", message(due));
        assertEquals(-1, FocusTimer.remainingMs());

        due.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long left = FocusTimer.remainingMs();
        assertTrue(left > 4 * 60_000 && left <= 5 * 60_000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != due && again.isShowing());
        assertEquals("You planned 5 minutes. Time for a break?", message(again));
        FocusTimer.stop();
    }
}
