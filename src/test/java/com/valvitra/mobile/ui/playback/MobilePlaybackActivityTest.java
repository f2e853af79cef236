/*
 * The watch screen's jobs against the stand-in (stubs/): a watch link opens the screen, which plays the video's stream
 * through the shared player's Media3PlayerController, and the position moves on; a downloaded song's samples reach the
 * output through the player's audio chain, shaped by an AutoEq profile when one is set; with MeeTune's automix on, a
 * song's end plays out on a tail player while the next song comes in on the shared one; a sleep timer set for the end
 * of the video pauses it there; the now-playing widget's session (its buttons' target) follows the player and goes
 * once the player is closed; a placed MeeTune widget shows the song playing and its play/pause reaches the player; a
 * song left plays again where it was from MeeTune's resume shortcut; a Short gets the next Short's first frame ready,
 * silent and paused.
 */
package com.valvitra.mobile.ui.playback;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.AppStart;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.main.IntentRouterActivity;
import com.dortevo.smartyoutubetv2.tv.ui.main.SplashActivity;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneWidget;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobilePlaybackActivityTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    private ActivityController<MobilePlaybackActivity> mWatch;

    @Before
    public void freshPresenter() throws Exception {
        // The presenter is a process-wide singleton; another test's watch screen may still be attached to it.
        Field instance = PlaybackPresenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void leave() throws InterruptedException {
        HeadphoneEq.clear(RuntimeEnvironment.getApplication());
        close();
        // The MeeTune widget's idle frame loads its cover on a thread of its own and redraws after: that ends here.
        for (Thread load : Thread.getAllStackTraces().keySet()) {
            if ("MeeTuneWidget".equals(load.getName())) load.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the watch screen for good: it closes the player and lets go of the presenter. */
    private void close() {
        if (mWatch != null) {
            mWatch.get().finish();
            mWatch.pause().stop().destroy();
            mWatch = null;
        }
    }

    /** The watch screen that the presenter started. */
    private MobilePlaybackActivity started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mWatch = Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup();
        return mWatch.get();
    }

    /** The shared player once the MeeTune song opened on the watch screen plays. */
    private ExoPlayer playingSong(String videoId) {
        Video song = Video.from(videoId);
        MeeTune.keep(song);
        PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).openVideo(song);
        started();
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        runUntil(player::isPlaying);
        return player;
    }

    private MobilePlaybackActivity watch(String link) {
        Robolectric.buildActivity(IntentRouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        return started();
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

    /** A downloaded 1 kHz tone, a second long, under the given id. */
    public static Video tone(String videoId) throws Exception {
        File tone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.wav");
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        for (int i = 0; i < 8000; i++) wav.putShort((short) (16000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0)));
        try (FileOutputStream out = new FileOutputStream(tone)) {
            out.write(wav.array());
        }
        Video song = Video.from(videoId);
        song.localUri = tone.getPath();
        return song;
    }

    /** The loudest sample of what the watch screen writes to the output while it plays the downloaded song. */
    public static int loudestOutput(Video song) {
        PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).openVideo(song);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        ActivityController<MobilePlaybackActivity> watch = Robolectric.buildActivity(MobilePlaybackActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        runUntil(() -> written.size() > 16000);
        ShadowAudioTrack.removeAudioDataListener(listener);
        watch.get().finish();
        watch.pause().stop().destroy();
        ByteBuffer samples = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        while (samples.remaining() >= 2) loudest = Math.max(loudest, Math.abs(samples.getShort()));
        return loudest;
    }

    @Test
    public void autoEqProfileShapesTheSamplesThatReachTheOutput() throws Exception {
        Video tone = tone("dlTone");
        int plain = loudestOutput(tone);
        assertTrue(plain > 15000);
        assertTrue(HeadphoneEq.set(RuntimeEnvironment.getApplication(), "Test phones",
                "Preamp: -1.0 dB\nFilter 1: ON PK Fc 1000 Hz Gain -12.0 dB Q 1.00\n"));
        int shaped = loudestOutput(tone);
        // The band at the tone's pitch takes 12 dB off (and the preamp 1 more): about a fifth is heard.
        assertEquals(plain / 4.5, shaped, plain / 20.0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void automixHandsASongsEndToTheNextSongThroughATailPlayer() throws Exception {
        // Online: MeeTune's next song then comes from the radio, not from downloads alone.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        RuntimeEnvironment.getApplication().getSharedPreferences("meetune", 0).edit().putBoolean("automix", true).commit();
        // A song picked from the player's queue plays as a song.
        Video song = Video.from("muJuneLast4");
        MeeTune.keep(song);
        PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).openVideo(song);
        MobilePlaybackActivity watch = started();
        Media3PlayerController controller = MiniPlayerBridge.getController();
        runUntil(() -> controller.isPlaying() && controller.getFormatInfo() != null);
        long end = controller.getDurationMs();
        assertEquals(262_000, end);
        controller.getExoPlayer().seekTo(end - 12_000);

        // The default automix fade is 8 s: at 254 s the tail takes the song over and the next song starts.
        runUntil(() -> !"muJuneLast4".equals(controller.getVideo().videoId));
        ExoPlayer tail = (ExoPlayer) field(field(watch, "mCrossfade"), "mTail");
        assertNotNull(tail);
        assertTrue(tail.isPlaying());
        assertTrue(tail.getCurrentPosition() > end - 9_000);
        assertNotEquals(controller.getExoPlayer(), tail);
        runUntil(controller::isPlaying);
        assertTrue(controller.getPositionMs() < 10_000);
    }

    @Test
    public void sleepTimerForTheEndOfTheVideoPausesThere() {
        watch("https://www.youtube.com/watch?v=klShortEgg1");
        Media3PlayerController controller = MiniPlayerBridge.getController();
        runUntil(controller::isPlaying);
        SleepTimer.set(SleepTimer.END_OF_VIDEO);
        controller.getExoPlayer().seekTo(36_000);
        runUntil(() -> !controller.getExoPlayer().getPlayWhenReady());
        assertFalse(controller.isPlaying());
        assertEquals(38_000, controller.getPositionMs(), 100);
        // The timer has done its job and is off.
        assertFalse(SleepTimer.isEndOfVideo());
        assertEquals(SleepTimer.OFF, SleepTimer.picked());
    }

    @Test
    public void nowPlayingWidgetsSessionFollowsThePlayer() {
        MobilePlaybackActivity watch = watch("https://www.youtube.com/watch?v=klSourdough");
        Media3PlayerController controller = MiniPlayerBridge.getController();
        runUntil(controller::isPlaying);
        // The watch screen started the media controls' service; the widget's buttons go to its session.
        Robolectric.buildService(MobilePlaybackService.class).create().startCommand(0, 1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, NowPlayingWidget.session().getController().getPlaybackState().getState());

        watch.findViewById(R.id.core_playback_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, NowPlayingWidget.session().getController().getPlaybackState().getState());

        close();
        assertNull(NowPlayingWidget.session());
    }

    @Test
    @Config(shadows = {AppStart.ProviderWidgets.class, AppStart.Sessions.class, AppStart.SessionControls.class})
    public void meeTuneWidgetShowsTheSongPlayingAndItsPlayPausePausesIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View widget = widgets.getViewFor(widgets.createWidget(MeeTuneWidget.Pill.class, R.layout.widget_meetune_pill));
        ExoPlayer player = playingSong("muJuneLast4");
        // The watch screen started the media controls' service, which the widgets follow.
        Robolectric.buildService(MobilePlaybackService.class).create().startCommand(0, 1);
        TextView title = widget.findViewById(R.id.mt_widget_title);
        runUntil(() -> "Last Train Home".contentEquals(title.getText()));
        assertEquals("Last Train Home", title.getText().toString());

        widget.findViewById(R.id.mt_widget_play).performClick();
        runUntil(() -> !player.getPlayWhenReady());
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void aSongLeftPlaysAgainWhereItWasFromTheResumeShortcut() {
        ExoPlayer player = playingSong("muJuneLast4");
        player.seekTo(30_000);
        runUntil(() -> player.getCurrentPosition() > 31_000);
        close();

        Intent shortcut = new Intent("io.yash.meetube.action.SHORTCUT").putExtra("target", "meetune_resume");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shortcut).setup().get();
        Robolectric.buildActivity(MobileBrowseActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        Video resumed = PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).getVideo();
        assertEquals("muJuneLast4", resumed.videoId);
        assertEquals(31_000, resumed.pendingPosMs, 1000);
    }

    @Test
    public void aShortGetsTheNextShortsFirstFrameReady() throws Exception {
        Video egg = Video.from("klShortEgg1");
        egg.isShorts = true;
        Video taco = Video.from("klShortTaco");
        taco.isShorts = true;
        Playlist.instance().clear();
        Playlist.instance().addAll(Arrays.asList(egg, taco));
        PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).openVideo(egg);
        Object peek = field(started(), "mPeek");
        runUntil(() -> {
            try {
                ExoPlayer player = (ExoPlayer) field(peek, "mPlayer");
                return player != null && player.getPlaybackState() == ExoPlayer.STATE_READY;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ExoPlayer player = (ExoPlayer) field(peek, "mPlayer");
        assertEquals("klShortTaco", player.getCurrentMediaItem().mediaId);
        assertFalse(player.getPlayWhenReady());
        assertEquals(0, player.getCurrentPosition());
    }
}
