/*
 * The channel page's jobs against the stand-in (stubs/): a long press on a channel of home's subscriptions strip opens
 * its page with the header (name, handle, stats), its videos and its About sheet with the links; a playlist of the
 * Playlists tab sorts its videos by each order of the sort chip. Pages load on background threads, so each step runs
 * the main looper until the answer is on screen.
 */
package com.valvitra.mobile.ui.channel;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.browse.VideoCardAdapter;
import com.valvitra.mobile.ui.common.AppShortcuts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give every test a fixed phone screen of 360 by 800 dp at xhdpi, so layouts
 * inflate at one known size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobileChannelActivityTest {
    /**
     * Both tests use this channel id, and the first also uses it to pick the channel's uploads out
     * of StandIn's video data.
     */
    private static final String KITCHEN = "UC_kitchenlab_standin_01";

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once before either test, because both tests load their pages from StandIn.
        StandIn.ensureRunning();
    }

    /**
     * Walks every VideoCardAdapter inside the list's ConcatAdapter, in adapter order and then item
     * order, and skips other sections. A card without a video contributes its playlist id instead,
     * so one list can mix both kinds of id.
     */
    private static List<String> shown(MobileChannelActivity page) {
        RecyclerView list = page.findViewById(R.id.mobile_channel_list);
        List<String> ids = new ArrayList<>();
        for (RecyclerView.Adapter<?> part : ((ConcatAdapter) list.getAdapter()).getAdapters()) {
            if (part instanceof VideoCardAdapter) {
                for (Video video : ((VideoCardAdapter) part).getVideos()) {
                    ids.add(video.hasVideo() ? video.videoId : video.playlistId);
                }
            }
        }
        return ids;
    }

    private static MobileChannelActivity open(String channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileChannelActivity.class)
                .putExtra(MobileChannelActivity.EXTRA_CHANNEL_ID, channelId);
        return Robolectric.buildActivity(MobileChannelActivity.class, intent).setup().get();
    }

    private static void tap(View root, String text) {
        TextView view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        // The matched label may not be clickable itself, so the loop climbs to the nearest
        // clickable ancestor, which is the view that owns the listener.
        View target = view;
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        // Running the pending main-looper work makes the click's effects visible before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChannelOfTheSubscriptionsStripShowsItsHeaderVideosAndAbout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the home activity below reads
        // its preferences.
        app.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        JoytubeXmas.setOn(app, false);
        // Signing out in the finally block runs even when a step throws, so the second test always
        // starts signed out.
        StandIn.signIn();
        Intent opened;
        try {
            // Parks the subscriptions target as a shortcut tap would, and the home activity built
            // next takes it.
            AppShortcuts.fromIntent(new Intent("io.yash.meetube.action.SHORTCUT").putExtra("target", "subscriptions"));
            MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
            RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
            runUntil(() -> find(grid, "Kitchen Lab") != null);
            ((View) find(grid, "Kitchen Lab").getParent()).performLongClick();
            opened = shadowOf(home).getNextStartedActivity();
        } finally {
            StandIn.signOut();
        }
        assertEquals(MobileChannelActivity.class.getName(), opened.getComponent().getClassName());
        // Building from the captured intent keeps whatever extras home put in it, including the
        // channel id.
        MobileChannelActivity page = Robolectric.buildActivity(MobileChannelActivity.class, opened).setup().get();
        View root = page.getWindow().getDecorView();
        // The header and the video cards may arrive separately, so the wait ends only when both
        // are on screen.
        runUntil(() -> find(root, "@kitchenlab") != null && !shown(page).isEmpty());
        assertNotNull(find(root, "Kitchen Lab"));
        assertTrue(find(page.findViewById(R.id.mobile_channel_list), "1.8M subscribers • 6 videos") != null);
        List<String> uploads = new ArrayList<>();
        JSONArray videos = StandIn.data("videos").getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (KITCHEN.equals(video.getString("channel")) && !video.optBoolean("short")) uploads.add(video.getString("id"));
        }
        // containsAll allows the page to show fewer uploads than StandIn holds, but rejects any
        // Short and any video of another channel.
        assertTrue(uploads.containsAll(shown(page)));

        // The About sheet opens from the description text, read here from the first entry of
        // StandIn's channel data.
        tap(root, StandIn.data("channels").getJSONArray("channels").getJSONObject(0).getString("description"));
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The sheet is a dialog, so its texts are searched in the latest dialog's window rather
        // than in the page.
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(about, "Recipes"));
        assertNotNull(find(about, "kitchenlab.example/recipes"));
        assertNotNull(find(about, "United Kingdom"));
    }

    @Test
    public void aPlaylistSortsItsVideosByEachOrder() {
        // Opened straight by channel id, with no sign-in and no home screen.
        MobileChannelActivity page = open(KITCHEN);
        View root = page.getWindow().getDecorView();
        runUntil(() -> !shown(page).isEmpty());
        tap(root, "Playlists");
        runUntil(() -> find(root, "Weeknight dinners") != null);
        tap(root, "Weeknight dinners");
        // The count of three ends the wait only after the playlist's own videos have replaced the
        // channel's uploads.
        runUntil(() -> shown(page).size() == 3);
        // klRamenBowl: 10 days old, 884K views; klPizzaOven: 2 weeks, 1.5M; klSourdough: 3 days, 2.4M.
        assertEquals(Arrays.asList("klRamenBowl", "klPizzaOven", "klSourdough"), shown(page));
        // The chip shows the current order, and each tap moves to the next one. Manual becomes
        // newest first (3, 10 and 14 days old), then oldest first, then most popular (2.4M, 1.5M
        // and 884K views).
        tap(root, "Sort: Manual");
        assertEquals(Arrays.asList("klSourdough", "klRamenBowl", "klPizzaOven"), shown(page));
        tap(root, "Sort: Newest first");
        assertEquals(Arrays.asList("klPizzaOven", "klRamenBowl", "klSourdough"), shown(page));
        tap(root, "Sort: Oldest first");
        assertEquals(Arrays.asList("klSourdough", "klPizzaOven", "klRamenBowl"), shown(page));
        assertNotNull(find(root, "Sort: Most popular"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.mobile_channel_backdrop).getVisibility());
    }
}
