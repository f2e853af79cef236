/*
 * Usage statistics as the app keeps them: MobileApplication installs UsageStats, which times the
 * screen from the activities' lifecycle, filing the time MeeTune holds the screen apart from the
 * rest of the app. Runs on Robolectric's clock.
 */
package com.valvitra.mobile.ui.common;

import android.os.Looper;

import com.valvitra.mobile.ui.meetune.MeeTuneActivity;
import com.valvitra.mobile.ui.settings.MobileSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {
    @Test
    public void screenTimeIsSplitBetweenTheAppAndMeeTune() {
        // The clocks are the process's: an earlier test's screens, never stopped, left one running since its own time.
        UsageStats.clear();
        ActivityController<MobileSettingsActivity> settings =
                Robolectric.buildActivity(MobileSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settings.pause();
        ActivityController<MeeTuneActivity> meeTune = Robolectric.buildActivity(MeeTuneActivity.class).setup();
        settings.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        meeTune.pause().stop();

        assertEquals(Duration.ofMinutes(3).toMillis(), UsageStats.appMs(0), 1000);
        assertEquals(Duration.ofMinutes(2).toMillis(), UsageStats.meeTuneMs(0), 1000);
        assertEquals(0, UsageStats.appMs(1));
    }
}
