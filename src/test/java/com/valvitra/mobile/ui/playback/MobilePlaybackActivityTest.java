/*
 * The watch screen's jobs against the stand-in (stubs/): a watch link opens the screen, which plays the video's stream
 * through the shared player's Media3PlayerController, and the position moves on.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Intent;
import android.net.Uri;

import com.dortevo.smartyoutubetv2.tv.ui.main.IntentRouterActivity;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.player.Media3PlayerController;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobilePlaybackActivityTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @After
    public void closePlayer() {
        MiniPlayerBridge.close();
    }

    static MobilePlaybackActivity watch(String link) {
        Robolectric.buildActivity(IntentRouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup().get();
    }

    @Test
    public void watchLinkPlaysTheStreamThroughTheController() {
        MobilePlaybackActivity watch = watch("https://www.youtube.com/watch?v=klSourdough");
        Media3PlayerController controller = MiniPlayerBridge.getController();
        assertSame(watch.getSharedPlayer(), controller.getExoPlayer());
        runUntil(() -> controller.getPositionMs() > 1500);
        assertTrue(controller.isPlaying());
        assertTrue(controller.getPositionMs() > 1500);
        assertEquals(1122_000, controller.getDurationMs());
        assertEquals("klSourdough", controller.getVideo().videoId);
    }
}
