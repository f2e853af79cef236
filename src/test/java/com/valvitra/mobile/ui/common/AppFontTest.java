/*
 * The custom font import job: choosing "custom" opens the font picker, which asks for a document; a real font file is
 * copied in and becomes the app font (restart offered), while a file that is no font is refused and the app font
 * stays as it was.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFontTest {
    /** Picks file in the picker that choosing the custom font opened. */
    private static void pick(Application app, File file) {
        AppFont.set(app, AppFont.CUSTOM);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppFont.Picker.class.getName(), open.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(AppFont.Picker.class, open).setup().get();
        Intent document = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        shadowOf(picker).receiveResult(document, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aFontFileBecomesTheAppFontAndOtherFilesAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File notAFont = new File(app.getCacheDir(), "notes.ttf");
        try (OutputStream out = new FileOutputStream(notAFont)) {
            out.write("not a font at all".getBytes("UTF-8"));
        }
        pick(app, notAFont);
        assertEquals(AppFont.SYSTEM, AppFont.current(app));

        File font = new File(app.getCacheDir(), "Clock.ttf");
        try (InputStream in = AppFontTest.class.getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf");
             OutputStream out = new FileOutputStream(font)) {
            in.transferTo(out);
        }
        pick(app, font);
        assertEquals(AppFont.CUSTOM, AppFont.current(app));
    }
}
