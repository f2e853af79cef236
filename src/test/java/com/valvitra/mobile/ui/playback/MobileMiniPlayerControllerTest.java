/*
 * The mini player on home against the stand-in (stubs/): leaving the watch screen of a playing video hands the
 * shared player to home's mini card, which plays on; a tap on the card opens the watch screen on the same player
 * where it was; its buttons pause and stop playback; the disabled type shows no card; a sideways drag resizes the
 * card; and the picture-in-picture window's play/pause action reaches the player. The screens are driven through their lifecycles in the order a
 * phone takes them, the main looper in real time while the stream loads and plays.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobileMiniPlayerControllerTest {
    private ActivityController<MobileBrowseActivity> mHome;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        JoytubeXmas.setOn(app, false);
        // The presenter is a process-wide singleton; another test's watch screen may still be attached to it.
        Field instance = PlaybackPresenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Likewise the queue, which another test's songs may still fill.
        Playlist.instance().clear();
        mHome = Robolectric.buildActivity(MobileBrowseActivity.class).setup();
    }

    @After
    public void closePlayer() {
        MiniPlayerBridge.close();
        // Home goes with the test: a later test's home would bring one left floating forward (MiniPip.expandFloating).
        mHome.get().finish();
    }

    /** Opens the stand-in's video from home and waits until it plays on the watch screen. */
    private ActivityController<MobilePlaybackActivity> watch() {
        PlaybackPresenter.instance(mHome.get()).openVideo("klSourdough");
        Intent next = shadowOf(mHome.get().getApplication()).getNextStartedActivity();
        ActivityController<MobilePlaybackActivity> watch = Robolectric.buildActivity(MobilePlaybackActivity.class, next);
        mHome.pause();
        watch.setup();
        mHome.stop();
        runUntil(() -> watch.get().isPlaying() && watch.get().getSharedPlayer().getCurrentPosition() > 500);
        assertTrue(watch.get().isPlaying());
        return watch;
    }

    /** Back on the watch screen: it finishes and home comes to the front again. */
    private void leave(ActivityController<MobilePlaybackActivity> watch) {
        watch.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(watch.get().isFinishing());
        watch.pause();
        mHome.restart().resume();
        watch.stop().destroy();
    }

    private View card() {
        return mHome.get().findViewById(R.id.mobile_mini_player);
    }

    @Test
    public void leavingTheWatchScreenShowsTheVideoPlayingInTheCard() {
        ActivityController<MobilePlaybackActivity> watch = watch();
        ExoPlayer player = watch.get().getSharedPlayer();
        leave(watch);

        assertEquals(View.VISIBLE, card().getVisibility());
        assertEquals("Sourdough from scratch in 24 hours", card().getContentDescription().toString());
        assertSame(player, MiniPlayerBridge.getPlayer());
        long position = player.getCurrentPosition();
        runUntil(() -> player.getCurrentPosition() > position + 500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aTapOnTheCardReturnsToTheWatchScreenWhereItWas() {
        ActivityController<MobilePlaybackActivity> watch = watch();
        ExoPlayer player = watch.get().getSharedPlayer();
        leave(watch);
        runUntil(() -> player.getCurrentPosition() > 2000);
        long position = player.getCurrentPosition();

        card().performClick();
        Intent next = shadowOf(mHome.get().getApplication()).getNextStartedActivity();
        assertEquals(MobilePlaybackActivity.class.getName(), next.getComponent().getClassName());
        mHome.pause();
        MobilePlaybackActivity back = Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup().get();
        mHome.stop();

        assertSame(player, back.getSharedPlayer());
        assertEquals("klSourdough", back.getVideo().videoId);
        assertTrue(player.getCurrentPosition() >= position && player.getCurrentPosition() < position + 2000);
        assertTrue(back.isPlaying());
        assertEquals(View.GONE, card().getVisibility());
    }

    @Test
    public void theCardsButtonsPauseAndStopPlayback() {
        ActivityController<MobilePlaybackActivity> watch = watch();
        ExoPlayer player = watch.get().getSharedPlayer();
        leave(watch);

        mHome.get().findViewById(R.id.mobile_mini_play_pause).performClick();
        assertFalse(player.getPlayWhenReady());
        mHome.get().findViewById(R.id.mobile_mini_close).performClick();
        assertNull(MiniPlayerBridge.getPlayer());
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, card().getVisibility());
    }

    @Test
    public void theDisabledTypeShowsNoCardAndLeavingClosesThePlayer() {
        MiniSize.setType(mHome.get(), MiniSize.DISABLED);
        ActivityController<MobilePlaybackActivity> watch = watch();
        ExoPlayer player = watch.get().getSharedPlayer();
        leave(watch);

        assertEquals(View.GONE, card().getVisibility());
        assertNull(MiniPlayerBridge.getPlayer());
        assertFalse(player.isPlaying());
    }

    @Test
    public void theFloatingWindowsPlayPauseActionReachesThePlayer() {
        shadowOf(mHome.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<MobilePlaybackActivity> watch = watch();
        ExoPlayer player = watch.get().getSharedPlayer();
        leave(watch);

        // Leaving the app: the system floats the window (auto-enter) as it pauses the screen.
        mHome.get().enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        mHome.pause();
        assertEquals(-1, card().getLayoutParams().width); // the card fills the window
        assertEquals(View.INVISIBLE, mHome.get().findViewById(R.id.mobile_mini_close).getVisibility());

        mHome.get().sendBroadcast(new Intent("com.valvitra.mobile.action.PIP_TOGGLE").setPackage(mHome.get().getPackageName()));
        runUntil(() -> !player.getPlayWhenReady());
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void draggingTheCardAwayFromItsEdgeGrowsItAndKeepsTheSize() {
        leave(watch());
        runUntil(() -> card().getWidth() > 0);
        int width = card().getWidth();

        drag(MotionEvent.ACTION_DOWN, 600);
        drag(MotionEvent.ACTION_MOVE, 500);
        drag(MotionEvent.ACTION_UP, 400);
        assertEquals(width + 200, card().getLayoutParams().width);
        assertEquals(Math.round(100f * (width + 200) / width), MiniSize.percent(mHome.get()));
        assertNull(shadowOf(mHome.get().getApplication()).getNextStartedActivity()); // a drag is no tap
    }

    private void drag(int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 50, 0);
        card().dispatchTouchEvent(event);
        event.recycle();
    }
}
