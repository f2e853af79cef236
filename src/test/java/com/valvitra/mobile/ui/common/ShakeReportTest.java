/*
 * The shake report job: shaking the phone hard a few times while a screen is shown offers to send a report, and the
 * offer's button opens the report form; a single jolt offers nothing.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeReportTest {
    /** One accelerometer reading of about g times gravity, then time moves on by ms. */
    private static void swing(SensorManager manager, float g, long ms) {
        // Returns the accelerometer that the test registers with addSensor before its first swing.
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the x axis carries force, so the reading's size is g times standard gravity; g = 3
        // gives about 29.4 m/s².
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{g * SensorManager.GRAVITY_EARTH, 0f, 0f})
                .build();
        shadowOf(manager).sendSensorEventToListeners(event);
        // Moving the main looper's clock on by ms spaces the readings in time and runs any task
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void shakingOffersTheReportFormAndAJoltDoesNot() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager manager = app.getSystemService(SensorManager.class);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup, which runs the activity's create, start and resume.
        screen.get().setTheme(R.style.Theme_App);
        screen.setup();

        // One reading, then a whole second: a lone jolt, and the assertion expects no dialog from
        // it.
        swing(manager, 3f, 1000);
        assertNull(ShadowDialog.getLatestDialog());

        // Five readings 150 ms apart, 600 ms from first to last, make the shake that should bring
        // up the offer.
        for (int i = 0; i < 5; i++) swing(manager, 3f, 150);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.mobile_shake_report_send));
        offer.findViewById(R.id.mobile_shake_report_send).performClick();
        // Idling lets the click's posted work run before the latest dialog is read; the form is
        // expected as a newer dialog, found by its report_kind view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.report_kind));
    }
}
