/*
 * Music mode of the app, built as static state and entry points. It opens the music screen from
 * links, shortcuts or the video side, loads and caches the home feed on worker pools, and turns
 * MusicApi items into Video objects for PlaybackPresenter. Each song that starts goes through
 * learn(), which records plays and skips and fetches a radio batch into sBatch. The static
 * initializer hooks isMusic, the volume and the next-song choice into the shared playback
 * controllers, so the following song comes from the queue, the batch or, offline, from downloads
 * and cached songs. History, skips, resume state and all settings live in the "meetune"
 * SharedPreferences, as JSON strings or plain values.
 */
package com.valvitra.mobile.ui.meetune;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoStateController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.utils.LoadFailure;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadJob;
import com.valvitra.mobile.downloads.DownloadOptions;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.downloads.DownloadsBridge;
import com.valvitra.mobile.player.Media3PlayerCache;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.BrandLabel;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.NowPlayingWidget;
import com.valvitra.mobile.ui.signin.WebSignInState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** MeeTune: the YouTube Music side of the app. Home, search results,
 *  playback, radio batches, downloads and the MeeTune settings. */
public final class MeeTune {
    private MeeTune() {}

    /**
     * Results from the worker pools come back to the main thread through this handler before they
     * update the cached home, run waiting callbacks or reach an activity.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern MUSIC_LINK = Pattern.compile("https?://music\\.youtube\\.com/\\S*");

    /** Application context, set once a song is learned; used by the next-song hook. */
    private static Context sApp;

    /** Opens a music.youtube.com link (the intent's data, or one found in
     *  shared text) in MeeTune. False when the intent holds no such link. */
    public static boolean openLink(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The intent's data URI wins, and the shared text is searched only when the intent carries
        // no data at all.
        if (uri == null && text != null) {
            Matcher matcher = MUSIC_LINK.matcher(text);
            if (matcher.find()) {
                uri = Uri.parse(matcher.group());
            }
        }
        // Any other host, or no host, makes this return false and leaves the intent to the caller.
        if (uri == null || !"music.youtube.com".equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        String list = uri.getQueryParameter("list");
        // Only watch paths give a video id; e.g. /watch?v=abc&list=xyz plays abc with playlist
        // xyz, while /playlist?list=xyz opens the page VL plus xyz and /browse/ or /channel/ links
        // open their last path segment.
        String videoId = path.startsWith("/watch") ? uri.getQueryParameter("v") : null;
        if (path.startsWith("/playlist") && list != null) {
            openOnReturn("VL" + list);
        } else if (path.startsWith("/browse/") || path.startsWith("/channel/")) {
            openOnReturn(uri.getLastPathSegment());
        }
        // Clearing sHome makes the next home load fetch fresh rows; the page stored by
        // openOnReturn waits in sOpenOnReturn until takeOpenOnReturn hands it out once.
        sHome = null;
        // NEW_TASK is added because the context passed in need not be an activity, and starting an
        // activity from another context requires it.
        context.startActivity(new Intent(context, MeeTuneActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Playback is started right after the screen is requested, without waiting for it to
        // appear.
        if (videoId != null) {
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.SONG;
            item.videoId = videoId;
            item.playlistId = list;
            play(context, item);
        }
        return true;
    }

    static void pinShortcut(Activity activity) {
        // When pinning is refused, a snackbar with the shortcut summary is shown instead.
        if (!AppShortcuts.pinMeeTune(activity)) {
            MobileSnackbar.show(activity, R.string.meetune_home_shortcut_summary);
        }
    }

    /**
     * Unlike open(), starts the music screen at once with no blur and no transition animation, and
     * leaves the home hint as it is; the fresh home load starts before the activity asks for it.
     */
    public static void openFromShortcut(Activity activity) {
        sHome = null;
        prefetch(activity);

        // Passing false pauses the loaded item only when it is not a song, so music keeps playing
        // across the switch while a plain video stops.
        pausePlaying(false);
        activity.startActivity(new Intent(activity, MeeTuneActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    /** Switches from MeeTube to MeeTune, with a fresh home. */
    public static void open(Activity activity) {
        // sHome is dropped first so prefetch cannot find a still fresh cached home and return
        // early; the new load runs while the blur animates.
        sHome = null;
        // Switching once counts as having seen the home hint, so homeHint() is false from now on.
        closeHomeHint(activity);
        prefetch(activity);

        // A plain video that is playing is paused before the switch.
        pausePlaying(false);
        // The activity is started only from the blur's end callback, about 190 ms after the tap.
        blurAway(activity, () -> {
            activity.startActivity(new Intent(activity, MeeTuneActivity.class));
            activity.overridePendingTransition(
                    R.anim.meetune_switch_enter, R.anim.mobile_stay);
        });
    }

    /** Back across to MeeTube. */
    static void leave(Activity activity) {
        // Leaving dismisses the hint that points back to the video side for good.
        closeMeeTubeHint(activity);

        blurAway(activity, () -> {
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing browse activity forward instead
            // of stacking a new one, and finish() takes this screen out of the task.
            activity.startActivity(new Intent(activity, MobileBrowseActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            activity.finish();
            activity.overridePendingTransition(0, R.anim.mobile_fade_out);
        });
    }

    /** Pause whatever is currently loaded, if it is the given kind
     *  (music or not). */
    private static void pausePlaying(boolean music) {
        Video video = MiniPlayerBridge.getVideo();
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        // Both the video and the player come from MiniPlayerBridge; if either is null, nothing is
        // paused.
        if (video != null && player != null && isMusic(video) == music) {
            player.pause();
        }
    }

    /** The leaving screen fades and blurs out, then {@code then} runs. */
    private static void blurAway(Activity activity, Runnable then) {
        View content = activity.findViewById(android.R.id.content);
        // A second tap during the blur must not start another switch.
        if (content.getTag(R.id.meetune_switching) != null) {
            return;
        }
        // The switching tag stays set until the observer below sees the activity stopped and then
        // resumed, so every tap in between is ignored.
        content.setTag(R.id.meetune_switching, true);
        // The blur radius scales with density: on a 3x screen the peak is 66 px, reached at t = 1
        // together with an alpha of 0.25.
        float density = content.getResources().getDisplayMetrics().density;
        float blur = 22f * density;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(190);
        anim.setInterpolator(Motion.EMPHASIZED_ACCELERATE);
        anim.addUpdateListener(anim1 -> {
            float t = (float) anim1.getAnimatedValue();
            content.setAlpha(1f - 0.75f * t);
            // RenderEffect exists only from Android 12 (S); older devices get the fade alone, and
            // values of t at or below 0.01 set no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && t > 0.01f) {
                content.setRenderEffect(RenderEffect.createBlurEffect(
                        blur * t, blur * t, Shader.TileMode.CLAMP));
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                then.run();
            }
        });
        // Once the screen was left and comes back, it is restored.
        ((LifecycleOwner) activity).getLifecycle().addObserver(
                new DefaultLifecycleObserver() {
                    // Only a resume that follows onStop restores the screen, so a resume arriving
                    // before the switch has taken effect leaves the faded content alone.
                    private boolean mLeft;
                    @Override
                    public void onStop(LifecycleOwner owner) {
                        mLeft = true;
                    }
                    @Override
                    public void onResume(LifecycleOwner owner) {
                        if (!mLeft) {
                            return;
                        }
                        // The observer removes itself, so each blurAway restores at most once; it
                        // clears the switching tag so another switch can start and hands the
                        // content to Motion.frostIn.
                        owner.getLifecycle().removeObserver(this);
                        content.setTag(R.id.meetune_switching, null);
                        Motion.frostIn(content);
                    }
                });
        anim.start();
    }

    // -- account ------------------------------------------------------------

    static String account(Context context) {
        // The selected sign-in slot as text, or an empty string when signed out or when the
        // no-account option is on; prefetch compares it with sHomeAccount to tell whether the
        // cached home belongs to the current account.
        return signedIn(context) ? String.valueOf(WebSignInState.selectedSlot(context)) : "";
    }

    static boolean signedIn(Context context) {
        // A stored no_account flag makes this false even while WebSignInState reports a sign-in.
        return WebSignInState.isSignedIn(context) && !noAccount(context);
    }

    static boolean noAccount(Context context) {
        return prefs(context).getBoolean("no_account", false);
    }

    static void setNoAccount(Context context, boolean on) {
        prefs(context).edit().putBoolean("no_account", on).apply();
    }

    // -- home ------------------------------------------------------------

    private static final ExecutorService WORKER = Executors.newFixedThreadPool(3);

    public static void prefetch(Context context) {
        // The application context is captured so the worker task does not hold on to the calling
        // activity.
        Context app = context.getApplicationContext();
        String account = account(app);
        // A recent home of the same account is reused.
        if ((sHome != null && account.equals(sHomeAccount)
                && (System.currentTimeMillis() - sHomeAt) < HOME_FRESH_MS) || sHomeLoading) {
            return;
        }
        // Only one home load runs at a time; the flag is cleared only inside the main-thread post
        // below, so a failed load also releases the waiting callers and lets the next prefetch try
        // again.
        sHomeLoading = true;
        WORKER.execute(() -> {
            // A one-element array lets home() hand the first HomePage, with its chips and
            // continuation token, out of the worker lambda, which cannot assign a captured local.
            MusicApi.HomePage[] first = new MusicApi.HomePage[1];
            List<MeeTuneAdapter.Row> rows = null;
            try {
                rows = MeeTuneAdapter.rows(home(app, first), false, true);
            } catch (Exception e) {
                // The waiting callers get whatever home there is.
            }
            // A failure leaves rows null, so the cached home, its time and account stay as they
            // were and the waiting callers get the previous sHome, which may be null.
            List<MeeTuneAdapter.Row> result = rows;
            MAIN.post(() -> {
                sHomeLoading = false;
                if (result != null) {
                    sHome = result;
                    sHomeAt = System.currentTimeMillis();
                    // account was read before the load started, so rows are stamped with the
                    // account they were fetched for; a home() waiter that sees a different account
                    // triggers a reload.
                    sHomeAccount = account;
                    sHomeChips = first[0].chips;
                }
                // The waiting list is copied and cleared before any waiter runs, because a waiter
                // may call home() again and add a new waiter for the next load.
                List<Runnable> waiting = new ArrayList<>(sHomeWaiting);
                sHomeWaiting.clear();
                for (Runnable r : waiting) {
                    r.run();
                }
                // Further pages are fetched only after the first rows were delivered, and they are
                // appended to this same list object.
                if (result != null) {
                    more(app, result, first[0].next);
                }
            });
        });
    }

    /**
     * Upper bound on continuation pages that more() appends after the first home page.
     */
    private static final int HOME_PAGES = 6;
    /**
     * Only the newest 30 history entries are put into AVOID; older plays may come back in radio
     * batches.
     */
    private static final int AVOID_HISTORY = 30;
    /**
     * A cached home younger than ten minutes (600000 ms) is reused by prefetch for the same
     * account.
     */
    private static final long HOME_FRESH_MS = 10 * 60 * 1000L;

    /** Loads up to HOME_PAGES further home pages and appends them to the
     *  shown rows. Stops as soon as sHome is replaced. */
    private static void more(Context app, List<MeeTuneAdapter.Row> target, String token) {
        // A null token means the first page had no continuation, so nothing more is loaded.
        if (token == null) {
            return;
        }
        WORKER.execute(() -> {
            String next = token;
            // sHome is compared by identity before each page: a refresh or a new load replaces
            // sHome, and the old chain stops after its current request; at most HOME_PAGES (6)
            // pages are added.
            for (int page = 0; page < HOME_PAGES && next != null && sHome == target; page++) {
                List<MeeTuneAdapter.Row> rows;
                try {
                    MusicApi.HomePage home = MusicApi.home(app, null, next);
                    shuffle(home.shelves);
                    rows = MeeTuneAdapter.rows(home.shelves, false, false);
                    next = home.next;
                } catch (Exception e) {
                    // A failed page ends the chain silently; rows appended before it stay.
                    return;
                }
                MAIN.post(() -> {
                    // Checked again on the main thread, because sHome may have been replaced while
                    // the page was loading; empty pages are not announced.
                    if (sHome == target && !rows.isEmpty()) {
                        // Appending into target changes the list already handed to consumers, so a
                        // later home() call that reuses sHome sees every page, while sHomeMore
                        // receives only the new rows.
                        target.addAll(rows);
                        Consumer<List<MeeTuneAdapter.Row>> consumer = sHomeMore;
                        if (consumer != null) {
                            consumer.accept(rows);
                        }
                    }
                });
            }
        });
    }

    /** Mixes the items inside shelves of more than two items; smaller
     *  shelves keep their order. */
    private static void shuffle(List<MusicApi.Shelf> shelves) {
        // Example: a shelf of three items is put in random order, a shelf of two keeps its order,
        // and a shelf with null items is skipped.
        for (MusicApi.Shelf shelf : shelves) {
            if (shelf.items != null && shelf.items.size() > 2) {
                Collections.shuffle(shelf.items);
            }
        }
    }

    /**
     * Delivers home rows to the consumer on the main thread: at once from the cache when it
     * belongs to the current account, otherwise once the running or new load finishes. A refresh
     * drops the cache first, so the wait yields new rows.
     */
    static void home(Activity activity, boolean refresh,
            Consumer<List<MeeTuneAdapter.Row>> consumer) {
        String account = account(activity);
        if (refresh) {
            sHome = null; // the user asked to see fresh stuff
        } else if (sHome != null && account.equals(sHomeAccount)) {
            consumer.accept(sHome);
            // After cached rows are delivered, prefetch reloads only when they are older than
            // HOME_FRESH_MS or when the account differs.
            prefetch(activity);
            return;
        }
        prefetch(activity);
        // The waiter runs inside prefetch's main-thread post and does nothing for a finishing or
        // destroyed activity, so a closed screen never receives rows.
        sHomeWaiting.add(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (sHome != null && !account.equals(sHomeAccount)) {
                home(activity, true, consumer); // account switched mid-wait
                return;
            }
            // sHome may still be null here when the load failed and nothing was cached, so the
            // consumer can receive null.
            consumer.accept(sHome);
        });
    }

    /**
     * Rows shown as home; null means no home is cached. more() appends to this exact list and uses
     * its identity to tell whether the list is still current.
     */
    private static List<MeeTuneAdapter.Row> sHome;
    /**
     * Wall-clock time of the last successful home load, compared with HOME_FRESH_MS.
     */
    private static long sHomeAt;
    /**
     * The account() value the cached home was loaded for.
     */
    private static String sHomeAccount = "";
    /**
     * True from the start of a home load until its main-thread post runs.
     */
    private static boolean sHomeLoading;
    /**
     * Callbacks from home() waiting for the running load; drained once per load, on the main
     * thread.
     */
    private static final List<Runnable> sHomeWaiting = new ArrayList<>();
    /**
     * Chips of the first page of the last successful home load.
     */
    static List<MusicApi.Item> sHomeChips = new ArrayList<>();
    /** Receives the rows of each further home page. */
    static Consumer<List<MeeTuneAdapter.Row>> sHomeMore;

    /** Extra shelves may be late or lost: the home waits for them only
     *  this long. */
    private static final long HOME_EXTRAS_WAIT_MS = 4000;
    /**
     * A cached pool gives the moods browse and each artist radio their own thread, so they run
     * alongside the main home request, which itself runs on WORKER.
     */
    private static final ExecutorService HOME_EXTRAS = Executors.newCachedThreadPool();

    private static List<MusicApi.Shelf> home(Context app, MusicApi.HomePage[] first)
            throws Exception {
        // One deadline, started before the main request, bounds all the extra waits together; if
        // the main home itself takes five seconds, left() returns 0 and only extras that are
        // already done are used.
        long deadline = System.currentTimeMillis() + HOME_EXTRAS_WAIT_MS;
        // The mood grid comes from a browse endpoint of its own.
        Future<List<MusicApi.Shelf>> moods = HOME_EXTRAS.submit(() ->
                MusicApi.browse(app, "FEmusic_moods_and_genres", null));
        // One shelf per recently played artist.
        List<Future<MusicApi.Shelf>> rest = becauseYouPlayed(app);

        List<MusicApi.Shelf> shelves;
        // The main request runs on this thread while the extras load; if it throws, the exception
        // reaches prefetch and the extras are not used.
        first[0] = MusicApi.home(app, null, null);
        shelves = first[0].shelves;

        try {
            // Only the first shelf that allMoods() accepts is retitled, pointed at the full moods
            // page and appended; a timeout or error cancels the request and the home goes on
            // without it.
            for (MusicApi.Shelf mood : moods.get(left(deadline), TimeUnit.MILLISECONDS)) {
                if (mood.allMoods()) {
                    mood.title = app.getString(R.string.meetune_mood);
                    // "More" opens the whole moods and genres page.
                    mood.moreBrowseId = "FEmusic_moods_and_genres";
                    mood.moreParams = null;
                    shelves.add(mood);
                    break;
                }
            }
        } catch (Exception ignored) {
            moods.cancel(true);
        }
        // Items inside each shelf are mixed, the mood grid's too when it has more than two; the
        // artist shelves added next keep the order from their radio.
        shuffle(shelves);
        // The artist shelves go before a trailing mood grid.
        int at = shelves.isEmpty() || !shelves.get(shelves.size() - 1).allMoods()
                ? shelves.size() : shelves.size() - 1;
        // Example: five shelves with the mood grid last give at = 4, so two artist shelves land at
        // 4 and 5 and the grid moves to 6.
        for (Future<MusicApi.Shelf> extra : rest) {
            try {
                // Each future gets only the time that is left; a null shelf, one with fewer than
                // four new songs, is dropped, and a late or failed one is cancelled without
                // failing the home.
                MusicApi.Shelf shelf = extra.get(left(deadline), TimeUnit.MILLISECONDS);
                if (shelf != null) {
                    shelves.add(at++, shelf);
                }
            } catch (Exception ignored) {
                // A late shelf is not the home's problem.
                extra.cancel(true);
            }
        }
        return shelves;
    }

    private static long left(long deadline) {
        // Never negative, so once the deadline has passed get() returns only results that are
        // already done and otherwise times out at once.
        return Math.max(0, deadline - System.currentTimeMillis());
    }

    /** Radio shelves for up to three different artists among the
     *  twenty most recently played songs. */
    private static List<Future<MusicApi.Shelf>> becauseYouPlayed(Context app) {
        List<Future<MusicApi.Shelf>> result = new ArrayList<>();
        List<MusicApi.Shelf> history = history(app);
        if (history.isEmpty()) {
            return result;
        }
        // history() returns at most one shelf, newest first, so item 0 is the song played last.
        List<MusicApi.Item> recent = history.get(0).items;
        // Every id in the stored history, not only the first twenty, is excluded from the radio
        // shelves.
        Set<String> seenIds = new HashSet<>();
        for (MusicApi.Item item : recent) {
            seenIds.add(item.videoId);
        }
        Set<String> artists = new HashSet<>();
        // Walks the twenty newest entries and stops once three shelves are scheduled; artists are
        // compared in lowercase, and an entry with no artist counts as its own artist through its
        // videoId.
        for (int i = 0; i < recent.size() && i < 20 && result.size() < 3; i++) {
            MusicApi.Item item = recent.get(i);
            // Entries without a title and local files are skipped before artists.add runs; a
            // repeated artist is skipped because add returns false.
            if (item.title == null || MeeTuneLocal.is(item.videoId)
                    || !artists.add(item.artist != null ? item.artist.toLowerCase(Locale.ROOT)
                            : item.videoId)) {
                continue;
            }
            // Radio songs already in the history are left out.
            result.add(HOME_EXTRAS.submit(() -> {
                MusicApi.Shelf shelf = new MusicApi.Shelf();
                shelf.strapline = app.getString(R.string.meetune_because_played);
                shelf.title = songName(item.title);
                for (MusicApi.Item radio : MusicApi.radio(app, item.videoId,
                        "RDAMVM" + item.videoId)) {
                    // Keeps up to twelve radio songs that are not in the history; with fewer than
                    // four the task returns null and the home leaves the shelf out.
                    if (!seenIds.contains(radio.videoId) && shelf.items.size() < 12) {
                        shelf.items.add(radio);
                    }
                }
                return shelf.items.size() >= 4 ? shelf : null;
            }));
        }
        return result;
    }

    /** The title without bracketed parts and without a leading "X - ". */
    static String songName(String title) {
        // Removes every bracketed part with the spaces before it: "Song (Live) [HD]" becomes
        // "Song".
        String name = title.replaceAll("\\s*[(\\[][^)\\]]*[)\\]]", "").trim();
        // The text after the first " - " is kept when something follows it: "Artist - Song
        // (Official)" gives "Song"; a title that reduces to nothing falls back to the original.
        int dash = name.indexOf(" - ");
        if (dash > 0 && dash + 3 < name.length()) {
            name = name.substring(dash + 3).trim();
        }
        return name.isEmpty() ? title : name;
    }

    /** A home filtered by a chip: its first three pages. */
    static List<MeeTuneAdapter.Row> homeChip(Context context, String params) throws Exception {
        // Runs on the caller's thread and blocks on up to three requests; any failure propagates
        // to the caller.
        MusicApi.HomePage page = MusicApi.home(context, params, null);
        List<MusicApi.Shelf> shelves = new ArrayList<>(page.shelves);
        // The chip params go only to the first request; the next two pages use the continuation
        // token alone.
        for (int i = 0; i < 2 && page.next != null; i++) {
            page = MusicApi.home(context, null, page.next);
            shelves.addAll(page.shelves);
        }
        shuffle(shelves);
        return MeeTuneAdapter.rows(shelves, false, true);
    }

    /** Runs the task off the main thread; the result is delivered on the
     *  main thread unless the activity is gone by then. */
    static <T> void run(Activity activity, Task<T> task, Result<T> result) {
        // Tasks share WORKER's three threads with the home load and history sync, so long tasks
        // can delay one another.
        WORKER.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = task.run();
            } catch (Exception e) {
                error = e;
            }
            T done = value;
            Exception failure = error;
            // On return, either value or error is set, though a task may also return null without
            // error; the result is dropped when the activity is finishing or destroyed by the time
            // the post runs.
            MAIN.post(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    result.done(done, failure);
                }
            });
        });
    }

    /** "X • 60M views" -> 60000000. 0 on anything unparseable. */
    static double views(String genre) {
        if (genre == null) {
            return 0;
        }
        // The pattern is compiled on every call. Trace: "Artist • 1.2M views" gives "1.2" with
        // suffix M, so 1200000; "3,400 views" drops the comma for 3400; the singular "view" also
        // matches.
        Matcher matcher = Pattern.compile(
                "([\\d.,]+)\\s*([KMB]?)\\s+views?", Pattern.CASE_INSENSITIVE)
                .matcher(genre);
        if (!matcher.find()) {
            return 0;
        }
        double value;
        try {
            // A match such as "1.2.3" passes the pattern but fails parsing and yields 0.
            value = Double.parseDouble(matcher.group(1).replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
        switch (matcher.group(2).toUpperCase(Locale.US)) {
            case "K": value *= 1_000; break;
            case "M": value *= 1_000_000; break;
            case "B": value *= 1_000_000_000; break;
            default: break;
        }
        return value;
    }

    // -- playback -----------------------------------------------------------

    static void play(Context context, MusicApi.Item item) {
        play(context, item, 0L);
    }

    /** Plays the song version of a video, from the same position if both
     *  have about the same length. */
    public static void continueAsSong(Context context, Video video, long posMs) {
        // The song version is looked up on WORKER, and play() then runs on the main thread with
        // the start position worked out here.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            // The item starts out as the video itself, so when no song is found or the lookup
            // fails, the video id plays as a song from posMs.
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.SONG;
            item.videoId = video.videoId;
            item.title = video.getTitle();
            item.subtitle = video.getAuthor();
            long pos = Math.max(0, posMs);
            try {
                String[] song = MusicApi.songOf(app, video.videoId);
                if (song != null) {
                    item.videoId = song[0];
                    // The same recording? Then the bar position stands.
                    long songMs = MeeTuneCanvas.durationMs(song[1]);
                    long videoMs = video.getDurationMs();
                    // The position carries over only when both lengths are known and differ by at
                    // most 5000 ms: a 215 s video and a 212 s song keep it, a 240 s video and a
                    // 212 s song start at 0.
                    if (songMs <= 0 || videoMs <= 0 || Math.abs(songMs - videoMs) > 5000) {
                        pos = 0;
                    }
                }
            } catch (Exception e) {
                Log.w("MeeTune", "continueAsSong: no song for " + video.videoId + ": " + e);
            }
            long start = pos;
            MAIN.post(() -> play(context, item, start));
        });
    }

    static void play(Context context, MusicApi.Item item, long pendingPosMs) {
        play(context, item, pendingPosMs, null);
    }

    /** Plays the song; a non-empty {@code after} replaces the queue. */
    static void play(Context context, MusicApi.Item item, long pendingPosMs, List<MusicApi.Item> after) {
        // Items without a video id are ignored.
        if (item.videoId == null) {
            return;
        }
        // Caching the item and its art lets known(), item(), art() and upNext() find title, artist
        // and cover by id later.
        ITEMS.put(item.videoId, item);
        if (item.art != null) {
            ART.put(item.videoId, item.art);
        }
        Video video = video(item);
        // offline() runs before opening, so a downloaded, cached or local copy plays instead of
        // the stream when one exists.
        offline(context, video);
        // sPlaylistId makes isMusic treat every video of this playlist as a song, while sVideoId
        // and SONGS mark this one.
        sPlaylistId = video.playlistId;
        sVideoId = item.videoId;
        SONGS.add(item.videoId);
        video.pendingPosMs = pendingPosMs;
        // With a non-empty list, the shared Playlist is rebuilt: cleared, this video made current,
        // then each item appended through queue(), which flags them fromQueue, so the next-song
        // hook keeps those choices over the radio batch.
        if (after != null && !after.isEmpty()) {
            Playlist playlist = Playlist.instance();
            playlist.clear();
            playlist.setCurrent(video);
            for (MusicApi.Item next : after) {
                queue(context, next, false);
            }
            video.fromQueue = true;
        }
        PlaybackPresenter.instance(context).openVideo(video);
    }

    /** True while a music video is being looked up, for at most 20 s. */
    public static boolean videoSongLoading() {
        // A lookup that never clears the flag stops counting after 20000 ms of elapsed real time.
        return sVideoSongLoading && SystemClock.elapsedRealtime() - sVideoSongLoadingAt < 20000;
    }

    /** The current playback position, from the media session. */
    private static long playingAt() {
        // The position comes from the media session's playback state, not from the player; with no
        // session or no state it is 0.
        MediaSessionCompat session = NowPlayingWidget.session();
        PlaybackStateCompat state = session != null ? session.getController().getPlaybackState() : null;
        if (state == null) {
            return 0;
        }
        long position = state.getPosition();
        // While playing, the stored position is extrapolated: 30000 ms stored 2000 ms ago at speed
        // 1.5 gives 33000 ms.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime())
                    * state.getPlaybackSpeed());
        }
        return Math.max(0, position);
    }

    /**
     * True for ids opened through playVideoSong until hideVideoSong takes them out again.
     */
    public static boolean isVideoSong(Video video) {
        return video != null && VIDEO_SONGS.contains(video.videoId);
    }

    static boolean playingVideoSong(String videoId) {
        return videoId != null && videoId.equals(sVideoId) && VIDEO_SONGS.contains(videoId);
    }

    /** Back from the music video to the song it was opened for. */
    static void hideVideoSong(Activity activity, MusicApi.Item item) {
        // The id leaves VIDEO_SONGS before play(), so offline() may pick a local copy again;
        // without a stored song the clip itself plays on as a plain song.
        MusicApi.Item song = VIDEO_SONG_OF.remove(item.videoId);
        VIDEO_SONGS.remove(item.videoId);
        // The song resumes at the clip's current position from the media session.
        play(activity, song != null ? song : item, playingAt());
    }

    /** Plays the music video of a song: the one YouTube Music links, else
     *  the most viewed of the first six matching video results. */
    static void playVideoSong(Activity activity, MusicApi.Item item) {
        if (item.videoId == null) {
            return;
        }
        // The flag is set before the lookup and videoSongLoading reports it for at most 20 s.
        sVideoSongLoading = true;
        sVideoSongLoadingAt = SystemClock.elapsedRealtime();
        run(activity, () -> {
            // A music video linked by YouTube Music wins; the search below is only the fallback.
            String linked = MusicApi.musicVideo(activity, item.videoId);
            if (linked != null) {
                return linked;
            }
            String artist = item.artist != null ? item.artist : artist(item.subtitle);
            // The title used for matching drops everything from the first bracket on and goes
            // through MeeTuneCanvas.normal; an empty result accepts every hit.
            String title = MeeTuneCanvas.normal(item.title.replaceFirst("\\s*[(\\[].*$", ""));
            // The search query uses the full title plus the artist, taken from the item or from
            // the first part of its subtitle.
            String query = item.title + (artist != null ? " " + artist : "");
            String best = null;
            double bestViews = -1;
            int seen = 0;
            for (MusicApi.Shelf shelf : MusicApi.search(activity, query, MusicApi.FILTERS[2])) {
                for (MusicApi.Item hit : shelf.items) {
                    if (hit.videoId == null) {
                        continue;
                    }
                    // seen counts every hit with an id across all shelves, so only the first six
                    // are weighed; among those whose title matches by MeeTuneCanvas.words the one
                    // with most views wins, and a hit whose views cannot be read scores 0 and
                    // still beats the starting -1.
                    if (seen++ < 6 && (title.isEmpty()
                            || MeeTuneCanvas.words(MeeTuneCanvas.normal(hit.title), title))) {
                        double views = views(hit.subtitle);
                        if (views > bestViews) {
                            best = hit.videoId;
                            bestViews = views;
                        }
                    }
                }
            }
            return best;
        }, (videoId, e) -> {
            // No match clears the flag and a snackbar says there is no music video.
            if (videoId == null) {
                sVideoSongLoading = false;
                MobileSnackbar.show(activity, R.string.meetune_video_song_none);
                return;
            }
            // The clip copies the song's metadata but not its playlistId, so video() derives a
            // radio playlist id from the clip's own id.
            MusicApi.Item clip = new MusicApi.Item();
            clip.title = item.title;
            clip.subtitle = item.subtitle;
            clip.artist = item.artist;
            clip.artistId = item.artistId;
            clip.album = item.album;
            clip.albumId = item.albumId;
            clip.art = item.art;
            clip.videoId = videoId;
            // The flag is cleared here only when the same clip is already playing; otherwise it
            // stays set, and videoSongLoading reports it for at most 20 s.
            if (VIDEO_SONGS.contains(videoId) && videoId.equals(sVideoId)) {
                sVideoSongLoading = false;
            }
            // The clip is registered before play(), so offline() streams it instead of using any
            // local copy of that id.
            VIDEO_SONGS.add(videoId);
            VIDEO_SONG_OF.put(videoId, item);
            // The position carries over only when the song the clip was found for is the current
            // one.
            play(activity, clip, item.videoId.equals(sVideoId) ? playingAt() : 0L);
        });
    }

    /** Stores the song and position to resume; with {@code throttle}, the
     *  same song is saved at most every 10 s. */
    public static void saveResume(Context context, Video video, long posMs, long durationMs, boolean throttle) {
        // Live streams and missing ids are never stored.
        if (video == null || video.videoId == null || video.isLive) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A throttled call for the same song within 10000 ms of the last save is dropped;
        // unthrottled calls and a new song always save and restart the window.
        if (video.videoId.equals(sResumeSaved) && throttle && now - sResumeAt < 10000) {
            return;
        }
        sResumeSaved = video.videoId;
        sResumeAt = now;
        // The last three seconds count as finished: resume from the start.
        long pos = durationMs > 0 && posMs > durationMs - 3000 ? 0 : Math.max(0, posMs);
        // Saved as one JSON string under "resume" with keys v, t, a, art, pos and dur; e.g. pos
        // 178500 of dur 180000 is stored as 0.
        try {
            prefs(context).edit().putString("resume", new JSONObject()
                    .put("v", video.videoId).put("t", video.title).put("a", video.author)
                    .put("art", art(video)).put("pos", pos).put("dur", Math.max(0, durationMs))
                    .toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Null when nothing was saved or the stored string is not valid JSON.
     */
    static JSONObject resumeState(Context context) {
        try {
            String json = prefs(context).getString("resume", null);
            if (json != null) {
                return new JSONObject(json);
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Also puts the saved cover into ART, so art() returns it for this id instead of the default
     * thumbnail address.
     */
    static Video resumeVideo(JSONObject state) {
        Video video = Video.from(state.optString("v"));
        video.title = state.optString("t");
        video.author = state.optString("a");
        String art = state.optString("art", null);
        if (art != null) {
            ART.put(video.videoId, art);
        }
        return video;
    }

    /**
     * Plays the saved song from its saved position; a missing title or author comes back as an
     * empty string from optString.
     */
    public static void resume(Context context) {
        JSONObject state = resumeState(context);
        if (state == null) {
            return;
        }
        MusicApi.Item item = new MusicApi.Item();
        item.videoId = state.optString("v");
        item.title = state.optString("t");
        item.subtitle = state.optString("a");
        item.art = state.optString("art", null);
        play(context, item, state.optLong("pos"));
    }

    /** Plays the song with a new radio batch built around it. */
    static void startRadio(Activity activity, MusicApi.Item item) {
        if (item.videoId == null) {
            return;
        }
        // sFreshRadio makes the next learn() for this id start a new batch, even if the current
        // batch still has songs.
        sFreshRadio = item.videoId;
        // current is taken before play() overwrites sVideoId; when the song is already playing,
        // learn() is called directly so the fresh batch is fetched at once.
        boolean current = item.videoId.equals(sVideoId);
        play(activity, item);
        if (current) {
            learn(activity, video(item));
        }
    }

    /** Adds the song to the queue, right after the current one if
     *  {@code playNext}. */
    static void queue(Context context, MusicApi.Item item, boolean playNext) {
        if (item.videoId == null) {
            return;
        }
        // Like play(), caches the item and art and looks for a local copy; fromQueue and QUEUED
        // make isMusic and the next-song hook treat it as a queued song.
        ITEMS.put(item.videoId, item);
        if (item.art != null) {
            ART.put(item.videoId, item.art);
        }
        Video video = video(item);
        offline(context, video);
        video.fromQueue = true;
        QUEUED.add(item.videoId);
        Playlist playlist = Playlist.instance();
        // playNext inserts through Playlist.next; otherwise the video is appended at the end.
        if (playNext) {
            playlist.next(video);
            return;
        }
        playlist.add(video);
    }

    /** Points the video at a local file, a download or a cached song,
     *  if there is one. Music videos always stream. */
    private static void offline(Context context, Video video) {
        // Order of preference: music video ids always stream, local files use their own uri, then
        // a finished song download, then the song cache; localUri stays null when none exists.
        if (VIDEO_SONGS.contains(video.videoId)) {
            video.localUri = null;
            return;
        }
        if (MeeTuneLocal.is(video.videoId)) {
            video.localUri = MeeTuneLocal.uri(video.videoId);
            return;
        }
        video.localUri = DownloadsBridge.instance(context).localSongUri(video.videoId);
        if (video.localUri == null) {
            video.localUri = MeeTuneSongCache.cachedUri(context, video.videoId);
        }
    }

    static MusicApi.Item known(String videoId) {
        // Null for ids that were never cached in ITEMS; entries are never removed in this class.
        return ITEMS.get(videoId);
    }

    private static void played(String videoId) {
        // PLAYED keeps insertion order, so removing and re-adding moves the id to the newest end,
        // and past 200 ids the first one iterated, the oldest, is dropped.
        synchronized (PLAYED) {
            PLAYED.remove(videoId);
            PLAYED.add(videoId);
            if (PLAYED.size() > 200) {
                PLAYED.remove(PLAYED.iterator().next());
            }
        }
    }

    private static boolean wasPlayed(String videoId) {
        synchronized (PLAYED) {
            return PLAYED.contains(videoId);
        }
    }

    /** Seeds AVOID from the recent history and the stored skips, once. */
    private static void loadAvoid(Context context) {
        // Runs once per process; afterwards AVOID grows only through noteSkip, not from newer
        // history.
        if (sAvoidLoaded) {
            return;
        }
        sAvoidLoaded = true;
        try {
            // A malformed history or skips string stops the seeding there, and since the flag is
            // already set it is not tried again.
            JSONArray history = new JSONArray(prefs(context).getString("history", "[]"));
            for (int i = 0; i < history.length() && i < AVOID_HISTORY; i++) {
                JSONObject j = history.optJSONObject(i);
                if (j != null) {
                    AVOID.add(j.optString("v"));
                }
            }
            JSONArray skips = new JSONArray(prefs(context).getString("skips", "[]"));
            for (int i = 0; i < skips.length(); i++) {
                AVOID.add(skips.optString(i));
            }
        } catch (JSONException ignored) {
        }
    }

    /** A song left within 30 s of starting counts as skipped and is
     *  avoided by the radio. */
    private static void noteSkip(Context context, String videoId) {
        // A repeated call for the song already playing does nothing, so restarting the same id
        // records no skip.
        if (videoId.equals(sPlayingId)) {
            return;
        }
        String previous = sPlayingId;
        // The time is measured for the song being left: leaving after 12 s counts as a skip, after
        // 45 s it does not; the first song of a run and local files are never skips.
        long playedMs = SystemClock.elapsedRealtime() - sPlayingSince;
        sPlayingId = videoId;
        sPlayingSince = SystemClock.elapsedRealtime();
        if (previous == null || playedMs >= 30000 || MeeTuneLocal.is(previous)) {
            return;
        }
        // The skip joins AVOID at once and is stored newest first with its older duplicate
        // removed, keeping at most SKIPS_MAX (100) ids.
        AVOID.add(previous);
        try {
            JSONArray old = new JSONArray(prefs(context).getString("skips", "[]"));
            JSONArray skips = new JSONArray().put(previous);
            for (int i = 0; i < old.length() && skips.length() < SKIPS_MAX; i++) {
                if (!previous.equals(old.optString(i))) {
                    skips.put(old.optString(i));
                }
            }
            prefs(context).edit().putString("skips", skips.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /** The rest of the radio batch after this song; avoided songs are
     *  only left out while that still leaves something. */
    public static List<Video> upNext(Video video) {
        // When every remaining batch song is avoided, the strict pass is empty and the lenient
        // pass returns them, still without played songs or repeated titles.
        List<Video> next = upNext(video, true);
        if (next.isEmpty()) {
            return upNext(video, false);
        }
        return next;
    }

    private static List<Video> upNext(Video video, boolean avoid) {
        List<Video> result = new ArrayList<>();
        // Non-music videos and videos outside the current batch get an empty list.
        if (!isMusic(video)) {
            return result;
        }
        int at = sBatch.indexOf(video.videoId);
        if (at < 0) {
            return result;
        }
        MusicApi.Item current = ITEMS.get(video.videoId);
        // The same title twice in a row is left out.
        String lastTitle = current != null ? current.title : video.title;
        // Only songs with a cached item count; a song with the same title as the last one kept is
        // left out, e.g. after "Song A" another "Song A" is skipped and "Song B" follows.
        for (int i = at + 1; i < sBatch.size(); i++) {
            MusicApi.Item next = ITEMS.get(sBatch.get(i));
            // Songs among the last 200 played are left out in both passes; AVOID applies only to
            // the strict one.
            if (next != null && next.videoId != null && (lastTitle == null || !lastTitle.equals(next.title))
                    && !wasPlayed(next.videoId) && (!avoid || !AVOID.contains(next.videoId))) {
                lastTitle = next.title;
                result.add(video(next));
            }
        }
        return result;
    }

    public static void dropUpNext(String videoId) {
        // The song is no longer offered as up next; an id that is not in the batch changes
        // nothing.
        sBatch.remove(videoId);
    }

    /** Puts the given songs in this order, on the batch slots they hold. */
    public static void reorderUpNext(List<String> order) {
        // The songs only swap among the positions they already hold: with a at 2 and b at 5, the
        // order [b, a] puts b at 2 and a at 5; any id outside the batch aborts before anything
        // changes.
        int[] slots = new int[order.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = sBatch.indexOf(order.get(i));
            if (slots[i] < 0) {
                return;
            }
        }
        Arrays.sort(slots);
        for (int i = 0; i < slots.length; i++) {
            sBatch.set(slots[i], order.get(i));
        }
    }

    /**
     * Shuffles only the songs after videoId, leaving it and the ones before in place; with fewer
     * than two songs after it nothing changes.
     */
    private static void shuffleAfter(String videoId) {
        int at = sBatch.indexOf(videoId);
        if (at >= 0 && at + 2 < sBatch.size()) {
            Collections.shuffle(sBatch.subList(at + 1, sBatch.size()));
        }
    }

    /**
     * True when the id is outside the batch or among its last three songs: in a batch of 10,
     * positions 7 to 9 qualify, which makes learn() fetch a new batch.
     */
    private static boolean lastOfBatch(String videoId) {
        int at = sBatch.indexOf(videoId);
        return at < 0 || at >= sBatch.size() - 3;
    }

    /** Called for each song that starts: notes skips and plays, and asks
     *  for the song's radio when a new batch is due or the song's album
     *  and artist are still unknown. */
    public static void learn(Activity activity, Video video) {
        if (video == null || video.videoId == null) {
            return;
        }
        // The application context is kept for the next-song hook, which gets no context of its
        // own.
        sApp = activity.getApplicationContext();
        String videoId = video.videoId;
        // AVOID is seeded before noteSkip adds to it and before upNext is consulted below.
        loadAvoid(activity);
        noteSkip(activity, videoId);
        played(videoId);
        // Local files are noted as played and skipped like other songs but never fetch a radio.
        if (MeeTuneLocal.is(videoId)) {
            return;
        }
        MusicApi.Item known = ITEMS.get(videoId);
        // complete means album and artist ids are already known; RADIO tells whether a radio
        // already listed this id.
        boolean complete = known != null && known.albumId != null && known.artistId != null;
        boolean fresh = videoId.equals(sFreshRadio);
        if (fresh) {
            sFreshRadio = null;
        }
        // A new batch is due for a fresh radio, near the end of the batch, or when nothing
        // unavoided follows.
        boolean newBatch = fresh || lastOfBatch(videoId) || upNext(video, true).isEmpty();
        // The radio request is skipped only when nothing is missing, the id was already seen in a
        // radio and no new batch is due, e.g. a song in mid-batch with known album and artist.
        if (!fresh && complete && RADIO.contains(videoId) && !newBatch) {
            return;
        }
        // The playlist id is read here so the worker uses the value of this start.
        String playlistId = video.playlistId;
        run(activity, () -> MusicApi.radio(activity, videoId, playlistId), (list, e) -> {
            if (list == null || list.isEmpty()) {
                return;
            }
            // The batch is replaced only for a new batch; otherwise the radio just adds RADIO ids
            // and the items and covers that are not cached yet.
            if (newBatch) {
                sBatch.clear();
            }
            MusicApi.Item self = null;
            for (MusicApi.Item radio : list) {
                RADIO.add(radio.videoId);
                if (newBatch) {
                    sBatch.add(radio.videoId);
                }
                // The song's own entry is still added to RADIO and to a new batch but not to
                // ITEMS, so metadata cached earlier is kept; its first copy is held in self.
                if (radio.videoId.equals(videoId)) {
                    if (self == null) {
                        self = radio;
                    }
                    continue;
                }
                if (!ITEMS.containsKey(radio.videoId)) {
                    ITEMS.put(radio.videoId, radio);
                }
                if (radio.art != null && !ART.containsKey(radio.videoId)) {
                    ART.put(radio.videoId, radio.art);
                }
            }
            // In the second play mode the songs after the current one are shuffled once per new
            // batch.
            if (newBatch && playMode(activity) == PLAY_MODES[1]) {
                shuffleAfter(videoId);
            }
            // The covers of the next six songs are loaded ahead.
            int preloaded = 0;
            // Covers of the first six up-next songs are fetched into Glide's cache with the
            // application context, so the requests are not tied to the activity.
            for (Video next : upNext(video)) {
                if (preloaded++ == 6) {
                    break;
                }
                Glide.with(activity.getApplicationContext()).downloadOnly().load(art(next)).preload();
            }
            if (self == null) {
                return;
            }
            // The radio's copy of this song fills in what is missing.
            MusicApi.Item current = ITEMS.get(videoId);
            // Missing fields are filled only when they are null, so metadata from play() or
            // queue() wins over the radio's copy.
            if (current == null) {
                current = item(video);
                ITEMS.put(videoId, current);
            }
            if (current.albumId == null) {
                current.albumId = self.albumId;
                current.album = self.album;
            }
            if (current.artistId == null) {
                current.artistId = self.artistId;
            }
            if (current.artist == null) {
                current.artist = self.artist;
            }
        });
    }

    /** Opens the song as a regular video. */
    static void watch(Context context, MusicApi.Item item) {
        if (item.videoId == null) {
            return;
        }
        // Taking the id out of QUEUED, RADIO_NEXT and SONGS, and clearing sVideoId when it is
        // current, makes isMusic false for it unless it still matches sPlaylistId.
        QUEUED.remove(item.videoId);
        RADIO_NEXT.remove(item.videoId);
        SONGS.remove(item.videoId);
        if (item.videoId.equals(sVideoId)) {
            sVideoId = null;
        }
        Video video = Video.from(item.videoId);
        video.title = item.title;
        video.author = artist(item.subtitle);
        PlaybackPresenter.instance(context).openVideo(video);
        MeeTuneActivity.closeUnderPlayer();
    }

    public static void checkLike(Activity activity, String videoId, Runnable onChange) {
        // Without a video there is nothing to ask about.
        if (videoId == null) {
            return;
        }
        // CarMusic.liked runs on WORKER; a null result, including on error, keeps LIKED as it was
        // and onChange is not called.
        run(activity, () -> CarMusic.liked(activity, videoId), (liked, e) -> {
            // On failure the known state stays.
            if (liked == null) {
                return;
            }
            if (liked) {
                LIKED.add(videoId);
            } else {
                LIKED.remove(videoId);
            }
            onChange.run();
        });
    }

    /** Only what was fetched or set this session. */
    public static boolean liked(String videoId) {
        return videoId != null && LIKED.contains(videoId);
    }

    public static void toggleLike(Activity activity, Video video, Runnable onChange) {
        if (video != null) {
            // Goes through item(), so cached title, artist and cover are sent when the song is
            // known.
            toggleLike(activity, item(video), onChange);
        }
    }

    static void toggleLike(Activity activity, MusicApi.Item item, Runnable onChange) {
        if (item == null || item.videoId == null) {
            return;
        }
        String videoId = item.videoId;
        // The new state is the opposite of this session's LIKED entry, which is only as current as
        // the last checkLike or toggle.
        boolean like = !LIKED.contains(videoId);
        // Optimistic paint, undone if the call fails.
        if (like) {
            LIKED.add(videoId);
        } else {
            LIKED.remove(videoId);
        }
        onChange.run();
        run(activity, () -> {
            CarMusic.like(activity, videoId, item.title,
                    item.artist != null ? item.artist : artist(item.subtitle), item.art, like);
            // The task returns true only when CarMusic.like does not throw, so a null ok means
            // failure and reverts the change painted above.
            return true;
        }, (ok, e) -> {
            if (ok == null) {
                if (like) {
                    LIKED.remove(videoId);
                } else {
                    LIKED.add(videoId);
                }
                onChange.run();
            }
            MobileSnackbar.show(activity, ok == null ? R.string.meetune_rate_failed
                    : like ? R.string.meetune_liked_done : R.string.meetune_unliked);
        });
    }

    /** A page MeeTune opens instead of home the next time it is shown. */
    private static String sOpenOnReturn;

    static void openOnReturn(String id) {
        // A later call overwrites a page that is still pending.
        sOpenOnReturn = id;
    }

    static String takeOpenOnReturn() {
        // Hands the pending id out once and clears it, so a second call returns null.
        String id = sOpenOnReturn;
        sOpenOnReturn = null;
        return id;
    }

    /** Marks the video as the current song. */
    public static void keep(Video video) {
        // The id stays in SONGS, and isMusic true for it, until watch() removes it.
        if (video != null) {
            sVideoId = video.videoId;
            SONGS.add(video.videoId);
        }
    }

    /** Whether the video was opened as a song: played, queued or chosen
     *  next by MeeTune, the current song, or part of its playlist. */
    public static boolean isMusic(Video video) {
        if (video == null) {
            return false;
        }
        // A video matching none of these sets still counts when it carries the playlist id of the
        // last play(), so the rest of that radio or album plays as music.
        if (SONGS.contains(video.videoId) || QUEUED.contains(video.videoId)
                || RADIO_NEXT.contains(video.videoId)
                || sVideoId != null && sVideoId.equals(video.videoId)) {
            return true;
        }
        return sPlaylistId != null && sPlaylistId.equals(video.playlistId);
    }

    /**
     * Cover URLs or paths by video id, filled by play, queue, radio and resume; art() falls back
     * to the standard thumbnail.
     */
    private static final Map<String, String> ART = new HashMap<>();
    /**
     * Metadata of every song seen, by video id; nothing in this class removes entries.
     */
    private static final Map<String, MusicApi.Item> ITEMS = new HashMap<>();
    /**
     * Ids added through queue(); watch() takes them out.
     */
    private static final Set<String> QUEUED = new HashSet<>();
    /**
     * Playlist id of the last play(); isMusic uses it for other videos of the same playlist.
     */
    private static String sPlaylistId;
    /** Ids opened as songs; watch() takes one back out. */
    private static final Set<String> SONGS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Id of the current song, set by play() and keep() and cleared by watch() for that song.
     */
    private static String sVideoId;
    /** Songs MeeTune chose to play next. */
    private static final Set<String> RADIO_NEXT = Collections.synchronizedSet(new HashSet<>());

    /**
     * Without a custom entry, the address of the standard maximum resolution thumbnail is built
     * from the id.
     */
    public static String art(Video video) {
        String custom = ART.get(video.videoId);
        if (custom != null) {
            return custom;
        }
        return "https://i.ytimg.com/vi/" + video.videoId + "/maxresdefault.jpg";
    }

    // -- the morph: the player flies into MeeTune's mini pill ---------------

    private static WeakReference<MeeTuneMiniPill> sPill;
    /**
     * Last known rects of the pill's cover and text, updated in place by setPill; empty means
     * unknown.
     */
    private static final Rect sPillArt = new Rect();
    private static final Rect sPillText = new Rect();

    private static MeeTuneMiniPill pill() {
        WeakReference<MeeTuneMiniPill> ref = sPill;
        // The weak reference lets the pill's view be collected with its screen.
        MeeTuneMiniPill live = ref != null ? ref.get() : null;
        // Only a pill of the MeeTune screen hosting the mini player counts.
        return live != null && MiniPlayerBridge.getMiniHost() instanceof MeeTuneActivity
                ? live : null;
    }

    /** Null without a live pill or without a known art rect. */
    public static Rect pillArt() {
        // Returns the shared sPillArt instance, so a later setPill changes what callers hold.
        MeeTuneMiniPill live = pill();
        return live == null || sPillArt.isEmpty() ? null : sPillArt;
    }

    public static Rect pillText() {
        // Unlike pillArt, returns the rect even without a live pill, possibly empty.
        return sPillText;
    }

    static void setPill(MeeTuneMiniPill pill, Rect art, Rect text) {
        // A null pill drops the reference, and null rects clear the stored ones.
        sPill = pill != null ? new WeakReference<>(pill) : null;
        if (art != null) {
            sPillArt.set(art);
        } else {
            sPillArt.setEmpty();
        }
        if (text != null) {
            sPillText.set(text);
        } else {
            sPillText.setEmpty();
        }
    }

    /** Maps the last fifth of the progress to 0..1. */
    public static float handoff(float progress) {
        // Example: 0.9 gives 0.5, anything up to 0.8 gives 0, and 1 gives 1.
        return Math.max(0f, Math.min(1f, (progress - 0.8f) / 0.2f));
    }

    public static void flyToPill(float progress, Video video, boolean flingDown, boolean settle) {
        WeakReference<MeeTuneMiniPill> ref = sPill;
        MeeTuneMiniPill live = ref != null ? ref.get() : null;
        // At progress 0 a live pill flies even when another screen hosts the mini player; above 0
        // pill() must accept it.
        if (live == null || progress > 0f && pill() == null) {
            return;
        }
        live.fly(progress, video, flingDown, settle);
    }

    // -- prefs -------------------------------------------------------------

    static SharedPreferences prefs(Context context) {
        // Settings, history, skips and resume state all share one private preferences file named
        // meetune.
        return context.getApplicationContext()
                .getSharedPreferences("meetune", Context.MODE_PRIVATE);
    }

    /**
     * Values stored under stream_quality and stream_quality_mobile; maxAudioBitrate maps them to
     * bitrate caps.
     */
    static final int STREAM_HIGH = 0, STREAM_NORMAL = 1, STREAM_LOW = 2;

    /**
     * Values of the player_style preference; glacierPlayer() is true for every style except
     * STYLE_MEETUNE.
     */
    public static final int STYLE_MEETUNE = 0;
    public static final int STYLE_GLACIER = 1;
    public static final int STYLE_GLASTIC = 2;

    /** The play modes the mode button cycles through; the second is shuffle. */
    public static final int[] PLAY_MODES = {2, 4, 3, 0};
    /**
     * Suffixes of the player_button_ keys read by playerButton; each button is on unless switched
     * off.
     */
    public static final String[] PLAYER_BUTTONS = {"mode", "lyrics", "cast", "queue", "comments"};

    static final String HISTORY = "meetune:history";
    static final String DOWNLOADS = "meetune:downloads";
    static final String CACHED = "meetune:cached";

    static final String EQUALIZER = "meetune:equalizer";

    /**
     * Cap on the stored skips list; AVOID itself is never trimmed.
     */
    private static final int SKIPS_MAX = 100;

    /** Songs the radio leaves out while it can: recent history and skips. */
    private static final Set<String> AVOID = Collections.synchronizedSet(new HashSet<>());

    /** Liked state as fetched or set this session. */
    private static final Set<String> LIKED = new HashSet<>();
    /**
     * Set by the first loadAvoid call, even when parsing then fails.
     */
    private static boolean sAvoidLoaded;

    /** The current radio batch, in play order. */
    private static final List<String> sBatch = new ArrayList<>();
    /** Ids the radio got for, whether in a batch or not. */
    private static final Set<String> RADIO = new HashSet<>();
    /** The last 200 songs played, oldest first. */
    private static final LinkedHashSet<String> PLAYED = new LinkedHashSet<>();
    /**
     * Ids of music videos opened for songs; they always stream and make isVideoSong true.
     */
    private static final Set<String> VIDEO_SONGS = Collections.synchronizedSet(new HashSet<>());
    /** Music video id to the song it was opened for. */
    private static final Map<String, MusicApi.Item> VIDEO_SONG_OF =
            Collections.synchronizedMap(new HashMap<>());
    /**
     * Id whose next learn() must start a new batch; cleared when that learn() runs.
     */
    private static String sFreshRadio;
    /**
     * The song noteSkip treats as current; sPlayingSince holds when it started, in elapsed real
     * time.
     */
    private static String sPlayingId;
    private static long sPlayingSince;
    /**
     * Throttle state of saveResume: when, and for which id, the resume was last saved.
     */
    private static long sResumeAt;
    private static String sResumeSaved;
    /**
     * Read by videoSongLoading together with sVideoSongLoadingAt, which bounds how long it counts.
     */
    public static volatile boolean sVideoSongLoading;
    private static long sVideoSongLoadingAt;

    static {
        // Runs when the class is first used: the shared controllers get isMusic for history, and
        // sOwnVolume returns MeeTune's stored volume for songs and null for other videos.
        VideoStateController.sOwnHistory = MeeTune::isMusic;
        VideoStateController.sOwnVolume = (c, v) -> isMusic(v) ? volume(c) : null;
        // Songs with automix on get a 60000 ms prefetch lead from the loader; everything else gets
        // 0.
        VideoLoaderController.sPrefetchLeadMs = (c, v) ->
                c != null && isMusic(v) && automix(c) ? 60_000L : 0L;
        SuggestionsController.sMusicNext = (ended, chose) -> {
            // The hook leaves the controller's choice alone when the ended video was not music.
            if (!isMusic(ended)) {
                return chose;
            }
            // sApp is null until the first learn(), and until then the network check is skipped.
            Context c = sApp;
            // Offline, only downloaded or cached songs can follow.
            if (c != null && !LoadFailure.hasValidatedNetwork(c)) {
                return offlineNext(c, ended, chose);
            }
            // A queued choice stands; otherwise the batch's next song wins.
            if (chose == null || !chose.fromQueue) {
                List<Video> upNext = upNext(ended);
                if (!upNext.isEmpty()) {
                    chose = upNext.get(0);
                }
            }
            // The chosen id goes into RADIO_NEXT, so isMusic treats the following video as a song.
            if (chose != null && chose.videoId != null) {
                RADIO_NEXT.add(chose.videoId);
            }
            return chose;
        };
    }

    /** The next song that plays without network: the queued choice, the
     *  batch, then downloads and cached songs in order after this one,
     *  wrapping around. */
    private static Video offlineNext(Context c, Video ended, Video chose) {
        // A queued choice still wins when it has a local copy; otherwise it is passed over.
        if (chose != null && chose.fromQueue) {
            offline(c, chose);
            if (chose.isLocal()) {
                return chose;
            }
        }
        for (Video v : upNext(ended)) {
            offline(c, v);
            if (v.isLocal()) {
                RADIO_NEXT.add(v.videoId);
                return v;
            }
        }
        // The fallback catalog lists downloads newest first, then cached songs, without header
        // rows.
        List<MusicApi.Item> catalog = new ArrayList<>();
        List<MusicApi.Shelf> shelves = new ArrayList<>(downloads(c));
        shelves.addAll(MeeTuneSongCache.songs(c));
        for (MusicApi.Shelf shelf : shelves) {
            for (MusicApi.Item item : shelf.items) {
                if (!shelf.header && item.videoId != null) {
                    catalog.add(item);
                }
            }
        }
        // index ends at the last position of the ended song, or -1 when it is absent, so the walk
        // then starts at position 0.
        int index = -1;
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).videoId.equals(ended.videoId)) {
                index = i;
            }
        }
        // Example: with 5 entries and the ended song at 3, the walk checks 4, 0, 1, 2, 3, passing
        // over the ended song and any played in the last 200; null means nothing local is left.
        for (int step = 1; step <= catalog.size(); step++) {
            MusicApi.Item item = catalog.get((index + step) % catalog.size());
            if (item.videoId.equals(ended.videoId) || wasPlayed(item.videoId)) {
                continue;
            }
            ITEMS.put(item.videoId, item);
            Video next = video(item);
            offline(c, next);
            if (next.isLocal()) {
                RADIO_NEXT.add(next.videoId);
                return next;
            }
        }
        return null;
    }

    /** Removes the song's streams from the player cache. */
    static int uncache(Context app, String videoId) {
        // blockingFirst waits until the format info arrives, so this call blocks its thread.
        MediaItemFormatInfo formatInfo =
                YouTubeMediaItemService.instance().getFormatInfoObserve(videoId).blockingFirst();
        List<String> urls = new ArrayList<>();
        if (formatInfo != null && formatInfo.getAdaptiveFormats() != null) {
            for (MediaFormat format : formatInfo.getAdaptiveFormats()) {
                urls.add(format.getUrl());
            }
        }
        // Returns whatever count Media3PlayerCache.remove gives for the collected adaptive format
        // URLs.
        return Media3PlayerCache.remove(app, urls);
    }

    static Video video(MusicApi.Item item) {
        Video video = Video.from(item.videoId);
        video.title = item.title;
        // The author is the first part of the subtitle, cut by artist().
        video.author = artist(item.subtitle);
        video.cardImageUrl = item.art;
        // Local songs get no radio playlist.
        video.playlistId = item.playlistId != null ? item.playlistId
                : MeeTuneLocal.is(item.videoId) ? null : "RDAMVM" + item.videoId;
        return video;
    }

    /** "Artist • views • time": keep only the artist. */
    static String artist(String subtitle) {
        if (subtitle == null) {
            return null;
        }
        // Example: "Artist • 1.2M views • 3:45" gives "Artist"; a subtitle without the separator,
        // or starting with it, comes back whole.
        int cut = subtitle.indexOf(" • ");
        return cut > 0 ? subtitle.substring(0, cut) : subtitle;
    }

    // -- downloads ----------------------------------------------------------

    /** The song download of this video, if any. */
    static DownloadItem songDownload(Context context, String videoId) {
        // Scans the whole registry; only song downloads match, and the first one found wins.
        for (DownloadItem item : DownloadRegistry.instance(context).items()) {
            if (item.song && item.videoId != null && item.videoId.equals(videoId)) {
                return item;
            }
        }
        return null;
    }

    /** Fills the row of a download: author plus failure or progress,
     *  time left and speed while bytes arrive. */
    static void fillDownload(Context context, MusicApi.Item song, DownloadItem item) {
        // live means neither finished nor failed; a negative progress reads as 0 percent.
        boolean live = !item.isDone() && !item.isFailed();
        int percent = Math.max(0, item.progressPercent());
        // The rate and time left show only while bytes actually move.
        boolean moving = item.state == DownloadItem.RUNNING && item.bytesPerSec >= 1;
        String progress = item.isFailed() ? context.getString(R.string.meetune_download_failed)
                : live ? context.getString(R.string.meetune_downloading, percent) : null;
        // eta stays -1 unless bytes move; e.g. 3725 s shows as 1:02:05 and 125 s as 2:05.
        long eta = moving ? item.secondsLeft() : -1;
        if (eta >= 0) {
            String left = eta >= 3600
                    ? eta / 3600 + ":" + String.format(Locale.ROOT, "%02d:%02d",
                            eta / 60 % 60, eta % 60)
                    : eta / 60 + ":" + String.format(Locale.ROOT, "%02d", eta % 60);
            progress = progress + " • " + context.getString(R.string.mobile_download_time_left, left);
        }
        // Finished downloads show the author alone, others add failure or progress after " • ";
        // downloadPercent is -1 when not in progress.
        song.subtitle = progress == null ? item.author
                : item.author != null ? item.author + " • " + progress : progress;
        song.downloadPercent = live ? percent : -1;
        song.downloadSpeed = moving ? DownloadOptions.formatBytes(Math.round(item.bytesPerSec)) + "/s" : null;
    }

    /** The downloaded songs after this one in the downloads list,
     *  wrapping around and ending before it. Empty if it is not there. */
    static List<MusicApi.Item> downloadsAfter(Context context, String videoId) {
        // Only downloads that resolve to a local song file enter the catalog.
        List<MusicApi.Item> catalog = new ArrayList<>();
        DownloadsBridge bridge = DownloadsBridge.instance(context);
        for (MusicApi.Shelf shelf : downloads(context)) {
            if (shelf.header) {
                continue;
            }
            for (MusicApi.Item item : shelf.items) {
                if (item.videoId != null && bridge.localSongUri(item.videoId) != null) {
                    catalog.add(item);
                }
            }
        }
        int index = -1;
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).videoId.equals(videoId)) {
                index = i;
            }
        }
        List<MusicApi.Item> after = new ArrayList<>();
        if (index < 0) {
            return after;
        }
        // Example: catalog [a, b, c, d] and videoId c give [d, a, b].
        for (int i = 1; i < catalog.size(); i++) {
            after.add(catalog.get((index + i) % catalog.size()));
        }
        return after;
    }

    static List<MusicApi.Shelf> downloads(Context context) {
        // The result is empty, or a header shelf with title and song count followed by one shelf
        // of songs, newest first.
        MusicApi.Shelf songs = new MusicApi.Shelf();
        for (DownloadItem item : DownloadRegistry.instance(context).itemsNewestFirst()) {
            if (!item.song) {
                continue;
            }
            MusicApi.Item song = new MusicApi.Item();
            song.kind = MusicApi.SONG;
            song.videoId = item.videoId;
            song.title = item.title;
            song.artist = item.author;
            fillDownload(context, song, item);
            // An existing local thumbnail file wins over the remote thumbnail URL.
            song.art = item.thumbPath != null && new File(item.thumbPath).exists()
                    ? item.thumbPath : item.thumbUrl;
            // With a validated network, DownloadJob.upgradeCover is called for every song download
            // listed.
            if (LoadFailure.hasValidatedNetwork(context)) {
                DownloadJob.upgradeCover(context, item);
            }
            if (item.durationMs > 0) {
                long seconds = item.durationMs / 1000;
                // Duration as m:ss, e.g. 245000 ms gives 4:05; minutes are not folded into hours.
                song.duration = seconds / 60 + ":" + String.format(Locale.US, "%02d", seconds % 60);
            }
            songs.items.add(song);
        }

        List<MusicApi.Shelf> shelves = new ArrayList<>();
        if (!songs.items.isEmpty()) {
            MusicApi.Shelf marker = new MusicApi.Shelf();
            marker.header = true;
            MusicApi.Item head = new MusicApi.Item();
            head.title = context.getString(R.string.meetune_downloads);
            head.meta = context.getString(
                    R.string.meetune_car_songs, songs.items.size());
            marker.items.add(head);
            shelves.add(marker);
            shelves.add(songs);
        }
        return shelves;
    }

    // -- recently played ----------------------------------------------------

    private static final int HISTORY_MAX = 200;
    private static String sLastRemembered;
    /** Posted on the main thread whenever the history changes. */
    static Runnable sHistoryChanged;

    /** Local store plus, when history sync is on, the account's history.
     *  Consecutive replays of the same song store once. */
    public static void remember(Context context, Video video) {
        // The early id check avoids building an item for a repeated song; the method below checks
        // again for direct callers.
        if (video == null || video.videoId == null || video.videoId.equals(sLastRemembered)) {
            return;
        }
        MusicApi.Item item = item(video);
        remember(context, video.videoId, item.title,
                item.artist != null ? item.artist : artist(item.subtitle), art(video));
    }

    static void remember(Context context, String videoId, String title, String artist, String art) {
        if (videoId.equals(sLastRemembered)) {
            return;
        }
        sLastRemembered = videoId;
        // Account sync needs history_sync, a MusicApi sign-in and the general history setting; it
        // runs on WORKER and a failure is only logged.
        if (syncingHistory(context) && GeneralData.instance(context).isHistorySaved()) {
            Context app = context.getApplicationContext();
            WORKER.execute(() -> {
                try {
                    MusicApi.addToHistory(app, videoId);
                    Log.d("MeeTune", "History synced: " + videoId);
                } catch (Exception e) {
                    Log.w("MeeTune", "History sync failed: " + e.getMessage());
                }
            });
        }
        try {
            JSONArray old = new JSONArray(prefs(context).getString("history", "[]"));
            // Newest first, deduped, capped.
            JSONArray next = new JSONArray()
                    .put(new JSONObject()
                            .put("v", videoId).put("t", title).put("a", artist).put("art", art));
            // Example: history [b, a, c] and a new a give [a, b, c]; past 200 entries the oldest
            // are cut.
            for (int i = 0; i < old.length() && next.length() < HISTORY_MAX; i++) {
                JSONObject j = old.optJSONObject(i);
                if (j != null && !videoId.equals(j.optString("v"))) {
                    next.put(j);
                }
            }
            prefs(context).edit().putString("history", next.toString()).apply();
            // The listener is read once into a local and posted on MAIN rather than called
            // directly.
            Runnable changed = sHistoryChanged;
            if (changed != null) {
                MAIN.post(changed);
            }
        } catch (JSONException ignored) {
        }
    }

    /** The local store as a home shelf; empty list renders nothing. */
    static List<MusicApi.Shelf> history(Context context) {
        MusicApi.Shelf shelf = new MusicApi.Shelf();
        // A malformed entry ends the parse; entries read before it stay in the shelf.
        try {
            JSONArray arr = new JSONArray(prefs(context).getString("history", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                MusicApi.Item item = new MusicApi.Item();
                item.kind = MusicApi.SONG;
                item.videoId = j.optString("v");
                item.title = j.optString("t", null);
                item.artist = j.optString("a", null);
                item.subtitle = item.artist;
                item.art = j.optString("art", null);
                shelf.items.add(item);
            }
        } catch (JSONException ignored) {
        }
        List<MusicApi.Shelf> shelves = new ArrayList<>();
        if (!shelf.items.isEmpty()) {
            shelves.add(shelf);
        }
        return shelves;
    }

    static MusicApi.Item item(Video video) {
        // Falls back to a new item built from the video, which is not stored in ITEMS.
        MusicApi.Item known = ITEMS.get(video.videoId);
        if (known != null) {
            return known;
        }
        MusicApi.Item item = new MusicApi.Item();
        item.videoId = video.videoId;
        item.title = video.getTitle();
        item.subtitle = video.getAuthor();
        item.art = art(video);
        item.playlistId = video.playlistId;
        return item;
    }

    // -- settings -----------------------------------------------------------

    public static int playMode(Context context) {
        // Defaults to the first entry of PLAY_MODES.
        return prefs(context).getInt("play_mode", PLAY_MODES[0]);
    }

    public static boolean shuffle(Context context) {
        return playMode(context) == PLAY_MODES[1];
    }

    public static void setShuffle(Context context, boolean on) {
        // Turning shuffle on mixes the rest of the batch at once; turning it off stores the first
        // mode and leaves the order as it is.
        prefs(context).edit().putInt("play_mode", on ? PLAY_MODES[1] : PLAY_MODES[0]).apply();
        if (on) {
            String current = sVideoId;
            if (current != null) {
                shuffleAfter(current);
            }
        }
    }

    /** Stores and returns the mode after the current one. */
    public static int nextPlayMode(Context context) {
        // An unknown stored mode moves to the first entry, and the last entry wraps around to the
        // first.
        int current = playMode(context);
        int next = PLAY_MODES[0];
        for (int i = 0; i < PLAY_MODES.length; i++) {
            if (PLAY_MODES[i] == current) {
                next = PLAY_MODES[(i + 1) % PLAY_MODES.length];
            }
        }
        prefs(context).edit().putInt("play_mode", next).apply();
        if (next == PLAY_MODES[1]) {
            String playing = sVideoId;
            if (playing != null) {
                shuffleAfter(playing);
            }
        }
        return next;
    }

    public static boolean ambient(Context context) {
        return prefs(context).getBoolean("ambient", true);
    }

    public static boolean beatPulse(Context context) {
        return prefs(context).getBoolean("beat_pulse", false);
    }

    public static void setBeatPulse(Context context, boolean on) {
        prefs(context).edit().putBoolean("beat_pulse", on).apply();
    }

    public static int pulseStrength(Context context) {
        return prefs(context).getInt("pulse_strength", 0);
    }

    public static void setPulseStrength(Context context, int strength) {
        prefs(context).edit().putInt("pulse_strength", strength).apply();
    }

    public static int ambientSpeed(Context context) {
        // Stored values outside 0 to 3 read as 2.
        int speed = prefs(context).getInt("ambient_speed", 2);
        if (speed >= 0 && speed < 4) {
            return speed;
        }
        return 2;
    }

    public static void setAmbientSpeed(Context context, int speed) {
        prefs(context).edit().putInt("ambient_speed", speed).apply();
    }

    public static void setAmbient(Context context, boolean on) {
        prefs(context).edit().putBoolean("ambient", on).apply();
    }

    public static float speed(Context context) {
        // A zero or negative stored speed reads as 1.
        float speed = prefs(context).getFloat("speed", 1f);
        if (speed > 0f) {
            return speed;
        }
        return 1f;
    }

    public static void setSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("speed", speed).apply();
    }

    public static boolean homeHint(Context context) {
        return !prefs(context).getBoolean("home_hint_closed", false);
    }

    public static void closeHomeHint(Context context) {
        prefs(context).edit().putBoolean("home_hint_closed", true).apply();
    }

    static boolean meeTubeHint(Context context) {
        return !prefs(context).getBoolean("meetube_hint_closed", false);
    }

    static void closeMeeTubeHint(Context context) {
        prefs(context).edit().putBoolean("meetube_hint_closed", true).apply();
    }

    /** Shows the hint bubble under {@code brand}, following it while
     *  visible. A tap on the bubble hides it and runs {@code onTap}; the
     *  button {@code closeId} runs {@code onClose} and fades it out. */
    public static void showSwitchHint(Activity activity, View hint, View brand, View behind, int closeId,
            Runnable onTap, Runnable onClose) {
        // A hint that is already visible keeps its listeners and its position tracking.
        if (hint.getVisibility() == View.VISIBLE) {
            return;
        }
        hint.setOnClickListener(v -> {
            hint.setVisibility(View.GONE);
            onTap.run();
        });
        hint.findViewById(closeId).setOnClickListener(v -> {
            Haptics.click(v);
            onClose.run();
            hint.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(150).setInterpolator(Motion.STANDARD)
                    .withEndAction(() -> hint.setVisibility(View.GONE)).start();
        });
        Glass.blur(hint, behind);
        float gap = activity.getResources().getDisplayMetrics().density * 8f;
        int[] at = new int[2];
        int[] home = new int[2];
        // Before each frame the hint is moved under the brand view, allowing for the brand's
        // vertical scale and an 8 dp gap; once the hint is no longer visible the listener removes
        // itself.
        hint.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (hint.getVisibility() != View.VISIBLE) {
                    hint.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                brand.getLocationInWindow(at);
                ((View) hint.getParent()).getLocationInWindow(home);
                // Positions are taken relative to the parent's window position and the hint's
                // layout position, so only the translation moves it.
                float x = at[0] - home[0] - hint.getLeft();
                float y = at[1] - home[1] + brand.getHeight() * brand.getScaleY() + gap - hint.getTop();
                // An unchanged position sets nothing.
                if (hint.getTranslationX() != x || hint.getTranslationY() != y) {
                    hint.setTranslationX(x);
                    hint.setTranslationY(y);
                }
                return true;
            }
        });
        // The top-left pivot makes the hint grow out from the corner under the brand, starting
        // after a 400 ms delay.
        hint.setPivotX(0f);
        hint.setPivotY(0f);
        hint.setAlpha(0f);
        hint.setScaleX(0.8f);
        hint.setScaleY(0.8f);
        hint.setVisibility(View.VISIBLE);
        hint.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(400).setDuration(260)
                .setInterpolator(new OvershootInterpolator(1.5f)).start();
    }

    public static TextView switchLink(Context context, CharSequence text, View.OnClickListener listener) {
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int color = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
        view.setText(text);
        view.setTextSize(14f);
        view.setTypeface(AppFont.bold(view.getContext()));
        view.setLetterSpacing(0.04f);
        view.setTextColor(color);
        // The shadow reuses the text color with its alpha replaced, so the glow follows the theme
        // color.
        view.setShadowLayer(8f * density, 0f, 0f, color & 0xffffff | 0xcc000000);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(density * 14f);
        view.setPadding(padding, padding, padding, padding);
        // A tap gives haptic feedback and a nudge before the listener runs.
        view.setOnClickListener(v -> {
            Haptics.click(v);
            Motion.nudge(v);
            listener.onClick(v);
        });
        return view;
    }

    static boolean brandName(Context context) {
        return prefs(context).getBoolean("brand_name", true);
    }

    static void setBrandName(Context context, boolean on) {
        prefs(context).edit().putBoolean("brand_name", on).apply();
    }

    static String brandLabel(Context context) {
        // BrandLabel.or chooses between the stored label and the default app name.
        return BrandLabel.or(prefs(context).getString("brand_label", null), context.getString(R.string.meetune_name));
    }

    static void setBrandLabel(Context context, String label) {
        prefs(context).edit().putString("brand_label", label).apply();
    }

    static int streamQuality(Context context) {
        return prefs(context).getInt("stream_quality", STREAM_HIGH);
    }

    static void setStreamQuality(Context context, int quality) {
        prefs(context).edit().putInt("stream_quality", quality).apply();
    }

    public static float volume(Context context) {
        // Clamped to 0.1 to 2 on read and on write; e.g. a stored 3 reads as 2.
        return Math.max(0.1f, Math.min(2f, prefs(context).getFloat("volume", 1f)));
    }

    public static void setVolume(Context context, float volume) {
        prefs(context).edit().putFloat("volume", Math.max(0.1f, Math.min(2f, volume))).apply();
    }

    public static int crossfadeSeconds(Context context) {
        // Clamped to 0 to 12 seconds on read and on write.
        return Math.max(0, Math.min(12, prefs(context).getInt("crossfade_s", 0)));
    }

    static void setCrossfadeSeconds(Context context, int seconds) {
        prefs(context).edit().putInt("crossfade_s", Math.max(0, Math.min(12, seconds))).apply();
    }

    public static boolean automix(Context context) {
        return prefs(context).getBoolean("automix", false);
    }

    static void setAutomix(Context context, boolean on) {
        prefs(context).edit().putBoolean("automix", on).apply();
    }

    public static boolean smoothSwitch(Context context) {
        return prefs(context).getBoolean("smooth_switch", true);
    }

    static void setSmoothSwitch(Context context, boolean on) {
        prefs(context).edit().putBoolean("smooth_switch", on).apply();
    }

    public static boolean wordLyrics(Context context) {
        return prefs(context).getBoolean("word_lyrics", true);
    }

    static void setWordLyrics(Context context, boolean on) {
        prefs(context).edit().putBoolean("word_lyrics", on).apply();
    }

    /** Marks the smooth switch hint as due. */
    public static void smoothSwitchHint(Context context) {
        // Writes only when the flag is not set yet.
        if (!prefs(context).getBoolean("smooth_hint_due", false)) {
            prefs(context).edit().putBoolean("smooth_hint_due", true).apply();
        }
    }

    public static boolean showSmoothHint(Context context) {
        // The hint shows only with smooth switching on, after it was marked due, and until it is
        // closed.
        return smoothSwitch(context) && prefs(context).getBoolean("smooth_hint_due", false)
                && !prefs(context).getBoolean("smooth_hint_closed", false);
    }

    public static void closeSmoothHint(Context context) {
        prefs(context).edit().putBoolean("smooth_hint_closed", true).apply();
    }

    public static boolean playerComments(Context context) {
        return prefs(context).getBoolean("player_comments", true);
    }

    static void setPlayerComments(Context context, boolean on) {
        prefs(context).edit().putBoolean("player_comments", on).apply();
    }

    public static boolean bestPart(Context context) {
        return prefs(context).getBoolean("best_part", true);
    }

    static void setBestPart(Context context, boolean on) {
        prefs(context).edit().putBoolean("best_part", on).apply();
    }

    public static boolean lyricsHint(Context context) {
        return prefs(context).getBoolean("lyrics_hint", true);
    }

    static void setLyricsHint(Context context, boolean on) {
        prefs(context).edit().putBoolean("lyrics_hint", on).apply();
    }

    public static boolean playerButton(Context context, String button) {
        return prefs(context).getBoolean("player_button_" + button, true);
    }

    static void setPlayerButton(Context context, String button, boolean on) {
        prefs(context).edit().putBoolean("player_button_" + button, on).apply();
    }

    public static boolean playerVolume(Context context) {
        return prefs(context).getBoolean("player_volume", true);
    }

    static void setPlayerVolume(Context context, boolean on) {
        prefs(context).edit().putBoolean("player_volume", on).apply();
    }

    public static boolean playerFormat(Context context) {
        return prefs(context).getBoolean("player_format", true);
    }

    static void setPlayerFormat(Context context, boolean on) {
        prefs(context).edit().putBoolean("player_format", on).apply();
    }

    /** Falls back to the older "player_glacier" switch. */
    public static int playerStyle(Context context) {
        SharedPreferences prefs = prefs(context);
        // A stored player_style wins; without it, the older boolean picks glacier or MeeTune.
        return prefs.getInt("player_style", prefs.getBoolean("player_glacier", false) ? STYLE_GLACIER : STYLE_MEETUNE);
    }

    static void setPlayerStyle(Context context, int style) {
        prefs(context).edit().putInt("player_style", style).apply();
    }

    public static boolean glacierPlayer(Context context) {
        return playerStyle(context) != STYLE_MEETUNE;
    }

    static boolean miniLike(Context context) {
        return prefs(context).getBoolean("mini_like", true);
    }

    static void setMiniLike(Context context, boolean on) {
        prefs(context).edit().putBoolean("mini_like", on).apply();
    }

    static boolean coverGlow(Context context) {
        return prefs(context).getBoolean("cover_glow", true);
    }

    static void setCoverGlow(Context context, boolean on) {
        prefs(context).edit().putBoolean("cover_glow", on).apply();
    }

    public static boolean loudness(Context context) {
        return prefs(context).getBoolean("loudness", true);
    }

    static void setLoudness(Context context, boolean on) {
        prefs(context).edit().putBoolean("loudness", on).apply();
    }

    static boolean speedDial(Context context) {
        return prefs(context).getBoolean("speed_dial", false);
    }

    static void setSpeedDial(Context context, boolean on) {
        prefs(context).edit().putBoolean("speed_dial", on).apply();
    }

    static int mobileStreamQuality(Context context) {
        // Without its own value, the metered quality follows the general stream quality.
        return prefs(context).getInt("stream_quality_mobile", streamQuality(context));
    }

    static void setMobileStreamQuality(Context context, int quality) {
        prefs(context).edit().putInt("stream_quality_mobile", quality).apply();
    }

    static boolean onMeteredNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Metered is judged by the system's active network; without a ConnectivityManager it is
        // false.
        return manager != null && manager.isActiveNetworkMetered();
    }

    /** The audio bitrate cap for the stream quality of the current network. */
    public static int maxAudioBitrate(Context context) {
        // Example: on a metered network with mobile quality STREAM_LOW the cap is 72000;
        // STREAM_HIGH and any unknown value mean no cap.
        int quality = onMeteredNetwork(context) ? mobileStreamQuality(context) : streamQuality(context);
        if (quality == STREAM_NORMAL) {
            return 135000;
        }
        if (quality == STREAM_LOW) {
            return 72000;
        }
        return Integer.MAX_VALUE;
    }

    static int downloadQuality(Context context) {
        // Any stored value other than -2 reads as -1.
        if (prefs(context).getInt("download_quality", 0) == -2) {
            return -2;
        }
        return -1;
    }

    static void setDownloadQuality(Context context, int quality) {
        prefs(context).edit().putInt("download_quality", quality).apply();
    }

    static boolean downloadLyrics(Context context) {
        return prefs(context).getBoolean("download_lyrics", true);
    }

    static void setDownloadLyrics(Context context, boolean on) {
        prefs(context).edit().putBoolean("download_lyrics", on).apply();
    }

    static boolean historySync(Context context) {
        return prefs(context).getBoolean("history_sync", true);
    }

    static void setHistorySync(Context context, boolean on) {
        prefs(context).edit().putBoolean("history_sync", on).apply();
    }

    static boolean syncingHistory(Context context) {
        // Syncing needs both the preference and a MusicApi sign-in.
        return historySync(context) && MusicApi.signedIn(context);
    }

    public static boolean audioOnly(Context context) {
        return true;
    }

    public static boolean musicPlayer(Context context) {
        return true;
    }

    /**
     * Work for run(): executed on WORKER and allowed to throw.
     */
    interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Called on the main thread with the value or the exception; both may be null.
     */
    interface Result<T> {
        void done(T value, Exception error);
    }
}
