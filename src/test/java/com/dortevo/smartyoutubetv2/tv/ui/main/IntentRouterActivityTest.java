/*
 * IntentRouterActivity's job: a YouTube watch link sent with ACTION_VIEW (as notifications do) opens
 * that video through PlaybackPresenter, and the router finishes.
 */
package com.dortevo.smartyoutubetv2.tv.ui.main;

import android.content.Intent;
import android.net.Uri;

import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntentRouterActivityTest {
    @Test
    public void watchLinkOpensTheVideo() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=klSourdough&t=4"));
        IntentRouterActivity router = Robolectric.buildActivity(IntentRouterActivity.class, view).setup().get();
        assertEquals("klSourdough", PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).getVideo().videoId);
        assertTrue(router.isFinishing());
    }
}
