/*
 * The watch screen's tools against the stand-in (stubs/), one test a job: the description, the
 * comments (a comment posted is there on the next read, a reply shows under its comment, a
 * foreign one is translated), a live video's chat (its messages, one sent), the transcript
 * following playback, a song's lyrics on their current
 * line, the chat with and without a key, subtitles in the stored style with a translated second
 * line, the filmstrip while seeking, and the screen's other parts (like, more videos, lock and
 * watched bar, hype and most replayed, the settings' button order, a picked seek handle), Save ticking the video into
 * the account's playlist (ticked on the next read) and Download offering the video's streams; a download played from
 * its file shows its saved subtitles.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.icu.util.ULocale;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.textclassifier.TextClassificationManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.textclassifier.TextClassifier;
import android.view.textclassifier.TextLanguage;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.mediaserviceinterfaces.data.CommentItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SubtitleStyle;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.StandInStorage;
import com.dortevo.smartyoutubetv2.tv.ui.main.IntentRouterActivity;
import com.dortevo.youtubeapi.StandIn;
import com.dortevo.youtubeapi.web.WebSession;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.Screen;
import com.valvitra.mobile.WebPages;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadOptions;
import com.valvitra.mobile.downloads.DownloadPicker;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.downloads.DownloadSubtitles;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchToolsTest {
    private static final String SOURDOUGH = "https://www.youtube.com/watch?v=klSourdough";
    private final List<ActivityController<MobilePlaybackActivity>> mScreens = new ArrayList<>();

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void noScreen() {
        PlaybackPresenter.instance(RuntimeEnvironment.getApplication()).setView(null);
    }

    /** The user leaves each watch screen for good, which closes the player. */
    @After
    public void leave() {
        for (ActivityController<MobilePlaybackActivity> screen : mScreens) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Signs in through the app's web sign-in, against the stand-in's plain one. */
    private static void signIn() throws Exception {
        MobileWebSignInActivity signIn = Robolectric.buildActivity(MobileWebSignInActivity.class).setup().get();
        WebPages.load((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
        runUntil(signIn::isFinishing);
    }

    /** The watch screen that a watch link opens. */
    private MobilePlaybackActivity watch(String link) {
        Robolectric.buildActivity(IntentRouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mScreens.add(Robolectric.buildActivity(MobilePlaybackActivity.class, next).setup());
        return mScreens.get(mScreens.size() - 1).get();
    }

    /** The watch screen once its video is ready to play (its format info has come). */
    private MobilePlaybackActivity watchLoaded(String link) {
        MobilePlaybackActivity watch = watch(link);
        TextView meta = watch.findViewById(R.id.core_playback_meta);
        runUntil(() -> meta.length() > 0 && watch.getSharedPlayer().getPlaybackState() == Player.STATE_READY);
        return watch;
    }

    private static JSONObject video(String id) throws Exception {
        JSONArray videos = StandIn.data("videos").getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (id.equals(videos.getJSONObject(i).getString("id"))) {
                return videos.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /** Types into the writer that shows and sends. */
    private static void compose(String text) {
        Dialog composer = ShadowDialog.getLatestDialog();
        ((EditText) composer.findViewById(R.id.composer_input)).setText(text);
        composer.findViewById(R.id.composer_send).performClick();
    }

    private static View child(ViewGroup group, java.util.function.Predicate<View> test) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (test.test(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** Scrolls the list row by row until a row shows the text (comments posted by other runs come first). */
    private static void scrollTo(RecyclerView list, String text) {
        int[] at = {0};
        runUntil(() -> {
            if (Screen.find(list, text) != null) {
                return true;
            }
            int count = list.getAdapter().getItemCount();
            if (count > 0) {
                list.scrollToPosition(at[0]++ % count);
            }
            return false;
        });
    }

    /** Whether the lyrics line shows words in the current line's colour. */
    private static boolean sung(TextView line) {
        int current = ContextCompat.getColor(line.getContext(), R.color.mobile_color_on_surface);
        CharSequence text = line.getText();
        return line.getCurrentTextColor() == current || text instanceof Spanned && Arrays.stream(
                ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)).anyMatch(s -> s.getForegroundColor() == current);
    }

    @Test
    public void descriptionShowsUnderThePlayer() throws Exception {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        watch.findViewById(R.id.core_playback_title).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(video("klSourdough").getString("description"),
                ((TextView) sheet.findViewById(R.id.description_sheet_text)).getText().toString());
        assertEquals(video("klSourdough").getString("title"),
                ((TextView) sheet.findViewById(R.id.description_sheet_title)).getText().toString());
    }

    @Test
    public void commentsShowAndOnePostedIsThereOnTheNextRead() throws Exception {
        signIn();
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        watch.findViewById(R.id.core_playback_comments).performClick();
        RecyclerView list = watch.findViewById(R.id.comments_panel_list);
        String first = StandIn.data("comments").getJSONObject("comments").getJSONArray("klSourdough")
                .getJSONObject(0).getString("text");
        scrollTo(list, first);
        assertNotNull(Screen.find(list, first));

        String mine = "Posted from the watch screen at " + System.currentTimeMillis();
        watch.findViewById(R.id.comments_panel_add).performClick();
        compose(mine);
        runUntil(() -> Screen.find(list, mine) != null);
        assertNotNull(Screen.find(list, mine));
        List<CommentItem> read = YouTubeServiceManager.instance().getCommentsService()
                .getCommentsObserve("video:klSourdough").blockingFirst().getComments();
        assertTrue(read.stream().anyMatch(item -> mine.equals(item.getMessage())));

        // A reply to a comment comes in under it.
        scrollTo(list, first);
        ((View) Screen.find(list, first).getParent()).findViewById(R.id.comment_reply).performClick();
        String reply = "A reply from the watch screen at " + System.currentTimeMillis();
        compose(reply);
        scrollTo(list, reply);
        assertNotNull(Screen.find(list, reply));
    }

    @Test
    public void aLiveVideosChatListsItsMessagesAndOneSentShows() throws Exception {
        signIn();
        MobilePlaybackActivity watch = watch("https://www.youtube.com/watch?v=onLiveLaunc");
        View chat = watch.findViewById(R.id.mobile_player_chat);
        runUntil(() -> chat.getVisibility() == View.VISIBLE);
        chat.performClick();
        RecyclerView list = watch.findViewById(R.id.comments_panel_list);
        String first = StandIn.data("account").getJSONObject("chat").getJSONArray("onLiveLaunc").getJSONArray(0).getString(1);
        runUntil(() -> Screen.find(list, first) != null);
        assertNotNull(Screen.find(list, first));

        String mine = "Sent from the watch screen at " + System.currentTimeMillis();
        watch.findViewById(R.id.comments_panel_add).performClick();
        compose(mine);
        scrollTo(list, mine);
        assertNotNull(Screen.find(list, mine));
    }

    @Test
    public void aForeignCommentIsTranslated() throws Exception {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        // The device's language detection, which has no model here: German words are German.
        watch.getSystemService(TextClassificationManager.class).setTextClassifier(new TextClassifier() {
            @Override
            public TextLanguage detectLanguage(TextLanguage.Request request) {
                boolean german = request.getText().toString().contains("Rezept");
                return new TextLanguage.Builder().putLocale(ULocale.forLanguageTag(german ? "de" : "en"), 1f).build();
            }
        });
        String german = "Danke f\u00fcr dieses Rezept, mein erstes Brot war perfekt.";
        watch.findViewById(R.id.core_playback_comments).performClick();
        RecyclerView list = watch.findViewById(R.id.comments_panel_list);
        scrollTo(list, german);
        View row = (View) Screen.find(list, german).getParent();
        TextView offer = row.findViewById(R.id.comment_translate);
        assertEquals(watch.getString(R.string.mobile_comments_translate, CommentTranslator.targetName(watch)), offer.getText().toString());
        offer.performClick();
        TextView translation = row.findViewById(R.id.comment_translation);
        runUntil(() -> translation.getVisibility() == View.VISIBLE);
        assertEquals(CommentTranslator.translate(german, CommentTranslator.targetLanguage(watch)), translation.getText().toString());
    }

    @Test
    public void transcriptFollowsPlaybackAndATappedLineSeeks() {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        watch.getSharedPlayer().pause();
        watch.getSharedPlayer().seekTo(5000);
        watch.findViewById(R.id.core_playback_transcript).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.transcript_sheet_list);
        runUntil(() -> child(list, View::isSelected) != null);
        View said = child(list, View::isSelected);
        assertEquals("0:04", ((TextView) said.findViewById(R.id.transcript_row_time)).getText().toString());

        child(list, row -> "0:08".contentEquals(((TextView) row.findViewById(R.id.transcript_row_time)).getText())).performClick();
        runUntil(() -> watch.getSharedPlayer().getCurrentPosition() == 8000);
        assertEquals(8000, watch.getSharedPlayer().getCurrentPosition());
        runUntil(() -> "0:08".contentEquals(((TextView) child(list, View::isSelected).findViewById(R.id.transcript_row_time)).getText()));
        assertEquals("0:08", ((TextView) child(list, View::isSelected).findViewById(R.id.transcript_row_time)).getText().toString());
    }

    @Test
    public void aSongsLyricsShowOnTheirCurrentLine() {
        MobilePlaybackActivity watch = watchLoaded("https://www.youtube.com/watch?v=mvNovaTide1");
        View button = watch.findViewById(R.id.mobile_watch_music);
        runUntil(() -> button.getVisibility() == View.VISIBLE);
        watch.getSharedPlayer().pause();
        watch.getSharedPlayer().seekTo(37000);
        button.performClick();
        LinearLayout lines = ShadowDialog.getLatestDialog().findViewById(R.id.lyrics_sheet_lines);
        runUntil(() -> lines.getChildCount() > 4 && sung((TextView) lines.getChildAt(4)));
        // The line at 0:37 is sung word by word: its words so far in the current colour, the lines around it not.
        assertEquals("Oh the tide comes in", ((TextView) lines.getChildAt(4)).getText().toString());
        assertTrue(sung((TextView) lines.getChildAt(4)));
        assertTrue(!sung((TextView) lines.getChildAt(3)) && !sung((TextView) lines.getChildAt(5)));
    }

    @Test
    public void askAsksForAKeyThenAnswersWithATappableTime() {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        watch.findViewById(R.id.mobile_watch_ask).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout chat = sheet.findViewById(R.id.ask_sheet_list);
        assertNotNull(Screen.find(chat, watch.getString(R.string.mobile_ask_setup)));

        sheet.findViewById(R.id.ask_sheet_input).performClick();
        compose("AIzaSyStandinTestKey0123456789abcdefghi");
        sheet.findViewById(R.id.ask_sheet_input).performClick();
        compose("When is the starter check?");
        TextView[] answer = new TextView[1];
        runUntil(() -> (answer[0] = (TextView) child(chat, view -> view instanceof TextView
                && ((TextView) view).getText() instanceof Spanned
                && ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), ClickableSpan.class).length > 0)) != null);
        Spanned text = (Spanned) answer[0].getText();
        ClickableSpan time = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("0:04", text.subSequence(text.getSpanStart(time), text.getSpanEnd(time)).toString());
        time.onClick(answer[0]);
        runUntil(() -> Math.abs(watch.getSharedPlayer().getCurrentPosition() - 4000) < 1000);
        assertTrue(Math.abs(watch.getSharedPlayer().getCurrentPosition() - 4000) < 1000);
    }

    @Test
    public void subtitlesShowInTheStoredStyleWithATranslatedSecondLine() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("watch_captions", true).putString("dual_caption_language", "de").commit();
        SubtitleStyle yellow = SubtitleStyle.presets().get(2);
        PlayerData.instance(app).setSubtitleStyle(yellow);
        MobilePlaybackActivity watch = watch(SOURDOUGH);
        SubtitleView view = watch.findViewById(R.id.core_playback_subtitles);
        Field cues = SubtitleView.class.getDeclaredField("cues");
        cues.setAccessible(true);
        CharSequence[] shown = new CharSequence[1];
        runUntil(() -> {
            try {
                List<?> now = (List<?>) cues.get(view);
                shown[0] = now == null || now.isEmpty() ? null : ((Cue) now.get(0)).text;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return shown[0] != null && shown[0].toString().contains("\n");
        });
        List<String> lines = Arrays.asList(shown[0].toString().split("\n"));
        assertTrue(lines.toString(), lines.contains("Sauerteig von Grund in 24 Stunden")
                || lines.contains("Ein ganzer Tag von Sauerteig: Anstellgut Kontrolle, autolyse, Falten, Formen und ein bedeckter Backen."));
        int styleColor = ContextCompat.getColor(watch, yellow.subsColorResId);
        ForegroundColorSpan second = ((Spanned) shown[0]).getSpans(0, shown[0].length(), ForegroundColorSpan.class)[0];
        assertEquals(styleColor & 0xD9FFFFFF, second.getForegroundColor());
        Field style = SubtitleView.class.getDeclaredField("style");
        style.setAccessible(true);
        assertEquals(styleColor, ((androidx.media3.ui.CaptionStyleCompat) style.get(view)).foregroundColor);
    }

    @Test
    public void filmstripShowsTheStoryboardFrameWhileSeeking() {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        watch.getSharedPlayer().pause();
        View seek = watch.findViewById(R.id.core_playback_seek);
        SeekFilmstrip strip = watch.findViewById(R.id.core_playback_filmstrip);
        long now = SystemClock.uptimeMillis();
        float y = seek.getHeight() / 2f;
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seek.getWidth() / 4f, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f, y, 0));
        assertEquals(View.VISIBLE, strip.getVisibility());
        Bitmap[] frame = new Bitmap[1];
        runUntil(() -> {
            if (strip.getWidth() == 0) {
                return false;
            }
            frame[0] = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
            strip.draw(new Canvas(frame[0]));
            int pixel = frame[0].getPixel(frame[0].getWidth() / 2, frame[0].getHeight() / 2);
            return (pixel & 0xFFFFFF) != 0;
        });
        int pixel = frame[0].getPixel(frame[0].getWidth() / 2, frame[0].getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), (pixel & 0xFFFFFF) != 0);
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, seek.getWidth() / 2f, y, 0));
        assertEquals(View.GONE, strip.getVisibility());
        assertTrue(Math.abs(watch.getSharedPlayer().getCurrentPosition() - 1122_000 / 2) < 60_000);
    }

    @Test
    public void aLikeShowsAtOnceAndIsTheAccountsOnTheNextRead() throws Exception {
        signIn();
        String link = "https://www.youtube.com/watch?v=klRamenBowl";
        MobilePlaybackActivity watch = watchLoaded(link);
        TextView count = watch.findViewById(R.id.core_playback_like_count);
        runUntil(() -> count.length() > 0);
        View like = watch.findViewById(R.id.mobile_watch_like);
        boolean before = like.isSelected();
        like.performClick();
        assertEquals(!before, like.isSelected());
        long sent = System.currentTimeMillis() + 3000;
        runUntil(() -> System.currentTimeMillis() > sent); // the rating goes out meanwhile
        leave();
        mScreens.clear();
        MobilePlaybackActivity again = watch(link);
        View likeAgain = again.findViewById(R.id.mobile_watch_like);
        runUntil(() -> ((TextView) again.findViewById(R.id.core_playback_like_count)).length() > 0);
        assertEquals(!before, likeAgain.isSelected());
        // The stand-in keeps the account's likes until it stops: the like goes back for the next run.
        StandIn.signIn();
        WebSession.post(before ? "like/like" : "like/removelike",
                new JSONObject().put("target", new JSONObject().put("videoId", "klRamenBowl")));
        StandIn.signOut();
    }

    @Test
    public void saveTicksTheVideoIntoAPlaylistAndDownloadOffersItsStreams() throws Exception {
        signIn();
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        String mine = null;
        JSONArray playlists = StandIn.data("channels").getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            if (StandIn.data("account").getJSONObject("me").getString("id").equals(playlists.getJSONObject(i).getString("channel"))) {
                mine = playlists.getJSONObject(i).getString("title");
            }
        }
        ListView saved = saveDialog(watch);
        assertEquals(mine, ((TextView) saved.getChildAt(0)).getText().toString());
        boolean before = saved.isItemChecked(0);
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        long sent = System.currentTimeMillis() + 3000;
        runUntil(() -> System.currentTimeMillis() > sent); // the edit goes out meanwhile
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(!before, saveDialog(watch).isItemChecked(0));
        ShadowDialog.getLatestDialog().dismiss();

        View download = watch.findViewById(R.id.mobile_watch_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfoObserve("klSourdough").blockingFirst();
        int streams = DownloadOptions.build(info.getAdaptiveFormats(), info.getUrlFormats()).size();
        assertTrue(streams > 0);
        assertEquals(streams, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void aDownloadPlayedFromItsFileShowsItsSavedSubtitles() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("watch_captions", true).commit();
        DownloadSubtitles.setLanguage(app, "en");
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        screen.setTheme(R.style.Theme_App);
        DownloadPicker.show(screen, Video.from("onMoonPhase"), -1);
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadItem item = DownloadRegistry.instance(app).itemsNewestFirst().get(0);
        runUntil(() -> item.isDone() && DownloadSubtitles.find(app, "onMoonPhase") != null);

        // Played from its file, as the Downloads tab plays it, by a player of this test's app.
        MiniPlayerBridge.close();
        Video video = Video.from("onMoonPhase");
        video.localUri = item.outputUri;
        PlaybackPresenter.instance(app).openVideo(video);
        mScreens.add(Robolectric.buildActivity(MobilePlaybackActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup());
        Player player = mScreens.get(0).get().getSharedPlayer();
        runUntil(() -> player.getPlaybackState() >= Player.STATE_READY);
        // Robolectric's audio output takes a file's sound at once: the player is held at the file's first line, the title.
        player.pause();
        player.seekTo(1000);
        runUntil(() -> !player.getCurrentCues().cues.isEmpty());
        assertEquals("Why the Moon has phases (not Earth's shadow)", player.getCurrentCues().cues.get(0).text.toString());
    }

    /** Taps Save and gives the list of the account's playlists that comes up. */
    private static ListView saveDialog(MobilePlaybackActivity watch) {
        Dialog shown = ShadowDialog.getLatestDialog();
        watch.findViewById(R.id.mobile_watch_save).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildCount() > 0);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void moreVideosComeUpWhenThePlayerIsDraggedUp() {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        RecyclerView more = watch.findViewById(R.id.mobile_more_videos_list);
        runUntil(() -> more.getAdapter().getItemCount() > 0);
        View player = watch.findViewById(R.id.core_playback_player);
        long now = SystemClock.uptimeMillis();
        float x = player.getWidth() / 2f;
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, player.getHeight() - 5, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 5, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 5, 0));
        View panel = watch.findViewById(R.id.core_playback_more);
        runUntil(() -> panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0);
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertTrue(more.getChildCount() > 0);
    }

    @Test
    public void theLockHidesTheControlsLeavingTheWatchedBarUntilItUnlocks() {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        View controls = watch.findViewById(R.id.core_playback_controls);
        View unlock = watch.findViewById(R.id.core_playback_unlock);
        watch.findViewById(R.id.core_playback_lock).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, unlock.getVisibility());
        runUntil(() -> unlock.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.core_playback_watched).getVisibility());
        View player = watch.findViewById(R.id.core_playback_player);
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void hypePointsAndTheMostReplayedCurveShow() throws Exception {
        MobilePlaybackActivity watch = watchLoaded(SOURDOUGH);
        String hype = watch.getString(R.string.mobile_watch_hype, String.format(Locale.US, "%,d", video("klSourdough").getInt("hype")));
        TextView meta = watch.findViewById(R.id.core_playback_meta);
        View curve = watch.findViewById(R.id.core_playback_replayed);
        runUntil(() -> meta.getText().toString().contains(hype) && curve.getVisibility() == View.VISIBLE);
        assertTrue(meta.getText().toString(), meta.getText().toString().contains(hype));
        assertEquals(View.VISIBLE, curve.getVisibility());
    }

    @Test
    public void theButtonsAndTheSeekRowFollowTheSettings() {
        Context app = RuntimeEnvironment.getApplication();
        WatchLook.setWatchOrder(app, Arrays.asList("mobile_watch_share", "mobile_watch_like", "mobile_watch_save"));
        WatchLook.setShown(app, "mobile_watch_save", false);
        com.valvitra.mobile.ui.common.SeekStyle.setPill(app, false);
        MobilePlaybackActivity watch = watch(SOURDOUGH);
        View share = watch.findViewById(R.id.mobile_watch_share);
        ViewGroup row = (ViewGroup) share.getParent();
        View like = (View) watch.findViewById(R.id.mobile_watch_like).getParent();
        assertEquals(0, row.indexOfChild(share));
        assertEquals(1, row.indexOfChild(like));
        assertEquals(View.GONE, watch.findViewById(R.id.mobile_watch_save).getVisibility());
        assertEquals(ContextCompat.getDrawable(watch, R.drawable.bg_seek_band).getConstantState(),
                watch.findViewById(R.id.core_playback_seek_row).getBackground().getConstantState());
    }

    @Test
    public void aPicturePickedForTheSeekHandleIsTheSeekBarsThumbUntilSwitchedOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File storage = Files.createTempDirectory("storage").toFile();
        StandInStorage.install(storage);
        Bitmap blue = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(storage, "blue.png"))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Customize's switch opens SeekThumb's screen, whose picker answers with the picture.
        SeekThumb.setType(app, SeekThumb.PICTURE);
        Activity pick = Robolectric.buildActivity(SeekThumb.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(pick).getNextStartedActivityForResult();
        shadowOf(pick).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(StandInStorage.document("blue.png", false)));

        MobilePlaybackActivity watch = watch(SOURDOUGH);
        SeekBar seek = watch.findViewById(R.id.core_playback_seek);
        Drawable dot = JoytubeXmas.seekThumb(watch);
        assertEquals(dot.getIntrinsicHeight(), seek.getThumb().getIntrinsicHeight());
        assertEquals(Color.BLUE, centre(seek.getThumb()));
        // Switched off while away, the default handle in the progress colour is back on return.
        SeekThumb.setType(app, SeekThumb.DOT);
        mScreens.get(0).pause().resume();
        assertTrue(((BitmapDrawable) dot).getBitmap().sameAs(((BitmapDrawable) seek.getThumb()).getBitmap()));
        assertEquals(seek.getProgressTintList(), seek.getThumbTintList());
    }

    private static int centre(Drawable drawable) {
        Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        drawable.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }
}
