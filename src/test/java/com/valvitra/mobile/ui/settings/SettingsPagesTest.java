/*
 * The settings pages' jobs, through the settings screen as the app opens it: every page the first page links to
 * opens; an accent picked in the colours sheet recolours the next screen; RGB picked for the You page's glow lights
 * it from the colour wheel instead of the accent; a watch button dragged in the buttons
 * editor is the order the watch screen lays its buttons out in; storage's clear empties the player cache (where a
 * played MeeTune song put the next song) and tells what it freed; a
 * backup exported at the defaults and imported brings a changed setting back; a file that is no backup, imported,
 * gets the app's message; new-upload notifications switched on queue their
 * periodic check; update checks switched off drop theirs and the new-version notice, switched on queue it again; a
 * language picked is the second caption line's and the one of the subtitles saved with downloads; a headphone model
 * picked from the stand-in's AutoEq list applies its profile; the audio language picked on the player page is the
 * shared player's track choice; a seek colour picked in the colours sheet tints the watch screen's seek bar.
 */
package com.valvitra.mobile.ui.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.Screen;
import com.valvitra.mobile.downloads.DownloadSubtitles;
import com.valvitra.mobile.notify.NewUploadsWorker;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.player.Media3PlayerCache;
import com.valvitra.mobile.ui.common.Accent;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.BadgeIcons;
import com.valvitra.mobile.ui.common.ProgressColor;
import com.valvitra.mobile.ui.common.RgbGlow;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.playback.DualCaptions;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;
import com.valvitra.mobile.ui.playback.WatchLook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each settings page through a running MobileSettingsActivity, then checks the effect where
 * the app reads it: stored settings, a newly built home or watch screen, WorkManager queues,
 * toasts or the player cache. open builds and shows a settings activity from a page key or an
 * intent, list takes the page's RecyclerView from core_settings_page, and tap clicks the nearest
 * clickable ancestor of some text and drains the main looper, so each tap's effects have run
 * before the next assertion. Watch-screen tests pair watch with close, and both null
 * PlaybackPresenter's static sInstance by reflection. Several tests first set the value they
 * measure (accent 0, default progress colour, new uploads off, headphone profile cleared), so the
 * assertion sees only the tap's change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest {
    /**
     * The Robolectric application: it builds the intents, and it is the context whose settings the
     * assertions read back.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static MobileSettingsActivity open(Intent intent) {
        // Builds the settings activity for the intent and drives it to a resumed, visible state,
        // so its rows are laid out and can be found by text.
        return Robolectric.buildActivity(MobileSettingsActivity.class, intent).setup().visible().get();
    }

    private MobileSettingsActivity open(String page) {
        // Goes through MobileSettingsActivity.intent, so the page key reaches the screen the way
        // the app sends it. A null key opens the first page of links.
        return open(MobileSettingsActivity.intent(mApp, page));
    }

    private static RecyclerView list(Activity activity) {
        // Takes the container's first child as the page's RecyclerView. The cast throws
        // ClassCastException if the layout puts anything else first.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.core_settings_page)).getChildAt(0);
    }

    /** Taps what shows text under root: its nearest clickable view. */
    private static void tap(View root, String text) {
        View view = Screen.find(root, text);
        // The assertion message is the text itself, so a failing run names the label it could not
        // find.
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        // The loop above climbs from the matched view (often a bare TextView) to its first
        // clickable ancestor, so tapping a label clicks its row.
        view.performClick();
        // Draining the looper runs whatever the click posted, such as a dialog being shown, before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyPageOfTheFirstOpens() {
        // The cast selects the open(String) overload rather than open(Intent). The null key opens
        // the first page.
        MobileSettingsActivity first = open((String) null);
        RecyclerView rows = list(first);
        // Requiring at least seven rows stops a page that bound no rows from passing through a
        // loop that runs zero times.
        assertTrue(rows.getAdapter().getItemCount() >= 7);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Scrolling to the row and then idling binds row i, so
            // findViewHolderForAdapterPosition returns a holder rather than null for rows below
            // the first screenful.
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            String title = ((TextView) row.findViewById(R.id.settings_row_title)).getText().toString();
            row.performClick();
            // Under Robolectric the click only records the started intent. The test builds that
            // intent as the next settings activity and checks that its title is the row's title.
            MobileSettingsActivity page = open(shadowOf(first).getNextStartedActivity());
            assertEquals(title, page.getTitle().toString());
            assertTrue(title, list(page).getAdapter().getItemCount() > 0);
        }
    }

    @Test
    public void anAccentPickedInTheColoursSheetRecoloursTheNextScreen() {
        // Starting from accent 0 makes the ocean pick a change that the resolved theme attribute
        // can show.
        Accent.set(mApp, 0);
        MobileSettingsActivity customize = open("customize");
        tap(customize.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_accent));
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet.getWindow().getDecorView(), mApp.getString(R.string.mobile_accent_ocean));
        // The sheet is dismissed and the looper drained, so anything the pick posted runs before
        // the next screen is built.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        TypedValue accent = new TypedValue();
        // A newly built first page resolves meetubeAccent from its own theme. The expected ARGB
        // value is the one this test ties to the ocean accent.
        open((String) null).getTheme().resolveAttribute(R.attr.meetubeAccent, accent, true);
        assertEquals(0xFF0A84FF, accent.data);
    }

    @Test
    public void rgbPickedForTheGlowLightsTheYouPageOnTheColourWheel() {
        Accent.set(mApp, 0);
        // Marking onboarding as seen and turning the Xmas look off lets home open straight onto
        // its normal bars. The glow's colour can then come only from the accent or the wheel.
        mApp.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        JoytubeXmas.setOn(mApp, false);
        try {
            // Before the pick You glows in the accent's red; after it, from the wheel's blue.
            assertTrue(youGlow(Color::red) > youGlow(Color::blue));
            MobileSettingsActivity customize = open("customize");
            RecyclerView rows = list(customize);
            String rgb = mApp.getString(R.string.mobile_settings_you_glow_rgb);
            // Customize is long, so rows are scrolled into view one at a time until the RGB row is
            // bound. The loop stops at the list's end, so a missing row fails in tap instead of
            // looping forever.
            for (int i = 0; Screen.find(rows, rgb) == null && i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            tap(rows, rgb);
            // youGlow builds a new home each time, so this reading reflects the setting as it
            // stands after the tap.
            assertTrue(youGlow(Color::blue) > youGlow(Color::red));
        } finally {
            // RGB is switched back off even when an assertion fails, so later tests in this
            // process start with the glow off.
            RgbGlow.setRgb(mApp, false);
        }
    }

    /** A channel of the home screen's You page glow where its first light stands, also in the status bar's band. */
    private static int youGlow(java.util.function.IntUnaryOperator channel) {
        // Each call builds its own home activity, so it reads the glow setting current at that
        // moment.
        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().visible().get();
        tap(home.findViewById(R.id.mobile_nav), "You");
        View glow = home.findViewById(R.id.mobile_browse_glow);
        assertEquals(View.VISIBLE, glow.getVisibility());
        View content = home.findViewById(android.R.id.content);
        // The content view's background is asserted separately from the pixel read below.
        assertNotNull(content.getBackground());
        // With native graphics mode the glow is drawn into a real ARGB_8888 bitmap whose pixels
        // can be read. The view must already have a non-zero size, or createBitmap throws.
        Bitmap drawn = Bitmap.createBitmap(glow.getWidth(), glow.getHeight(), Bitmap.Config.ARGB_8888);
        glow.draw(new Canvas(drawn));
        // Samples one tenth across and one twentieth down, e.g. pixel (36, 40) for a glow 360 by
        // 800 pixels, and returns the chosen channel, 0 to 255.
        return channel.applyAsInt(drawn.getPixel(glow.getWidth() / 10, glow.getHeight() / 20));
    }

    @Test
    public void aWatchButtonDraggedIsTheOrderOfTheWatchScreensButtons() throws Exception {
        // The order is read before the drag, so the test checks a swap against whatever order is
        // stored rather than against a fixed default.
        List<String> before = WatchLook.watchOrder(mApp);
        MobileSettingsActivity customize = open("customize");
        RecyclerView rows = list(customize);
        // The buttons editor sits at the end of Customize, so scrolling to the last item binds it.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is found by its adapter class, WatchButtonsEditor, not by text.
        RecyclerView editor = find(rows, WatchButtonsEditor.class);
        assertNotNull(editor);
        View first = editor.findViewHolderForAdapterPosition(0).itemView;
        View grip = first.findViewById(R.id.you_section_grip);
        // The touch coordinates are in the editor's space: x at the grip's centre, y at the middle
        // of the first row.
        float x = grip.getLeft() + grip.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // Held by the grip and pulled down past the second row, then let go.
        long down = SystemClock.uptimeMillis();
        // One shared down time ties all events into one gesture. Ten moves of 0.15 row each carry
        // the finger 1.5 rows down. For a 100 px row that is from 50 to 200, past the second row's
        // middle at 150.
        touch(editor, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(editor, down, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.15f);
        }
        // Lifting at the same 1.5-row offset ends the drag where the last move left it.
        touch(editor, down, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f);

        List<String> after = WatchLook.watchOrder(mApp);
        // Only the first two entries are checked, and they must have swapped places.
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.get(1), after.get(0));

        // The watch screen lays its buttons' row out in that order.
        StandIn.ensureRunning();
        // The watch screen is built for a fixed video id. Only its layout is inspected here.
        ActivityController<MobilePlaybackActivity> watch = Robolectric.buildActivity(MobilePlaybackActivity.class,
                new Intent(mApp, MobilePlaybackActivity.class).putExtra(PlaybackView.EXTRA_VIDEO_ID, "klSourdough")).setup();
        ViewGroup row = (ViewGroup) watch.get().findViewById(R.id.mobile_watch_save).getParent();
        // Expects the save button to come before the like button's parent within their shared row,
        // the layout this test pairs with the swapped order.
        assertTrue(row.indexOfChild(watch.get().findViewById(R.id.mobile_watch_save))
                < row.indexOfChild((View) watch.get().findViewById(R.id.mobile_watch_like).getParent()));
        watch.get().finish();
        // Finishing the activity and then pausing, stopping and destroying it tears the screen
        // down within this test.
        watch.pause().stop().destroy();
    }

    /**
     * The watch screen opened on a stand-in video, with a presenter of this test's own (the presenter is a process-wide
     * singleton); the caller closes it, which leaves none behind.
     */
    private static ActivityController<MobilePlaybackActivity> watch(Application app) throws Exception {
        StandIn.ensureRunning();
        // The instance field is cleared before the activity is built, so this screen is the one
        // that meets it empty.
        freshPresenter();
        return Robolectric.buildActivity(MobilePlaybackActivity.class,
                new Intent(app, MobilePlaybackActivity.class).putExtra(PlaybackView.EXTRA_VIDEO_ID, "klSourdough")).setup();
    }

    private static void close(ActivityController<MobilePlaybackActivity> watch) throws Exception {
        watch.get().finish();
        watch.pause().stop().destroy();
        freshPresenter();
    }

    private static void freshPresenter() throws Exception {
        // The private static sInstance is nulled by reflection. If the field were renamed,
        // getDeclaredField would throw NoSuchFieldException and the test would fail.
        Field instance = PlaybackPresenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anAudioLanguagePickedOnThePlayerPageIsThePlayersTrackChoice() throws Exception {
        MobileSettingsActivity player = open("player");
        tap(player.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_audio_language));
        // Picks the system-language entry in the audio-language dialog.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                mApp.getString(R.string.mobile_settings_audio_language_system));

        // The screen opens only after the pick, so its shared player starts from the saved choice.
        ActivityController<MobilePlaybackActivity> watch = watch(mApp);
        // The phone's languages (none for the original track).
        assertFalse(watch.get().getSharedPlayer().getTrackSelectionParameters().preferredAudioLanguages.isEmpty());
        close(watch);
    }

    @Test
    public void aSeekColourPickedInTheColoursSheetTintsTheWatchScreensSeekBar() throws Exception {
        // Resetting the video bar's colour makes the ocean pick below a change.
        ProgressColor.setVideo(mApp, ProgressColor.DEFAULT);
        tap(open("customize").getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_accent));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The video bar's section: its title, summary and preview bar, then its swatches.
        View title = Screen.find(sheet.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_progress_color_player));
        ViewGroup section = (ViewGroup) title.getParent();
        // The swatches are the third child after the title. Searching only that child keeps the
        // tap away from other sections' ocean swatches in the same sheet, such as the accent's.
        tap(section.getChildAt(section.indexOfChild(title) + 3), mApp.getString(R.string.mobile_accent_ocean));
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MobilePlaybackActivity> watch = watch(mApp);
        SeekBar seek = watch.get().findViewById(R.id.core_playback_seek);
        // The stored index must name ocean. The same index then selects Accent.START, which is
        // compared with the seek bar's default tint.
        assertEquals(mApp.getString(R.string.mobile_accent_ocean), mApp.getString(Accent.NAMES[ProgressColor.video(mApp)]));
        assertEquals(Accent.START[ProgressColor.video(mApp)], seek.getProgressTintList().getDefaultColor());
        close(watch);
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        // Builds the event with meta state 0 and sends it through dispatchTouchEvent, so the
        // editor's touch handling sees a real gesture. Idling after each event lets posted drag
        // work run.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first list under view whose adapter is of the given class. */
    private static RecyclerView find(View view, Class<?> adapter) {
        // Searches depth first, children in index order, so the first match in that order wins.
        // Returns null when no list matches.
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aLanguagePickedIsTheSecondCaptionLineAndTheSubtitlesSavedWithDownloads() {
        MobileSettingsActivity player = open("player");
        // Named in the screen's language.
        String german = Locale.GERMAN.getDisplayLanguage(player.getResources().getConfiguration().getLocales().get(0));
        tap(player.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_dual_caption));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), german);
        // What is stored is the language code "de", not the display name.
        assertEquals("de", DualCaptions.language(mApp));
        // The downloads page keeps its own subtitle language, picked through a dialog of the same
        // kind.
        tap(open("downloads").getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_download_subtitles));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), german);
        assertEquals("de", DownloadSubtitles.language(mApp));
    }

    @Test
    public void aHeadphoneModelPickedFromTheStandInsListAppliesItsProfile() throws Exception {
        StandIn.ensureRunning();
        // Clearing first means a non-empty name can only come from this pick. The model list the
        // sheet shows is loaded after StandIn.ensureRunning().
        HeadphoneEq.clear(mApp);
        MobileSettingsActivity player = open("player");
        tap(player.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_autoeq));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list fills in later, so the test waits for the model to appear.
        Screen.runUntil(() -> Screen.find(sheet, "Lumen Air Buds") != null);
        assertNotNull(Screen.find(sheet, "by Tideline Lab"));
        View row = Screen.find(sheet, "Lumen Air Buds");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // performItemClick with the row's position runs the ListView's item listener, as a real
        // tap would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The profile also applies later, so the test waits until a name is stored.
        Screen.runUntil(() -> !HeadphoneEq.name(mApp).isEmpty());
        assertEquals("Lumen Air Buds", HeadphoneEq.name(mApp));
        assertEquals("Lumen Air Buds profile applied", ShadowToast.getTextOfLatestToast());
        // The player page itself now shows the picked model's name.
        assertNotNull(Screen.find(player.getWindow().getDecorView(), "Lumen Air Buds"));
    }

    @Test
    public void clearingStorageEmptiesThePlayerCacheAndTellsWhatItFreed() throws Exception {
        // The cache opens once a process: an earlier test's app, with a cache folder of its own, may hold it.
        Field opened = Media3PlayerCache.class.getDeclaredField("sCache");
        opened.setAccessible(true);
        // SimpleCache locks its folder while open, so any cache held from earlier is released
        // before being nulled. The next get() can then open this app's folder.
        if (opened.get(null) != null) ((SimpleCache) opened.get(null)).release();
        opened.set(null, null);
        // Online, a MeeTune song played past 8 s pre-caches the next song (muTideWave3) into the player cache; the
        // played song's noted length alone is no cached song.
        ConnectivityManager network = mApp.getSystemService(ConnectivityManager.class);
        // Capabilities with INTERNET and VALIDATED on the active network make the device look
        // online to code that checks them.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        Video song = Video.from("muTideSurf1");
        MeeTune.keep(song);
        // Opening the kept song through the presenter starts the watch screen, and the next line
        // builds that recorded intent.
        PlaybackPresenter.instance(mApp).openVideo(song);
        ActivityController<MobilePlaybackActivity> watch = Robolectric.buildActivity(MobilePlaybackActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        Screen.runUntil(() -> watch.get().getSharedPlayer().isPlaying());
        // Seeking to 9 s passes the 8 s point at which the next song is pre-cached.
        watch.get().getSharedPlayer().seekTo(9_000);
        Cache cache = Media3PlayerCache.get(mApp);
        // The cache key under which this test expects the next song to be written.
        String key = "yt:muTideWave3:251";
        long[] length = new long[1];
        // Waits until the key has a known content length and every byte from 0 up to that length
        // is cached. The length is kept for the comparison below.
        Screen.runUntil(() -> (length[0] = ContentMetadata.getContentLength(cache.getContentMetadata(key))) > 0
                && cache.isCached(key, 0, length[0]));
        watch.get().finish();
        watch.pause().stop().destroy();
        // songs() gives a pair: index 0 is the cached bytes, here exactly the one song's length,
        // and index 1 is the song count, here 1.
        assertEquals(length[0], Media3PlayerCache.songs(mApp)[0]);
        assertEquals(1, Media3PlayerCache.songs(mApp)[1]);

        MobileSettingsActivity storage = open("storage");
        View screen = storage.getWindow().getDecorView();
        // The storage page fills its sizes in later. It is ready once no "…" remains on screen.
        Screen.runUntil(() -> Screen.find(screen, "…") == null);
        tap(screen, mApp.getString(R.string.mobile_settings_storage_clear));
        Screen.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(0, Media3PlayerCache.songs(mApp)[0]);
        String freed = ShadowToast.getTextOfLatestToast();
        assertTrue(freed, freed.startsWith("Freed "));
        // The message must differ from the one for zero bytes freed, so the clear did release
        // data.
        assertNotEquals(mApp.getString(R.string.mobile_settings_storage_cleared,
                android.text.format.Formatter.formatShortFileSize(mApp, 0)), freed);
    }

    @Test
    public void aBackupExportedAndImportedBringsAChangedSettingBack() {
        // Export and import both go through this one file in the cache folder.
        File file = new File(mApp.getCacheDir(), "settings.json");
        MobileSettingsActivity backup = open("backup");
        transfer(backup, mApp.getString(R.string.mobile_settings_transfer_export), Intent.ACTION_CREATE_DOCUMENT, file);
        assertTrue(file.length() > 0);

        // Badge icons are switched off only after the export, so finding them on after the import
        // shows the backup's value came back.
        BadgeIcons.setShown(mApp, false);
        transfer(backup, mApp.getString(R.string.mobile_settings_transfer_import), Intent.ACTION_OPEN_DOCUMENT, file);
        assertTrue(BadgeIcons.isShown(mApp));
    }

    @Test
    public void aFileThatIsNoBackupImportedGetsTheAppsMessage() throws Exception {
        File file = new File(mApp.getCacheDir(), "notes.txt");
        // Plain text, so not a settings backup.
        Files.write(file.toPath(), "bread, milk".getBytes());
        transfer(open("backup"), mApp.getString(R.string.mobile_settings_transfer_import), Intent.ACTION_OPEN_DOCUMENT,
                file);
        assertEquals(mApp.getString(R.string.mobile_settings_transfer_not_settings),
                ShadowToast.getTextOfLatestToast());
    }

    /** Taps the row, and answers the document picker the transfer screen asks for with file. */
    private static void transfer(Activity page, String row, String picker, File file) {
        tap(page.getWindow().getDecorView(), row);
        // The tapped row starts SettingsTransferActivity. That relay is built from the recorded
        // intent and in turn asks for a document picker, whose action must match the expected one.
        Activity relay = Robolectric.buildActivity(SettingsTransferActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        Intent ask = shadowOf(relay).getNextStartedActivity();
        assertEquals(picker, ask.getAction());
        // Robolectric hands the relay RESULT_OK with the file's Uri, as a picker would. The relay
        // is expected to finish once it has handled it.
        shadowOf(relay).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(relay.isFinishing());
    }

    @Test
    public void newUploadsSwitchedOnQueueTheirCheck() throws Exception {
        // Starting switched off with nothing queued makes the tap the only thing that can queue
        // the check.
        NewUploadsWorker.setEnabled(mApp, false);
        assertFalse(queued("new_uploads"));
        MobileSettingsActivity notifications = open("notifications");
        tap(notifications.getWindow().getDecorView(), mApp.getString(R.string.mobile_settings_new_uploads));
        assertTrue(NewUploadsWorker.isEnabled(mApp));
        assertTrue(queued("new_uploads"));
    }

    @Test
    public void updateChecksSwitchedOffDropTheirJobAndNoticeAndSwitchedOnQueueIt() throws Exception {
        NotificationManager notices = mApp.getSystemService(NotificationManager.class);
        // A notification is posted first, so switching checks off has one to remove.
        notices.notify(5133571, new Notification.Builder(mApp, "updates").setSmallIcon(R.drawable.ic_mobile_update).build());
        View about = open("about").getWindow().getDecorView();
        String checks = mApp.getString(R.string.mobile_settings_update_check);
        // The first tap switches update checks off and the second switches them back on. The test
        // takes them to be on when the page opens.
        tap(about, checks);
        assertFalse(queued("update_notify"));
        assertEquals(0, shadowOf(notices).size());
        tap(about, checks);
        assertTrue(queued("update_notify"));
    }

    private boolean queued(String name) throws Exception {
        // Looks up unique work by name, and get() blocks on the future. Only ENQUEUED counts, so
        // cancelled or finished work under that name reads as not queued.
        List<WorkInfo> work = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(name).get();
        return work.stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED);
    }
}
