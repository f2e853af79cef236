/*
 * IntentRouterActivity's job: a YouTube watch link sent with ACTION_VIEW (as notifications do) opens
 * that video through PlaybackPresenter, a music.youtube.com link plays that song in MeeTune, and the router finishes.
 */
package com.dortevo.smartyoutubetv2.tv.ui.main;

import android.content.Intent;
import android.net.Uri;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.valvitra.mobile.ui.meetune.MeeTune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntentRouterActivityTest {
    /**
     * Each test builds the router from a bare ACTION_VIEW intent, and setup() runs create, start
     * and resume, so any routing done there has finished before get() returns and isFinishing
     * shows that finish was called.
     */
    @Test
    public void watchLinkOpensTheVideo() {
        // The extra t=4 parameter follows v, so videoId must come out as exactly klSourdough with
        // no time offset attached.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=klSourdough&t=4"));
        IntentRouterActivity router = Robolectric.buildActivity(IntentRouterActivity.class, view).setup().get();
        assertEquals("klSourdough", PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).getVideo().videoId);
        assertTrue(router.isFinishing());
    }

    @Test
    public void musicLinkPlaysTheSongInMeeTune() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/watch?v=muNovaTide1"));
        IntentRouterActivity router = Robolectric.buildActivity(IntentRouterActivity.class, view).setup().get();
        Video song = PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).getVideo();
        assertEquals("muNovaTide1", song.videoId);
        // isMusic is asked of the Video the presenter holds, so the music mark has to travel with
        // that Video itself.
        assertTrue(MeeTune.isMusic(song));
        assertTrue(router.isFinishing());
    }
}
