/*
 * MeeTune's screen against the stand-in (stubs/): home shows the music that MusicApi browses from
 * music.youtube.com, a song tapped on home plays through the watch screen in MeeTune's player, and a search shows the
 * matching songs. The answers come on background threads, so each test runs the main looper in
 * real time until they are on screen.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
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
