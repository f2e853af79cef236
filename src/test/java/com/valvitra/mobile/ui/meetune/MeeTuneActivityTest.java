/*
 * MeeTune's screen against the stand-in (stubs/): home shows the music that MusicApi browses from
 * music.youtube.com, a song tapped on home plays through the watch screen in MeeTune's player, where a chip under the
 * lyric line shows karaoke or slowed audio while on, and home marks the song playing; an equalizer preset shapes the
 * samples a song puts out; a search shows the matching songs. The answers come on background threads, so each test runs the main looper in
 * real time until they are on screen.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.AppStart;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.downloads.DownloadsBridge;
import com.valvitra.mobile.ui.playback.AppProcess;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivityTest;
import com.valvitra.mobile.ui.playback.SleepTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MeeTuneActivityTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void freshPresenter() throws Exception {
        // The presenter is a process-wide singleton; another test's watch screen may still be attached to it.
        Field instance = PlaybackPresenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Likewise a home load that another test started (home's brand card) and left before it came back would keep
        // MeeTune waiting for it: its answer was posted to that test's looper, which is gone.
        Field loading = MeeTune.class.getDeclaredField("sHomeLoading");
        loading.setAccessible(true);
        loading.set(null, false);
        // And the downloads' registry is the one of the test that first asked for it, with that test's downloads.
        Field downloads = DownloadRegistry.class.getDeclaredField("sInstance");
        downloads.setAccessible(true);
        downloads.set(null, null);
        // And the queue, which another test's videos fill: played on after a song, they would count as songs.
        Playlist.instance().clear();
    }

    private static MeeTuneActivity start() {
        MeeTuneActivity meeTune = Robolectric.buildActivity(MeeTuneActivity.class).setup().get();
        View screen = meeTune.getWindow().getDecorView();
        runUntil(() -> find(screen, "Quick picks") != null);
        return meeTune;
    }

    /** The shared player that a song or video left playing goes with the test. */
    @After
    public void closePlayer() {
        AppProcess.closePlayer();
    }

    @Test
    public void homeShowsTheStandInsMusicAndATappedSongPlays() {
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        assertNotNull(find(screen, "Quick picks"));
        View song = find(screen, "Kitchen Table");
        assertNotNull(song);

        ((View) song.getParent()).performClick();
        runUntil(() -> PlaybackPresenter.instance(meeTune).getVideo() != null);
        assertEquals("Kitchen Table", PlaybackPresenter.instance(meeTune).getVideo().getTitle());
        // The presenter starts the watch screen from the application's context.
        Intent next = shadowOf(meeTune.getApplication()).getNextStartedActivity();
        assertEquals(MobilePlaybackActivity.class.getName(), next.getComponent().getClassName());

        // The watch screen shows a song in MeeTune's player.
        MobilePlaybackActivity watch = Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup().get();
        runUntil(() -> {
            TextView title = watch.findViewById(R.id.meetune_player_title);
            return title != null && title.isShown() && "Kitchen Table".contentEquals(title.getText());
        });
        TextView title = watch.findViewById(R.id.meetune_player_title);
        assertNotNull(title);
        assertTrue(title.isShown());
        assertEquals("June Flint", ((TextView) watch.findViewById(R.id.meetune_player_artist)).getText().toString());
    }

    /** Taps a song on MeeTune's home and opens the watch screen that the presenter starts for it. */
    private static MobilePlaybackActivity play(MeeTuneActivity meeTune, View song) {
        song.performClick();
        runUntil(() -> PlaybackPresenter.instance(meeTune).getVideo() != null);
        Intent next = shadowOf(meeTune.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup().get();
    }

    @Test
    public void thePlayersChipShowsKaraokeWhileOnElseSlowedAudioWhoseTapOpensItsSheet() {
        MeeTuneActivity meeTune = start();
        MobilePlaybackActivity watch = play(meeTune,
                (View) find(meeTune.getWindow().getDecorView(), "Kitchen Table").getParent());
        View chip = watch.findViewById(R.id.meetune_player_karaoke);
        TextView label = watch.findViewById(R.id.karaoke_chip_text);
        assertFalse(chip.isShown());

        MeeTuneKaraoke.setOn(true);
        try {
            runUntil(chip::isShown);
            assertEquals("Karaoke", label.getText().toString());
        } finally {
            MeeTuneKaraoke.setOn(false);
        }
        runUntil(() -> !chip.isShown());
        assertFalse(chip.isShown());

        // Slowed audio as its sheet stores it: the chip names the effects, and a tap opens the sheet again.
        MeeTuneSlowed.set(watch, true, MeeTuneSlowed.SLOWED[1], MeeTuneSlowed.SLOWED[2], false);
        try {
            runUntil(chip::isShown);
            assertEquals("Reverb \u00b7 Bass", label.getText().toString());
            chip.performClick();
            PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertNotNull(sheet);
            assertNotNull(find(sheet.getContentView(), "Slowed and reverb"));
        } finally {
            MeeTuneSlowed.set(watch, false, MeeTuneSlowed.SLOWED[1], MeeTuneSlowed.SLOWED[2], false);
        }
    }

    /** The pixel at the centre of a view as it draws. */
    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeMarksTheArtOfTheSongPlaying() {
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        View song = (View) find(screen, "Kitchen Table").getParent();
        ImageView art = song.findViewById(R.id.meetune_art);
        ImageView other = ((View) find(screen, "Rain on the Roof").getParent()).findViewById(R.id.meetune_art);
        runUntil(() -> art.getDrawable() != null && other.getDrawable() != null);
        int before = centre(art);
        int otherBefore = centre(other);

        play(meeTune, song);
        // The watch screen plays on behind MeeTune's list, which marks that song's art and no other.
        assertNotEquals(before, centre(art));
        assertEquals(otherBefore, centre(other));
    }

    @Test
    public void theEqualizersPresetShapesTheSamplesASongPutsOut() throws Exception {
        // The other tests leave their song's player, whose receivers went with their application; this one makes its own.
        Field player = MiniPlayerBridge.class.getDeclaredField("sController");
        player.setAccessible(true);
        player.set(null, null);
        Video song = MobilePlaybackActivityTest.tone("dlSong");
        MeeTune.keep(song);
        int plain = MobilePlaybackActivityTest.loudestOutput(song);
        assertTrue(plain > 15000);
        MeeTuneEq.setEnabled(RuntimeEnvironment.getApplication(), true);
        MeeTuneEq.setMode(RuntimeEnvironment.getApplication(), MeeTuneEq.MANUAL);
        MeeTuneEq.setPreset(RuntimeEnvironment.getApplication(), 1);
        try {
            int shaped = MobilePlaybackActivityTest.loudestOutput(song);
            // The bass preset leaves 1 kHz as it is under its 6 dB of headroom: about half is heard.
            assertEquals(plain / 2.0, shaped, plain / 10.0);
        } finally {
            MeeTuneEq.setEnabled(RuntimeEnvironment.getApplication(), false);
        }
    }

    @Test
    public void searchShowsTheMatchingSongs() {
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        search(meeTune, "tides", "Salt in My Hair");
        assertNotNull(find(screen, "Salt in My Hair"));
        assertNull(find(screen, "Kitchen Table"));
    }

    @Test
    public void theTitlesLongPressShowsTheGreetingWhoseButtonArmsTheSleepTimer() {
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        meeTune.findViewById(R.id.meetune_bar_title).performLongClick();
        assertTrue(find(screen, "Listened this week").isShown());
        meeTune.findViewById(R.id.focus_label).performClick();
        int minutes = SleepTimer.lastMinutes();
        assertNotNull(find(screen, "Sleep timer · " + minutes + " min"));
        meeTune.findViewById(R.id.focus_toggle).performClick();
        try {
            long left = SleepTimer.remainingMs();
            assertTrue(left > (minutes - 1) * 60_000L && left <= minutes * 60_000L);
        } finally {
            SleepTimer.set(SleepTimer.OFF);
        }
    }

    /** Searches MeeTune for the query as typed in its search box, until the results show the title. */
    private static void search(MeeTuneActivity meeTune, String query, String title) {
        View screen = meeTune.getWindow().getDecorView();
        meeTune.findViewById(R.id.meetune_search_button).performClick();
        EditText box = meeTune.findViewById(R.id.meetune_search);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> find(screen, title) != null && find(screen, "Quick picks") == null);
    }

    /** Clicks the view, or the first of its parents that takes clicks (a row under its label). */
    private static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static Object field(Object of, String name) throws Exception {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** The rows of the popup (menu, sheet or prompt) shown last. */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    @Config(shadows = AppStart.PacedAudioTrack.class)
    public void theCoverCardsPulseSwitchStartsThePlayersPulse() throws Exception {
        // The pulse runs while the song plays: sound and frames keep the looper's clock, as on a phone.
        AppProcess.pauseFrames();
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        meeTune.open(MeeTuneSettings.CANVAS);
        click(find(screen, "Beat pulse"));
        meeTune.onBackPressed();
        runUntil(() -> find(screen, "Salt in My Hair") != null);
        MobilePlaybackActivity watch = play(meeTune, (View) find(screen, "Salt in My Hair").getParent());
        Object pulse = field(field(watch, "mSkin"), "mPulse");
        runUntil(() -> {
            try {
                return (Boolean) field(pulse, "mRunning");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue((Boolean) field(pulse, "mRunning"));
    }

    @Test
    public void theMoreMenusLyricsTimingMovesTheLitLine() {
        // A song whose lyrics no other test looks up (a lookup is kept for the process, answered on its test's looper).
        MeeTuneActivity meeTune = start();
        search(meeTune, "tidal", "Tidal Hearts");
        // The top result is its music video; the song is the row under it.
        View list = meeTune.findViewById(R.id.meetune_list);
        View song = null;
        for (int i = 0; song == null; i++) {
            View title = ((ViewGroup) list).getChildAt(i).findViewById(R.id.meetune_title);
            if (title != null && "Tidal Hearts".contentEquals(((TextView) title).getText())) song = title;
        }
        while (!song.isClickable()) song = (View) song.getParent();
        MobilePlaybackActivity watch = play(meeTune, song);
        runUntil(() -> watch.findViewById(R.id.meetune_player_line) != null);
        TextView line = watch.findViewById(R.id.meetune_player_line);
        watch.getSharedPlayer().setPlayWhenReady(false);
        watch.getSharedPlayer().seekTo(13000);
        runUntil(() -> "Salt on the window, the harbour is awake".contentEquals(line.getText()));
        assertEquals("Salt on the window, the harbour is awake", line.getText().toString());

        watch.findViewById(R.id.meetune_player_more).performClick();
        click(find(popup(), "Lyrics timing"));
        View timing = popup();
        for (int i = 0; i < 10; i++) click(find(timing, "Sooner"));
        assertEquals("+5.0 s", find(timing, "+5.0 s").getText().toString());
        runUntil(() -> "Every boat is leaving but I stay for your sake".contentEquals(line.getText()));
        assertEquals("Every boat is leaving but I stay for your sake", line.getText().toString());
    }

    @Test
    public void theAccountsOwnPlaylistIsRenamedAndDeletedFromItsPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("youtube_web_signin", 0).edit()
                .putBoolean("signed_in", true).commit();
        StandIn.signIn();
        try {
            MeeTuneActivity meeTune = start();
            View screen = meeTune.getWindow().getDecorView();
            click(find(screen, "Library"));
            runUntil(() -> find(screen, "Road trip") != null);
            click(find(screen, "Road trip"));
            View list = meeTune.findViewById(R.id.meetune_list);
            runUntil(() -> find(screen, "Liked Music") == null && find(list, "Road trip") != null);
            ((View) find(list, "Road trip").getParent()).performLongClick();
            click(find(popup(), "Rename"));
            View ask = popup();
            ((EditText) find(ask, "Road trip")).setText("Long drive");
            ask.findViewById(android.R.id.button1).performClick();
            runUntil(() -> find(screen, "Long drive") != null);

            // The library, read again from YouTube Music, has the new name; deleted, the playlist is gone.
            meeTune.onBackPressed();
            runUntil(() -> find(screen, "Liked Music") != null && find(screen, "Long drive") != null);
            assertNotNull(find(screen, "Long drive"));
            click(find(screen, "Long drive"));
            runUntil(() -> find(screen, "Liked Music") == null && find(list, "Long drive") != null);
            ((View) find(list, "Long drive").getParent()).performLongClick();
            click(find(popup(), "Delete playlist"));
            runUntil(() -> find(screen, "Liked Music") != null);
            assertNotNull(find(screen, "Liked Music"));
            assertNull(find(screen, "Long drive"));
        } finally {
            StandIn.signOut();
        }
    }

    @Test
    public void theLastDownloadTappedPlaysOnWithTheFirst() {
        MeeTuneActivity meeTune = start();
        View screen = meeTune.getWindow().getDecorView();
        for (String song : new String[]{"Kitchen Table", "Salt in My Hair"}) {
            ((View) find(screen, song).getParent()).performLongClick();
            click(find(popup(), "Download"));
            runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        DownloadsBridge downloads = DownloadsBridge.instance(meeTune);
        runUntil(() -> downloads.localSongUri("muJuneTabl1") != null && downloads.localSongUri("muTideSalt2") != null);
        click(find(screen, "Downloads"));
        View list = meeTune.findViewById(R.id.meetune_list);
        runUntil(() -> find(screen, "Quick picks") == null && find(list, "Kitchen Table") != null);

        // Newest first: Kitchen Table, downloaded first, is last, and the downloads go round to Salt in My Hair.
        click(find(list, "Kitchen Table"));
        runUntil(() -> PlaybackPresenter.instance(meeTune).getVideo() != null);
        assertEquals("muJuneTabl1", PlaybackPresenter.instance(meeTune).getVideo().videoId);
        List<Video> after = Playlist.instance().getAllAfterCurrent();
        assertEquals("muTideSalt2", after.get(0).videoId);
    }

    @Test
    public void aSwipeDownLeavesTheSongsPlayerToTheMiniPill() {
        MeeTuneActivity meeTune = start();
        MobilePlaybackActivity watch = play(meeTune,
                (View) find(meeTune.getWindow().getDecorView(), "Kitchen Table").getParent());
        View player = watch.findViewById(R.id.meetune_player_title);
        runUntil(player::isShown);
        long down = SystemClock.uptimeMillis();
        int height = watch.getWindow().getDecorView().getHeight();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16 * i, action, 300, height / 4f + height / 10f * Math.min(i, 5), 0);
            watch.dispatchTouchEvent(event);
            event.recycle();
        }
        runUntil(watch::isFinishing);
        assertTrue(watch.isFinishing());
    }
}
