/*
 * MeeTune's screen against the stand-in (stubs/): home shows the music that MusicApi browses from
 * music.youtube.com, a song tapped on home plays through the watch screen in MeeTune's player, where a chip under the
 * lyric line shows karaoke or slowed audio while on, and home marks the song playing; an equalizer preset shapes the
 * samples a song puts out; a search shows the matching songs. The answers come on background threads, so each test runs the main looper in
 * real time until they are on screen.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivityTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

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
    }

    private static MeeTuneActivity start() {
        MeeTuneActivity meeTune = Robolectric.buildActivity(MeeTuneActivity.class).setup().get();
        View screen = meeTune.getWindow().getDecorView();
        runUntil(() -> find(screen, "Quick picks") != null);
        return meeTune;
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
        meeTune.findViewById(R.id.meetune_search_button).performClick();
        EditText box = meeTune.findViewById(R.id.meetune_search);
        box.setText("tides");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> find(screen, "Salt in My Hair") != null && find(screen, "Quick picks") == null);
        assertNotNull(find(screen, "Salt in My Hair"));
        assertNull(find(screen, "Kitchen Table"));
    }
}
