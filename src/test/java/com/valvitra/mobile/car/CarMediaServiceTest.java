/*
 * The car's media library against the stand-in (stubs/): a media3 MediaBrowser, as a car's media browser, connects to
 * CarMediaService (as the start command's --browse does), lists MeeTune's home, searches and plays the first song
 * found, with car lyrics on showing the song's current line as its title.
 */
package com.valvitra.mobile.car;

import android.app.Application;
import android.content.ComponentName;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;

import com.dortevo.smartyoutubetv2.tv.AppStart;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.meetune.CarMusic;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.dortevo.smartyoutubetv2.tv.AppStart.await;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CarMediaServiceTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) titles.add(String.valueOf(item.mediaMetadata.title));
        return titles;
    }

    @Test
    public void aCarListsHomeSearchesAndPlaysASongWithItsLyricLine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CarMusic.setLyrics(app, true);
        int[] found = {-1};
        MediaBrowser browser = AppStart.mediaBrowser(app, new ComponentName(app, CarMediaService.class), found);

        MediaItem root = await(browser.getLibraryRoot(null)).value;
        List<MediaItem> folders = await(browser.getChildren(root.mediaId, 0, 20, null)).value;
        assertEquals("Home", folders.get(0).mediaMetadata.title.toString());
        List<String> home = titles(await(browser.getChildren(folders.get(0).mediaId, 0, 50, null)).value);
        assertTrue(home.toString(), home.contains("Salt in My Hair"));

        await(browser.search("afterglow", null));
        runUntil(() -> found[0] >= 0);
        List<MediaItem> songs = await(browser.getSearchResult("afterglow", 0, 20, null)).value;
        assertEquals("Afterglow", songs.get(0).mediaMetadata.title.toString());
        browser.setMediaItem(songs.get(0), 15500);
        browser.prepare();
        browser.play();
        // Its first line comes at 0:15, the next at 0:20; a slow machine may be past the first. No other test asks
        // for its lyrics: the lyrics' lookups are kept for the process, and one left waiting by another test's
        // looper would never answer here.
        List<String> lines = new ArrayList<>();
        JSONArray timed = StandIn.data("lyrics").getJSONObject("lyrics").getJSONArray("muMiraGlow1");
        for (int i = 0; i < timed.length(); i++) lines.add(timed.getJSONArray(i).getString(1));
        runUntil(() -> lines.contains(String.valueOf(browser.getMediaMetadata().title)));
        assertTrue(browser.isPlaying());
        assertTrue(String.valueOf(browser.getMediaMetadata().title), lines.contains(String.valueOf(browser.getMediaMetadata().title)));
        assertEquals("Afterglow \u00B7 Mira Quell", String.valueOf(browser.getMediaMetadata().artist));
        browser.release();
    }
}
