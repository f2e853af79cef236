/*
 * The home screen's jobs against the stand-in (stubs/): the launcher hands a shortcut target to
 * home, a first start shows the tour (its titles shrunk to fit large text on a small phone), the
 * home feed shows the stand-in's videos, a nav tab switch shows that page's feed, a search
 * with a query and a filter shows the matching items, a topic chip keeps one channel's videos, pull
 * to refresh loads the feed again, the Shorts filter keeps only Shorts, a section switched off
 * (BrowsePresenter) leaves the nav, a tapped card plays (a Short with the feed's Shorts queued), scrolling slides the bars away, an avatar of the subscriptions strip keeps that channel's
 * videos, rows put the Shorts on a shelf, You opens a playlist where multi-select plays the picks, signed in the You tab
 * wears the account's photo, and the brand card
 * switches to MeeTune on a tap and shows the greeting on a long press, autoplay previews one card, and the Downloads tab
 * lists a finished download that plays from its file until its menu deletes it. The feed loads on a
 * background thread, so each test runs the main looper in real time until the feed is there.
 */
package com.valvitra.mobile.ui.browse;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.content.DialogInterface;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.youtubeapi.web.WebSession;
import com.valvitra.mobile.joytube.JoytubeOnboarding;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.WebPages;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadPicker;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.ui.playback.AppProcess;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.AvatarIcon;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.main.SplashActivity;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.ui.common.ShortsFilter;
import com.valvitra.mobile.ui.meetune.MeeTuneActivity;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test drives a real MobileBrowseActivity under Robolectric against the server that StandIn
 * runs, and the fixed qualifiers give each test the same 360x800dp xhdpi phone, so
 * layout-dependent checks (scroll distances, which card is most in view, the grid's first child)
 * behave the same on every run; the tour test alone overrides them with a narrower screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobileBrowseActivityTest {
    /**
     * Channel id that the chip, search and subscriptions-strip tests compare each shown video's
     * channelId against; it has to match the "channel" field of StandIn's videos data, which the
     * search test also reads to build its set of this channel's ids.
     */
    private static final String KITCHEN = "UC_kitchenlab_standin_01";

    /**
     * Runs once for the whole class, before any activity is built, because every feed, search,
     * like and download below is answered by StandIn.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        // Called here rather than per test so the server is started at most once, however many
        // tests run.
        StandIn.ensureRunning();
    }

    /**
     * Runs before each test, so every test starts from the same preferences; commit() writes
     * synchronously, so the values are in place before the activity reads them in onCreate.
     */
    @Before
    public void tourSeen() {
        // The first-run tour would cover the screen; it has been seen.
        Application app = RuntimeEnvironment.getApplication();
        // The tour test undoes this flag with JoytubeOnboarding.reset, so only that test sees the
        // dialog.
        app.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        // In December the snow would fall over every test, asking for frame after frame; it is turned off.
        JoytubeXmas.setOn(app, false);
        // The Shorts tab must be in the nav because switchingToTheShortsTabShowsShorts selects the
        // item SECTION + SHORTS, which findItem and setSelectedItemId can only reach if it exists.
        NavTabs.setShortsNav(app, true);
    }

    /**
     * Builds the activity through create, start and resume, then keeps the main looper running
     * until the card adapter holds at least one video, so every caller gets a screen whose home
     * feed has already arrived from the background thread.
     */
    private static MobileBrowseActivity start() {
        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
        // Without this wait, callers would read an empty or missing adapter, because the feed is
        // posted back to the main looper only after the background load finishes.
        runUntil(() -> !shown(home).isEmpty());
        return home;
    }

    /**
     * Returns an empty list instead of null while the grid has no card adapter yet, so the polling
     * conditions passed to runUntil can call it at any moment without a NullPointerException.
     */
    private static List<Video> shown(MobileBrowseActivity home) {
        VideoCardAdapter cards = cards(home);
        // An empty result therefore means either "no adapter yet" or "adapter with no videos"; the
        // tests treat both as not loaded.
        return cards != null ? cards.getVideos() : Collections.emptyList();
    }

    /**
     * The grid's adapter is a ConcatAdapter that stacks several parts (such as the filter row
     * above the cards); this returns the first part that is a VideoCardAdapter, or null when the
     * adapter is not a ConcatAdapter or has no such part.
     */
    private static VideoCardAdapter cards(MobileBrowseActivity home) {
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        // Guards the cast: before the screen sets its adapter, getAdapter() is null and instanceof
        // is false, so null comes back.
        if (!(grid.getAdapter() instanceof ConcatAdapter)) return null;
        for (RecyclerView.Adapter<?> part : ((ConcatAdapter) grid.getAdapter()).getAdapters()) {
            if (part instanceof VideoCardAdapter) return (VideoCardAdapter) part;
        }
        return null;
    }

    /**
     * Sets let the tests compare feeds without caring about order or repeated ids; two feeds with
     * the same videos in another order compare equal.
     */
    private static Set<String> ids(List<Video> videos) {
        Set<String> ids = new HashSet<>();
        for (Video video : videos) ids.add(video.videoId);
        return ids;
    }

    /**
     * Every video id in StandIn's "videos" data; the home-feed test checks that each shown id is
     * among them, so an empty or foreign feed fails.
     */
    private static Set<String> standInIds() throws Exception {
        Set<String> ids = new HashSet<>();
        JSONArray videos = StandIn.data("videos").getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) ids.add(videos.getJSONObject(i).getString("id"));
        return ids;
    }

    /**
     * Looks a label up anywhere under the given view through Screen.find and fails with the
     * missing label in the message, instead of a bare NullPointerException at the later click.
     */
    private static TextView chip(View row, String label) {
        TextView chip = find(row, label);
        // Many callers click the parent of the returned TextView, because the tap listener sits on
        // the whole cell, not on its text.
        if (chip == null) throw new AssertionError("no chip " + label);
        return chip;
    }

    /** The shared player that a song or video left playing goes with the test. */
    @After
    public void closePlayer() {
        // Without this, a player started by one test's tap would still be playing when the next
        // test builds its activity.
        AppProcess.closePlayer();
    }

    @Test
    public void launcherHandsTheShortcutTargetToHome() {
        // A launcher shortcut asking for the search target; SplashActivity is expected to pass it
        // on to the home screen and close itself.
        Intent shortcut = new Intent("io.yash.meetube.action.SHORTCUT").putExtra("target", "search");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shortcut).setup().get();
        // The intent that SplashActivity started is reused as the home screen's launch intent, so
        // the shortcut extra reaches MobileBrowseActivity exactly as the launcher path delivers
        // it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MobileBrowseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class, next).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
        // The search tab is already selected right after setup, without any tap, so the target was
        // read during creation.
        assertEquals(MobileBrowseActivity.SEARCH, nav.getSelectedItemId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.mobile_search_bar).getVisibility());
        // The home feed asked for before the target was taken never lands on the search page.
        long end = System.currentTimeMillis() + 3000;
        // The condition only checks the clock, so runUntil simply pumps the main looper for about
        // three seconds, long enough for a late home-feed response to arrive and be posted.
        runUntil(() -> System.currentTimeMillis() > end);
        // Still empty after the wait shows the late response was dropped instead of filling the
        // search page.
        assertTrue(shown(home).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w240dp-h640dp-xhdpi")
    public void aFirstStartShowsTheTourWhoseTitlesShrinkToFitLargeTextOnASmallPhone() {
        // Clears the seen flag that the @Before set, so this build shows the tour; font scale 2
        // doubles every sp size on the 240dp-wide screen.
        JoytubeOnboarding.reset(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.setFontScale(2f);
        // Built directly rather than through start(), because only the tour dialog matters here,
        // not the feed that start() waits for.
        Robolectric.buildActivity(MobileBrowseActivity.class).setup();
        Dialog tour = ShadowDialog.getLatestDialog();
        View page = tour.getWindow().getDecorView();
        // Next moves to the second page; its title is looked up only after runUntil finds it,
        // since the page change lands through the looper.
        tour.findViewById(R.id.joytube_onboarding_next).performClick();
        runUntil(() -> find(page, "Shorts and subscriptions") != null);
        TextView title = find(page, "Shorts and subscriptions");
        // The title's nominal size of 24sp, converted with the current display metrics, which
        // include the doubled font scale; a smaller text size shows the title was shrunk.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                title.getResources().getDisplayMetrics());
        // Its longest word alone was wider than the page; smaller, it fits on a line, and the title in two.
        assertTrue(title.getTextSize() < large);
        // The width the text can use is the view's width minus its horizontal padding, so the
        // check measures against the real line width.
        int width = title.getWidth() - title.getPaddingLeft() - title.getPaddingRight();
        // The longest word must fit on one line on its own, so it is never broken mid-word.
        assertTrue(title.getPaint().measureText("subscriptions") <= width);
        assertTrue(title.getLineCount() <= 2);
        tour.dismiss();
    }

    @Test
    public void theMeeTuneHintUnderTheBrandClosesForGood() {
        // On a first start the hint under the brand is shown; after its close button the hint must
        // stay hidden for a later screen too.
        View hint = start().findViewById(R.id.mobile_switch_hint);
        assertTrue(hint.isShown());
        hint.findViewById(R.id.mobile_switch_hint_close).performClick();
        runUntil(() -> !hint.isShown());
        assertFalse(hint.isShown());
        // A second start() builds a brand-new activity, so the hint being hidden there shows the
        // closing was stored, not just applied to one view.
        assertFalse(start().findViewById(R.id.mobile_switch_hint).isShown());
    }

    @Test
    public void homeFeedShowsTheStandInsVideos() throws Exception {
        MobileBrowseActivity home = start();
        List<Video> videos = shown(home);
        // At least three cards, all of them StandIn's own videos, and the first has a title to
        // show.
        assertTrue(videos.size() >= 3);
        assertTrue(standInIds().containsAll(ids(videos)));
        assertNotNull(videos.get(0).getTitle());
    }

    @Test
    public void switchingToTheShortsTabShowsShorts() {
        MobileBrowseActivity home = start();
        // Home's ids are kept so the wait below can tell when the Shorts page has replaced them,
        // since the old list stays visible until the new feed arrives.
        Set<String> before = ids(shown(home));
        BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
        // Section tabs use the item id SECTION plus the section's own id.
        nav.setSelectedItemId(MobileBrowseActivity.SECTION + MobileBrowseActivity.SHORTS);
        runUntil(() -> !shown(home).isEmpty() && !ids(shown(home)).equals(before));
        assertFalse(shown(home).isEmpty());
        for (Video video : shown(home)) assertTrue(video.videoId + " is a Short", video.isShorts);
    }

    @Test
    public void searchWithAQueryAndAFilterShowsMatchingItems() throws Exception {
        // The ids of the KITCHEN channel's videos, read from StandIn's data, against which each
        // filtered result is checked later.
        Set<String> kitchen = new HashSet<>();
        JSONArray all = StandIn.data("videos").getJSONArray("videos");
        for (int i = 0; i < all.length(); i++) {
            if (KITCHEN.equals(all.getJSONObject(i).getString("channel"))) kitchen.add(all.getJSONObject(i).getString("id"));
        }
        MobileBrowseActivity home = start();
        BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
        nav.setSelectedItemId(MobileBrowseActivity.SEARCH);
        // Switching to search clears the grid; waiting for it to empty keeps the following wait
        // from passing on the old home feed.
        runUntil(() -> shown(home).isEmpty());
        EditText field = home.findViewById(R.id.mobile_search_field);
        field.setText("kitchen");
        // Sends the keyboard's search action, the same path the on-screen Search key takes.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> !shown(home).isEmpty());
        // At least one playable non-Short must come back from the query alone, so the Shorts-only
        // result further down is the filter's doing, not the query's.
        boolean anyLong = false;
        for (Video video : shown(home)) anyLong |= video.hasVideo() && !video.isShorts;
        assertTrue("the query alone finds videos", anyLong);

        // Filters: Type → Shorts, then Apply.
        home.findViewById(R.id.mobile_search_filters_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The filters button opens an AlertDialog; after one idle it is the latest dialog
        // Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((View) chip(dialog.getWindow().getDecorView(), "All").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the cell around "All" opens its choices as a PopupWindow; its list is taken by
        // the platform list id when present, else by searching the popup's views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : list(popup.getContentView());
        choices.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both a non-empty list and a Short at its top, since the earlier
        // query-only results stay visible until the filtered search answers.
        runUntil(() -> !shown(home).isEmpty() && shown(home).get(0).isShorts);
        assertFalse(shown(home).isEmpty());
        for (Video video : shown(home)) {
            assertTrue(video.videoId + " is a Short", video.isShorts);
            assertTrue(video.videoId + " is Kitchen Lab's", kitchen.contains(video.videoId));
        }

        // A query that finds nothing says so once its search has answered.
        field.setText("zzqxv");
        // The message appears only when the search has returned no items, so the wait ends once
        // the empty answer is in.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView message = home.findViewById(R.id.mobile_browse_message);
        runUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.home_no_results), message.getText().toString());
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when
     * there is none; a non-group leaf simply skips the loop.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aChipKeepsThatChannelsVideos() {
        MobileBrowseActivity home = start();
        // The chip row above the feed holds one chip per channel, named by the channel's title.
        chip(home.findViewById(R.id.mobile_browse_chip_track), "Kitchen Lab").performClick();
        // A single idle is enough for the chip; the tests that load a feed from the server wait
        // with runUntil instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(home).isEmpty());
        // Every remaining card belongs to KITCHEN; the non-empty check before it keeps an empty
        // grid from passing.
        for (Video video : shown(home)) assertEquals(KITCHEN, video.channelId);
    }

    @Test
    public void pullToRefreshLoadsTheFeedAgain() throws Exception {
        MobileBrowseActivity home = start();
        Set<String> first = ids(shown(home));
        // The grid is emptied first, so the wait below can only end when the refresh has filled it
        // again.
        cards(home).submitList(new ArrayList<>());
        // The pull itself is SwipeRefreshLayout's; its end is the listener the screen set.
        SwipeRefreshLayout refresh = home.findViewById(R.id.mobile_browse_refresh);
        // Reads SwipeRefreshLayout's private field by reflection, so this relies on the library
        // keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        runUntil(() -> !shown(home).isEmpty());
        // The refreshed feed holds the same ids as the first load.
        assertEquals(first, ids(shown(home)));
    }

    @Test
    public void youOpensTheLikedPlaylistWhereMultiSelectPlaysThePicks() throws Exception {
        // Signs in and likes one video through WebSession so the Liked list holds exactly that
        // video; the finally removes the like and signs out, so later tests see a signed-out
        // server with no likes.
        StandIn.signIn();
        JSONObject target = new JSONObject().put("target", new JSONObject().put("videoId", "klSourdough"));
        WebSession.post("like/like", target);
        try {
            MobileBrowseActivity home = start();
            BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
            // The You page is built on the main looper, so one idle is enough before its "Liked
            // videos" cell is tapped.
            nav.setSelectedItemId(MobileBrowseActivity.YOU);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
            ((View) chip(grid, "Liked videos").getParent()).performClick();
            runUntil(() -> ids(shown(home)).contains("klSourdough"));
            // Exactly one video, the one liked above, proves the playlist was opened and not some
            // other feed.
            assertEquals(Collections.singleton("klSourdough"), ids(shown(home)));

            shadowOf(Looper.getMainLooper()).idle();
            // The liked card is the last position of the whole concatenated adapter, after the
            // parts stacked above it; a long click on it starts multi-select and picks it.
            View card = grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1);
            card.performLongClick();
            chip(home.findViewById(R.id.mobile_browse_root), "Play").performClick();
            // "Play" in multi-select hands the picks to PlaybackPresenter, whose current video is
            // the picked one.
            assertEquals("klSourdough", PlaybackPresenter.instance(home).getVideo().videoId);
        } finally {
            WebSession.post("like/removelike", target);
            StandIn.signOut();
        }
    }

    @Test
    public void signedInTheYouTabWearsTheAccountsPhotoCheckedWhilePicked() throws Exception {
        // Signs in through the web sign-in screen: WebPages.load drives its WebView, and the
        // activity finishing itself marks the end; the finally removes all cookies so the sign-in
        // does not reach other tests.
        MobileWebSignInActivity signIn = Robolectric.buildActivity(MobileWebSignInActivity.class).setup().get();
        WebPages.load((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
        runUntil(signIn::isFinishing);
        try {
            MobileBrowseActivity home = start();
            BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
            // The account photo arrives asynchronously, so the wait lasts until the You item's
            // icon has been replaced by an AvatarIcon.
            runUntil(() -> nav.getMenu().findItem(MobileBrowseActivity.YOU).getIcon() instanceof AvatarIcon);
            ImageView icon = nav.findViewById(MobileBrowseActivity.YOU)
                    .findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
            AvatarIcon photo = (AvatarIcon) icon.getDrawable();
            // Not checked while another tab is selected; selecting You must turn the same
            // drawable's checked state on.
            assertFalse(checked(photo));
            nav.setSelectedItemId(MobileBrowseActivity.YOU);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(checked(photo));
        } finally {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /**
     * True when the drawable's current state array holds state_checked.
     */
    private static boolean checked(AvatarIcon photo) {
        for (int state : photo.getState()) if (state == android.R.attr.state_checked) return true;
        return false;
    }

    @Test
    public void rowsPutTheShortsOnAShelfRow() {
        // The rows layout is switched on before the activity is built; the screen is built
        // directly because start() waits on a VideoCardAdapter, while here the feed is read from a
        // HomeRowsAdapter part.
        HomeLayout.setRows(RuntimeEnvironment.getApplication(), true);
        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        HomeRowsAdapter rows = null;
        for (RecyclerView.Adapter<?> part : ((ConcatAdapter) grid.getAdapter()).getAdapters()) {
            if (part instanceof HomeRowsAdapter) rows = (HomeRowsAdapter) part;
        }
        // An effectively final copy, so the lambda passed to runUntil can read it.
        HomeRowsAdapter feed = rows;
        assertNotNull(feed);
        // Waits for at least two rows to be there, then demands exactly three.
        runUntil(() -> feed.getItemCount() >= 2);
        // The videos before the Shorts, the Shorts shelf, the videos after it.
        assertEquals(3, feed.getItemCount());
        // The shelf is one feed card: rows 0 and 1 end at the shelf's place in the flat feed.
        assertEquals(feed.cardsThrough(0) + 1, feed.cardsThrough(1));
    }

    @Test
    public void anAvatarOfTheSubscriptionsStripKeepsThatChannelsVideos() {
        // Signs in so the subscriptions feed has channels; the finally signs out again for later
        // tests.
        StandIn.signIn();
        try {
            // Hands over the subscriptions shortcut target before the activity is built, so the
            // new home screen opens on the subscriptions page with its avatar strip.
            AppShortcuts.fromIntent(new Intent("io.yash.meetube.action.SHORTCUT").putExtra("target", "subscriptions"));
            MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
            RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
            // Waits for both the cards and the strip's cell for Kitchen Lab, which can arrive at
            // different times.
            runUntil(() -> !shown(home).isEmpty() && find(grid, "Kitchen Lab") != null);
            Set<String> channels = new HashSet<>();
            for (Video video : shown(home)) channels.add(video.channelId);
            // The feed mixes more than one channel before the tap, so a single channel afterwards
            // is the avatar's doing.
            assertTrue("the feed mixes the subscribed channels", channels.size() > 1);
            // The avatar cell (avatar over the name) takes the tap.
            ((View) chip(grid, "Kitchen Lab").getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown(home).isEmpty());
            for (Video video : shown(home)) assertEquals(KITCHEN, video.channelId);
        } finally {
            StandIn.signOut();
        }
    }

    @Test
    public void scrollingTheFeedSlidesTheBarsAway() {
        MobileBrowseActivity home = start();
        View top = home.findViewById(R.id.mobile_browse_top);
        View nav = home.findViewById(R.id.mobile_nav_glass);
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        // Ten scrolls of 60px move the grid 600px down; the bars' offsets change after the scroll
        // events, so runUntil waits for both.
        for (int i = 0; i < 10; i++) grid.scrollBy(0, 60);
        // Top bar moves up (negative translation), bottom nav glass moves down (positive).
        runUntil(() -> top.getTranslationY() < 0 && nav.getTranslationY() > 0);
        assertTrue("the top bar slid up", top.getTranslationY() < 0);
        assertTrue("the nav slid down", nav.getTranslationY() > 0);
    }

    @Test
    public void tappingACardPlaysItAndAShortQueuesTheFeedsShorts() {
        MobileBrowseActivity home = start();
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        // The first card is tapped through its title's parent cell, and the presenter must then
        // hold that video.
        Video first = shown(home).get(0);
        ((View) chip(grid, first.getTitle()).getParent()).performClick();
        assertEquals(first.videoId, PlaybackPresenter.instance(home).getVideo().videoId);

        List<String> shorts = new ArrayList<>();
        // The feed's Shorts as ShortsFilter sees them; more than one is needed for the queue check
        // to mean anything.
        for (Video video : shown(home)) if (ShortsFilter.isShort(video)) shorts.add(video.videoId);
        assertTrue(shorts.size() > 1);
        // The Shorts filter brings a Short to the top.
        chip(grid.getChildAt(0), "Shorts").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Video reel = shown(home).get(0);
        ((View) chip(grid, reel.getTitle()).getParent()).performClick();
        // After tapping that Short it is the presenter's current video, and the shared Playlist
        // must hold every Short of the feed, not only the tapped one.
        assertEquals(reel.videoId, PlaybackPresenter.instance(home).getVideo().videoId);
        List<String> queued = new ArrayList<>();
        for (Video video : com.dortevo.smartyoutubetv2.common.app.models.data.Playlist.instance().getAll()) {
            queued.add(video.videoId);
        }
        assertTrue(queued.containsAll(shorts));
    }

    @Test
    public void aSectionSwitchedOffLeavesTheNav() {
        MobileBrowseActivity home = start();
        BottomNavigationView nav = home.findViewById(R.id.mobile_nav);
        // The Downloads tab's item id; turning its section off through BrowsePresenter must remove
        // the item from the menu and turning it back on must restore it.
        int downloads = MobileBrowseActivity.SECTION + MobileBrowseActivity.DOWNLOADS;
        assertNotNull(nav.getMenu().findItem(downloads));
        BrowsePresenter.instance(home).enableSection(MobileBrowseActivity.DOWNLOADS, false);
        assertEquals(null, nav.getMenu().findItem(downloads));
        BrowsePresenter.instance(home).enableSection(MobileBrowseActivity.DOWNLOADS, true);
        assertNotNull(nav.getMenu().findItem(downloads));
    }

    @Test
    public void theShortsFilterKeepsOnlyShorts() {
        MobileBrowseActivity home = start();
        // The filter row heads the feed (Home has no avatar strip above it).
        View segment = ((RecyclerView) home.findViewById(R.id.mobile_browse_grid)).getChildAt(0);
        chip(segment, "Shorts").performClick();
        // The checks follow each click with no looper run, so the filter applies within the click
        // itself; the non-empty checks keep an empty grid from passing.
        assertFalse(shown(home).isEmpty());
        for (Video video : shown(home)) assertTrue(video.videoId + " is a Short", ShortsFilter.isShort(video));
        // Switching to Videos must leave only non-Shorts.
        chip(segment, "Videos").performClick();
        assertFalse(shown(home).isEmpty());
        for (Video video : shown(home)) assertFalse(video.videoId + " is no Short", ShortsFilter.isShort(video));
    }

    @Test
    public void brandTapSwitchesToMeeTuneAndLongPressShowsTheGreeting() {
        MobileBrowseActivity home = start();
        View brand = home.findViewById(R.id.mobile_brand_glass);

        // A long press opens the greeting overlay; 300ms of looper time lets the animation finish
        // before its visibility is read.
        brand.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View greeting = home.findViewById(R.id.mobile_greet_overlay);
        assertEquals(View.VISIBLE, greeting.getVisibility());
        String title = ((TextView) home.findViewById(R.id.mobile_greet_title)).getText().toString();
        // The greeting title is checked only by its opening word, so it passes whichever time of
        // day the test runs.
        assertTrue(title, title.startsWith("Good "));
        // A tap on the overlay hides it again after the same 300ms.
        greeting.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, greeting.getVisibility());

        // A plain tap on the brand starts MeeTuneActivity, read as the activity the home screen
        // started last.
        brand.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MeeTuneActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Counts TextureView instances anywhere under the view; a card that previews plays its video
     * on one, so the count is the number of previews playing.
     */
    private static int textures(View view) {
        int n = view instanceof TextureView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += textures(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    @Test
    public void autoplayPreviewsTheCardMostInView() {
        // Previews are set to always play before the screen is built; the wait ends when exactly
        // one card has a texture.
        HomePreview.setMode(RuntimeEnvironment.getApplication(), HomePreview.ALWAYS);
        MobileBrowseActivity home = start();
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        runUntil(() -> textures(grid) == 1);
        // One card at a time previews: the one most in view.
        assertEquals(1, textures(grid));
    }

    @Test
    public void theDownloadsTabListsAFinishedDownloadThatPlaysFromItsFileUntilItsMenuDeletesIt() {
        MobileBrowseActivity home = start();
        // Opens the download dialog for one of StandIn's videos and confirms it with the positive
        // button.
        DownloadPicker.show(home, Video.from("klKnifeSkil"), -1);
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest registry entry is the download just started; the wait runs until it is done
        // and its output file exists.
        DownloadItem item = DownloadRegistry.instance(home).itemsNewestFirst().get(0);
        runUntil(item::isDone);
        // outputUri is a file URI, so its path names the downloaded file checked here and after
        // deletion.
        File file = new File(Uri.parse(item.outputUri).getPath());
        assertTrue(file.isFile());

        ((BottomNavigationView) home.findViewById(R.id.mobile_nav))
                .setSelectedItemId(MobileBrowseActivity.SECTION + MobileBrowseActivity.DOWNLOADS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("klKnifeSkil", shown(home).get(0).videoId);
        RecyclerView grid = home.findViewById(R.id.mobile_browse_grid);
        ((View) chip(grid, item.title).getParent()).performClick();
        // Tapping the card starts the playback screen; it is built from that exact intent, and the
        // player must reach ready.
        Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MobilePlaybackActivity> screen = Robolectric.buildActivity(MobilePlaybackActivity.class, watch).setup();
        runUntil(() -> screen.get().getSharedPlayer().getPlaybackState() >= Player.STATE_READY);
        // The current media item's URI equals the download's outputUri, so playback comes from the
        // file.
        assertEquals(item.outputUri, screen.get().getSharedPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // Finishing and destroying the playback screen hands the shared player to the home
        // screen's mini player, which the next line closes.
        screen.get().finish();
        screen.pause().stop().destroy();
        home.findViewById(R.id.mobile_mini_close).performClick(); // the mini player that took it stops

        ((View) chip(grid, item.title).getParent()).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        assertFalse(ids(shown(home)).contains("klKnifeSkil"));
        // The file is gone from disk, not only from the list.
        assertFalse(file.exists());
    }
}
