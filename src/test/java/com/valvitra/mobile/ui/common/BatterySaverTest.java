/*
 * The battery-saver job: when the system Battery Saver turns on while a screen is shown, the app offers lighter
 * effects once; taking the offer turns lite mode on (animations off, no liquid glass) for as long as Battery Saver
 * stays on.
 */
package com.valvitra.mobile.ui.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valvitra.mobile.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverTest {
    private static void powerSave(Application app, boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void powerSaveOff() {
        Application app = RuntimeEnvironment.getApplication();
        BatterySaver.setMode(app, BatterySaver.KEEP);
        powerSave(app, false);
    }

    @Test
    public void batterySaverOffersLiteModeOnceAndTakingItTurnsEffectsDown() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(BatterySaver.lite());

        powerSave(app, true);
        TextView lighter = find(activity.getWindow().getDecorView(), "Lighter");
        assertNotNull(lighter);
        lighter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BatterySaver.lite());
        assertEquals(BatterySaver.LIGHT, BatterySaver.mode(app));
        assertFalse(Glass.isLiquid(app));
        assertEquals(0f, ValueAnimator.getDurationScale(), 0f);

        // Battery Saver off: full effects again; on again: lite mode, without a second offer.
        powerSave(app, false);
        assertFalse(BatterySaver.lite());
        assertTrue(Glass.isLiquid(app));
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        powerSave(app, true);
        assertTrue(BatterySaver.lite());
        assertNull(find(next.getWindow().getDecorView(), "Lighter"));
    }
}
