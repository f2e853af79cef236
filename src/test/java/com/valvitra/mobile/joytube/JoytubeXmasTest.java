/*
 * The Christmas decorations job: in season the home screen gets falling snow and a garland over its window (once, however
 * often it is asked) and the notification icon turns festive; turned off, or out of season, the window is plain.
 */
package com.valvitra.mobile.joytube;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.playback.AppProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JoytubeXmasTest {
    @After
    public void realClock() {
        JoytubeXmas.sClock = Clock.systemDefaultZone();
    }

    private static int count(ViewGroup root, Class<?> type) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) n++;
            if (child instanceof ViewGroup) n += count((ViewGroup) child, type);
        }
        return n;
    }

    @Test
    public void snowAndGarlandHangInSeasonOnlyAndOnlyOnce() throws Exception {
        JoytubeXmas.sClock = Clock.fixed(Instant.parse("2026-12-20T12:00:00Z"), ZoneOffset.UTC);
        // Vsync on the looper's clock, as AppStart has it: the snow asks for every next frame.
        AppProcess.pauseFrames();
        Activity activity = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

        // The home screen hung them when it resumed; asked again, it adds none.
        JoytubeXmas.decorate(activity, () -> false);
        assertEquals(1, count(decor, JoytubeSnowView.class));
        assertEquals(1, count(decor, JoytubeGarlandView.class));
        assertEquals(R.drawable.joytube_xmas_notification, JoytubeXmas.notificationIcon(activity));

        JoytubeXmas.setOn(activity, false);
        JoytubeXmas.decorate(activity, () -> false);
        assertEquals(0, count(decor, JoytubeSnowView.class));
        assertEquals(0, count(decor, JoytubeGarlandView.class));
        assertEquals(R.drawable.joytube_notification, JoytubeXmas.notificationIcon(activity));

        JoytubeXmas.setOn(activity, true);
        JoytubeXmas.sClock = Clock.fixed(Instant.parse("2026-07-01T12:00:00Z"), ZoneOffset.UTC);
        JoytubeXmas.decorate(activity, () -> false);
        assertEquals(0, count(decor, JoytubeSnowView.class));
        assertEquals(R.drawable.joytube_notification, JoytubeXmas.notificationIcon(activity));
    }
}
