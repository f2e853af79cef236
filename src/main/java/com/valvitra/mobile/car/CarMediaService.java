/*
 * Serves a car controller a browsable music tree and plays the chosen songs on its own audio-only
 * ExoPlayer, which the session sees through a CarPlayer wrapper that can show the current lyric
 * line. Browse requests run on one worker thread through children(). It builds folders and songs
 * from CarMusic data, records every item in mItems, and stores each list's playable songs in
 * mSongs. Later playback callbacks look these maps up to turn one tapped song, a Shuffle Play row
 * or a spoken phrase into a full queue. Player events on the main thread drive lyrics, the like
 * state, recents and radio top-ups. Worker answers are posted back to the main handler and checked
 * against the song still playing. A static reference to the connected instance lets the phone hand
 * its queue over to the car.
 */
package com.valvitra.mobile.car;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.misc.NetPath;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.player.CarMediaSource;
import com.valvitra.mobile.ui.meetune.CarMusic;
import com.valvitra.mobile.ui.playback.CarLyrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Android Auto / car playback: a media library session that browses the music
 * library, recents, mixes, downloads and radio, and plays them on its own player.
 */
public final class CarMediaService extends MediaLibraryService {
    /**
     * Media id of the root item returned by onGetLibraryRoot; children() lists Home, Made for you,
     * Recents and Library under it.
     */
    private static final String ROOT = "root";
    // fixed browse ids
    private static final String RECENTS = "rec";
    private static final String DOWNLOADS = "dl";
    private static final String MIXES = "mix";
    /**
     * Browsers are also told this list changed after a signed-out like, because likes then alter
     * the local library shown here.
     */
    private static final String LIBRARY = "lib";
    // parent id of songs handed over from the phone
    private static final String PHONE = "phone";
    // prefixes on browse ids that mark radio and search queues rather than pages
    private static final String RADIO = "r|";
    /**
     * Search results are stored in mSongs under this prefix plus the raw query, and
     * onGetSearchResult reads them back under the same key.
     */
    private static final String SEARCH = "s|";
    // custom session commands shown as buttons
    private static final String LIKE = "meetune.car.LIKE";
    /**
     * Each of these ids may be sent with a "/1" or "/2" state suffix; onConnect grants all three
     * forms and onCustomCommand strips the suffix before matching.
     */
    private static final String START_RADIO = "meetune.car.RADIO";
    private static final String SHUFFLE_MODE = "meetune.car.SHUFFLE";
    private static final String REPEAT = "meetune.car.REPEAT";
    private static final String LYRICS = "meetune.car.LYRICS";
    private static final String CLOSE = "meetune.car.CLOSE";
    /**
     * While playing, showLyricLine reposts itself at this delay, so the shown line trails the
     * audio by roughly a quarter second at most.
     */
    private static final long LYRIC_TICK_MS = 250;
    // appended to a song list's folder id to make the Shuffle Play row
    private static final String SHUFFLE = "#*";
    // most artist mixes listed under "made for you"
    private static final int MIXES_MAX = 10;
    // radio is appended when fewer songs than this remain after the current one
    private static final int RADIO_AHEAD = 1;

    // voice-command vocabulary stripped before a phrase becomes a search
    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
            "play", "shuffle", "my", "some", "the", "on", "in", "from", "meetune", "mee", "tune",
            "please", "joytune", "joy", "songs", "song", "music", "tracks", "playlist"));

    // the instance a car controller is connected to, if any
    private static volatile CarMediaService sConnected;

    // non-null while a car is connected
    public static boolean carConnected() {
        return sConnected != null;
    }

    // phone-to-car handoff: takes the phone's queue and plays it on the car's
    // player. False when no car is connected or there is nothing to take.
    public static boolean playOnCar(Video video, ExoPlayer player) {
        // The volatile is read once, so a disconnect or onDestroy between the null check and the
        // use cannot swap the instance out from under this call.
        CarMediaService service = sConnected;
        ExoPlayer car = service != null ? service.mPlayer : null;

        if (car == null) {
            NetPath.log("car from phone: no car");
            return false;
        }

        // The loop below reads take.files at the same index as take.songs, so the two lists are
        // expected to have the same length.
        CarMusic.Phone take = CarMusic.takeFromPhone(video, player);

        if (take == null || take.songs.isEmpty()) {
            NetPath.log("car from phone: nothing video=" + (video != null ? video.videoId : null)
                    + " player=" + (player != null));
            return false;
        }

        List<MediaItem> items = new ArrayList<>();

        for (int i = 0; i < take.songs.size(); i++) {
            CarMusic.Row song = take.songs.get(i);
            // The items are parented to PHONE, giving ids such as "phone#<videoId>". No listing
            // stores an mSongs entry under PHONE, so a later tap on one of them falls through to
            // onAddMediaItems, which resolves the id from mItems.
            MediaItem item = service.song(PHONE,
                    song.videoId, song.title, song.subtitle, song.art,
                    take.files.get(i), null);

            // Registered in mItems so that onGetItem and onAddMediaItems can resolve these ids
            // later.
            service.mItems.put(item.mediaId, item);
            items.add(item);
        }

        // The start index is fixed at 0, so take.position is the start position in milliseconds
        // within the first song.
        car.setMediaItems(items, 0, take.position);
        car.prepare();
        car.play();

        NetPath.log("car from phone video=" + take.songs.get(0).videoId
                + " songs=" + items.size() + " at=" + take.position);
        return true;
    }

    // the player handed to the session; shows the current lyric line
    private CarPlayer mShown;
    /**
     * Timed lyrics for mLyricsFor; they are shown only while mLyricsFor equals the playing video
     * id.
     */
    private CarLyrics.Timed mLyrics;
    /**
     * The video id lyrics were last requested for. It is set before the fetch, so a late answer
     * for an older song is ignored and the same song is not fetched twice.
     */
    private String mLyricsFor;
    /**
     * A single shared instance, so that removeCallbacks in showLyricLine can cancel the pending
     * tick before a new one is posted.
     */
    private final Runnable mLyricTick = this::showLyricLine;
    // one thread for all network work (browse, radio, likes, search)
    private final ListeningExecutorService mWork =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    /**
     * Main-thread handler; worker results are posted here before they touch the player, the
     * buttons or the lyric state.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Every item handed to a controller, keyed by media id; onGetItem and onAddMediaItems resolve
     * ids here. It is concurrent because the worker thread and other callers both write to it.
     */
    private final Map<String, MediaItem> mItems = new ConcurrentHashMap<>();
    /**
     * Connected car controllers; sConnected stays set until the last of them disconnects.
     */
    private final Set<MediaSession.ControllerInfo> mCars = new HashSet<>();
    // playable children of each browse id, in queue order
    private final Map<String, List<MediaItem>> mSongs = new ConcurrentHashMap<>();
    /**
     * Seed song rows by video id. Mix folders and voice radio fill this map, and the RADIO listing
     * reads it so that the seed song leads its radio list.
     */
    private final Map<String, CarMusic.Row> mSeeds = new ConcurrentHashMap<>();
    private ExoPlayer mPlayer;
    private MediaLibrarySession mSession;
    private DefaultTrackSelector mSelector;
    /**
     * Like state of the current song. It is null until the worker's lookup answers; meanwhile the
     * button shows the unliked heart and toggleLike ignores presses.
     */
    private Boolean mLiked;
    // the song radio was last appended for, so the end-of-queue check
    // doesn't queue duplicate batches
    private String mRadioFor;

    @Override
    public void onCreate() {
        super.onCreate();

        // Audio-only selection: video and text tracks are disabled, and the audio bitrate is
        // capped from the CarMusic setting. onSongChanged re-applies the cap on every song change.
        DefaultTrackSelector selector = new DefaultTrackSelector(this);
        selector.setParameters(selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setMaxAudioBitrate(CarMusic.maxAudioBitrate(this)));
        mSelector = selector;

        // The player builds its sources through CarMediaSource.Factory. Passing true with the
        // audio attributes lets the player manage audio focus, the noisy-audio flag pauses
        // playback when output becomes noisy, and the network wake mode keeps streaming alive with
        // the screen off.
        mPlayer = new ExoPlayer.Builder(this)
                .setTrackSelector(selector)
                .setMediaSourceFactory(new CarMediaSource.Factory(this))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();

        mPlayer.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                recover(error);
            }

            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                // A new item clears the retry mark, so each item gets its own single retry after
                // an error.
                mRetriedIndex = -1;
                onSongChanged();
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                showLyricLine();
            }

            @Override public void onShuffleModeEnabledChanged(boolean enabled) {
                updateButtons();
            }

            @Override public void onRepeatModeChanged(int mode) {
                updateButtons();
            }
        });

        // The session is given the wrapper rather than mPlayer, because lyric lines are set on the
        // wrapper.
        mShown = new CarPlayer(mPlayer);
        mSession = new MediaLibrarySession.Builder(this, mShown, new Callback())
                .setId("meetune-car")
                .build();
        // The first button set is published only once the session exists; updateButtons does
        // nothing while mSession is null.
        updateButtons();
    }

    @Nullable
    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
        // Every controller, car or not, gets the same session; onConnect decides which ones count
        // as cars.
        return mSession;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playOnCar stops reaching this instance before its player is released.
        sConnected = null;
        mCars.clear();
        // Cancels the pending lyric tick and any worker results already queued on the main thread.
        mMain.removeCallbacksAndMessages(null);
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Interrupts the worker thread and drops queued browse, radio and like tasks.
        mWork.shutdownNow();
        super.onDestroy();
    }

    // the queue index already retried once after an error
    private int mRetriedIndex = -1;

    /**
     * On an error, the first failure of a streamed item re-resolves its route and reloads it in
     * place; any other failure skips to the next item.
     */
    private void recover(PlaybackException error) {
        ExoPlayer player = mPlayer;
        MediaItem item = player != null ? player.getCurrentMediaItem() : null;
        if (item != null) {
            int index = player.getCurrentMediaItemIndex();

            // The video id recovered from the "<parent>#<videoId>" media id; when it is null, the
            // retry below is skipped.
            String id = CarMediaSource.videoId(item.mediaId);

            NetPath.log("car error video=" + id + " code=" + error.getErrorCodeName());

            // one retry per item for streamed songs; local files and repeated
            // failures skip to the next item instead
            if (index != mRetriedIndex && id != null && item.localConfiguration == null) {
                // Recorded before the asynchronous retry, so a second error on the same index
                // skips ahead instead of retrying again.
                mRetriedIndex = index;
                // mark the failed route off the main thread, then reload the
                // item if the player still holds it
                mWork.execute(() -> {
                    VideoInfoService.instance().anchorRouteToVideo(id);
                    VideoInfoService.instance().markCurrentPlaybackRouteForbidden();
                    YouTubeServiceManager.instance().applyNoPlaybackFix();

                    mMain.post(() -> {
                        // Bails out if the service was destroyed in the meantime (mPlayer changed)
                        // or the queue shrank below the failed index. Example: a failure at index
                        // 2, and the user then cleared the queue, so the count is 0 and 2 >= 0
                        // stops the reload.
                        if (mPlayer != player || index >= player.getMediaItemCount()) {
                            return;
                        }
                        // prepare() follows because an error leaves the player idle, and without
                        // it nothing would load.
                        player.replaceMediaItem(index, item);
                        player.prepare();
                    });
                });
                return;
            }

            // Local files, items without a video id and second failures land here. At the last
            // item nothing happens, and the player stays in its error state.
            if (player.hasNextMediaItem()) {
                player.seekToNextMediaItem();
                // The player must be prepared again because the error left it idle.
                player.prepare();
            }
        }
    }

    // a spoken "play ..." request: resolve the phrase to songs and queue them,
    // shuffled when asked
    private MediaSession.MediaItemsWithStartPosition voice(String phrase) throws Exception {
        // Lower-cases the phrase and turns every run of characters that are neither letters nor
        // digits into a space. Example: "Play: Road-Trip!" becomes the words play, road, trip. An
        // empty phrase yields one empty word, which the loop below skips.
        List<String> words = new ArrayList<>(Arrays.asList(phrase.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ")));
        // Checked on the raw words, because "shuffle" is itself a filler word and never reaches
        // the query.
        boolean shuffle = words.contains("shuffle");
        List<String> query = new ArrayList<>();

        // Example: "play my liked songs" keeps only "liked", because play, my and songs are
        // fillers; the first pattern then matches.
        for (String w : words) {
            if (!w.isEmpty() && !FILLER.contains(w)) {
                query.add(w);
            }
        }

        String q = String.join(" ", query);
        List<MediaItem> songs;

        if (q.matches("(liked|likes|like|favorites|favourites|favorite|favourite|loved)( ones)?")) {
            String liked = CarMusic.likedPage(this);
            // The liked list is browsed as an ordinary b| page; with no liked page, the queue is
            // empty.
            songs = liked != null ? songsOf(page(liked, null)) : new ArrayList<>();
        } else if (q.matches("downloads?|downloaded|offline|saved")) {
            songs = songsOf(DOWNLOADS);
        } else if (q.matches("recents?|recently played|history|last played")) {
            songs = songsOf(RECENTS);
        } else if (q.isEmpty() || q.matches("mix|mixes|made for you|daily mix|supermix|something")) {
            // the first mix, or recents when there is none
            children(MIXES);
            // children(MIXES) is called for its side effect of refreshing the MIXES/folders list.
            // Each folder there has a RADIO browse id, so songsOf lists that station's radio.
            List<MediaItem> mixes = mSongs.get(MIXES + "/folders");
            songs = mixes != null && !mixes.isEmpty() ? songsOf(mixes.get(0).mediaId) : songsOf(RECENTS);
        } else if (query.size() > 1 && (query.get(0).equals("radio") || query.get(query.size() - 1).equals("radio"))) {
            // "radio" before or after the name: radio of the first search result
            query.remove(query.get(0).equals("radio") ? 0 : query.size() - 1);
            // Example: "play road trip radio" leaves the query road, trip, radio. The trailing
            // "radio" is removed, "road trip" is searched, and the first hit seeds the radio. The
            // size check keeps a lone "radio" as a plain search.
            List<MediaItem> found = search(String.join(" ", query));
            songs = found.isEmpty() ? new ArrayList<>() : radioSongs(found.get(0));
        } else if (playlistNamed(q) != null) {
            String page = playlistNamed(q);
            songs = songsOf(page);
        } else {
            // plain search on everything said, minus the command words
            List<String> words2 = new ArrayList<>();

            // Rebuilt from all the words rather than from the query, so fillers such as "the" or
            // "from" that belong to a title stay in the search; only shuffle, play and meetune are
            // dropped.
            for (String w : words) {
                if (!w.isEmpty() && !w.equals("shuffle") && !w.equals("play") && !w.equals("meetune")) {
                    words2.add(w);
                }
            }

            songs = new ArrayList<>(search(String.join(" ", words2)));
        }

        // Every branch above yields a fresh list, so shuffling here leaves the lists stored in
        // mSongs in their original order.
        if (shuffle) {
            Collections.shuffle(songs);
        }
        NetPath.log("car voice '" + phrase + "' -> '" + q + "' songs=" + songs.size());
        // An empty result gets start index -1; otherwise playback starts at the first song from
        // its beginning.
        return new MediaSession.MediaItemsWithStartPosition(songs, songs.isEmpty() ? -1 : 0, C.TIME_UNSET);
    }

    // the library page whose title matches the phrase exactly
    @Nullable
    private String playlistNamed(String wanted) {
        // Without this check, an empty phrase could match a row whose title is empty.
        if (wanted.isEmpty()) {
            return null;
        }
        for (CarMusic.Row row : CarMusic.phoneLibrary(this)) {
            // The whole lower-cased title must equal the cleaned phrase. Example: "Road Trip"
            // matches "play road trip", but a title with punctuation or a filler word such as
            // "Songs for Work" never matches, because the phrase has those removed.
            if (row.browseId != null && row.title.toLowerCase(Locale.ROOT).equals(wanted)) {
                return page(row.browseId, row.params);
            }
        }
        return null;
    }

    /**
     * Turns a search hit into a radio queue: the hit is stored as the seed row, then RADIO plus
     * its video id is listed through songsOf, so children() puts the seed first.
     */
    private List<MediaItem> radioSongs(MediaItem seed) throws Exception {
        String videoId = CarMediaSource.videoId(seed.mediaId);
        // remembered so the radio list starts with the seed song
        CharSequence seedTitle = seed.mediaMetadata.title;
        CharSequence seedArtist = seed.mediaMetadata.artist;
        // The artwork uri is turned back into its web address with webArt, so that song() can pass
        // it through art() again when the radio list is built.
        mSeeds.put(videoId, new CarMusic.Row(videoId, seedTitle != null ? seedTitle.toString() : "",
                seedArtist != null ? seedArtist.toString() : null, webArt(seed.mediaMetadata.artworkUri)));
        return songsOf(RADIO + videoId);
    }

    /**
     * Runs children() for its side effect of filling mSongs, then returns a copy so callers may
     * shuffle it. Shuffle Play rows are never stored in mSongs, so they cannot appear here.
     */
    private List<MediaItem> songsOf(String browseId) throws Exception {
        children(browseId);
        List<MediaItem> songs = mSongs.get(browseId);
        return songs != null ? new ArrayList<>(songs) : new ArrayList<>();
    }

    /**
     * Builds the listing for one browse id on the calling thread; callers are the worker-thread
     * paths. An unknown id gives an empty list. Each call overwrites this id's entry in mSongs,
     * and that entry is what later turns a tapped song into its queue.
     */
    private List<MediaItem> children(String browseId) throws Exception {
        List<MediaItem> list = new ArrayList<>();

        if (ROOT.equals(browseId)) {
            // Home is an ordinary b| page, so opening it goes through the b| branch below.
            list.add(folder(page("FEmusic_home", null), getString(R.string.meetune_home),
                    null, icon("ic_nav_home_fill"), null));
            list.add(folder(MIXES, getString(R.string.meetune_car_made_for_you),
                    null, icon("ic_meetune_star_filled"), null));
            list.add(folder(RECENTS, getString(R.string.meetune_car_recents),
                    null, icon("ic_meetune_history"), null));
            list.add(folder(LIBRARY, getString(R.string.meetune_library),
                    null, icon("ic_meetune_library"), null));
        } else if (LIBRARY.equals(browseId)) {
            boolean signedIn = CarMusic.signedIn(this);
            String liked = CarMusic.likedPage(this);

            // built-in lists first: Liked, Downloads, Cached, Local, History
            if (liked != null) {
                list.add(folder(page(liked, null), getString(R.string.meetune_liked),
                        null, CarArtProvider.tile(this,
                                "ic_meetune_heart_filled", -53931, -6418635),
                        null));
            }

            list.add(folder(DOWNLOADS, getString(R.string.meetune_downloads),
                    null, CarArtProvider.tile(this,
                            "ic_meetune_download", -13787905, -15448408),
                    null));

            // Cached and local lists use "meetune:" ids, which are passed to CarMusic.page like
            // any other browse id.
            list.add(folder(page("meetune:cached", null), getString(R.string.meetune_cached),
                    getString(R.string.meetune_cached_summary),
                    CarArtProvider.tile(this, "ic_settings_storage", -14694002, -16028070), null));

            if (CarMusic.phoneMusicAllowed(this)) {
                list.add(folder(page("meetune:local", null), getString(R.string.meetune_local),
                        getString(R.string.meetune_local_summary),
                        CarArtProvider.tile(this, "ic_menu_folder", -24787, -5224433), null));
            }

            if (signedIn) {
                list.add(folder(page("FEmusic_history", null), getString(R.string.meetune_history),
                        null, CarArtProvider.tile(this,
                                "ic_meetune_history", -6595329, -12380512), null));
            }

            // the user's own lists from the phone library
            for (CarMusic.Row mix : CarMusic.phoneLibrary(this)) {
                // Liked is already listed above
                if (mix.browseId != null && !mix.browseId.equals(liked)) {
                    // The group title of each row becomes a content-style group hint on the
                    // folder.
                    list.add(folder(page(mix.browseId, mix.params), mix.title,
                            mix.subtitle, artOrTile(mix.art), mix.group));
                }
            }

            if (signedIn) {
                // When signed in, the account's library landing page is appended after the phone
                // lists; its rows become songs or further b| folders.
                addPage(list, browseId, "FEmusic_library_landing", null);
            }
        } else if (RECENTS.equals(browseId)) {
            for (CarMusic.Row song : CarMusic.recents(this)) {
                // Capped at 100 songs; rows without a video id are skipped.
                if (song.videoId != null && list.size() < 100) {
                    list.add(song(browseId, song.videoId, song.title, song.subtitle,
                            song.art, null, null));
                }
            }
        } else if (MIXES.equals(browseId)) {
            // best-effort: failures fall back to the artist mixes below
            if (CarMusic.signedIn(this)) {
                try {
                    addPage(list, browseId, "FEmusic_mixed_for_you", null);
                } catch (Exception e) {
                    NetPath.log("car mixed for you failed " + e);
                }
            }

            // one radio folder per distinct recent artist, seeded from that song
            List<CarMusic.Row> recents = CarMusic.recents(this);
            // The header groups the artist mixes under one title. It is dropped when the seeds
            // come from the home page instead of recents.
            String header = getString(R.string.meetune_car_your_mixes);
            if (recents.isEmpty()) {
                // no recents yet: seed from the home page instead
                recents = CarMusic.page(this, "FEmusic_home", null);
                header = null;
            }
            Set<String> seen = new HashSet<>();
            List<MediaItem> stations = new ArrayList<>();

            for (CarMusic.Row song : recents) {
                // Takes the first credited artist by cutting the subtitle at a comma, " & ", " x "
                // or "feat". Example: "Artist A & Artist B, Album" gives "Artist A".
                String artist = song.subtitle != null
                        ? song.subtitle.split(",| & | x | feat")[0].trim() : "";

                // seen.add fails for an artist already used, ignoring case, so each artist gets
                // one mix, seeded by that artist's first song in the list.
                if (song.videoId == null || artist.isEmpty() || !seen.add(artist.toLowerCase(Locale.ROOT))) {
                    continue;
                }

                // The seed row is stored so that the RADIO listing can put this song first.
                mSeeds.put(song.videoId, song);
                MediaItem station = folder(RADIO + song.videoId,
                        getString(R.string.meetune_car_artist_mix, artist),
                        getString(R.string.meetune_car_mix_based, song.title),
                        art(song.art), header);
                list.add(station);
                stations.add(station);

                // At most MIXES_MAX stations are listed; rows from the mixed-for-you page above do
                // not count toward this limit.
                if (stations.size() >= MIXES_MAX) {
                    break;
                }
            }

            // read by voice() to pick the first mix
            mSongs.put(MIXES + "/folders", stations);

            // Both sources were empty or failed, so the home page is listed instead.
            if (list.isEmpty()) {
                addPage(list, browseId, "FEmusic_home", null);
            }
        } else if (browseId.startsWith(RADIO)) {
            // Example: "r|abc" gives the video id "abc".
            String videoId = browseId.substring(RADIO.length());

            // the seed song comes first
            CarMusic.Row seed = mSeeds.get(videoId);
            // When no seed was stored for this id, the list simply starts with the radio rows.
            if (seed != null) {
                list.add(song(browseId, videoId, seed.title, seed.subtitle, seed.art, null, null));
            }

            for (CarMusic.Row song : CarMusic.radio(this, videoId)) {
                if (song.videoId != null) {
                    list.add(song(browseId, song.videoId, song.title, song.subtitle,
                            song.art, null, null));
                }
            }
        } else if (DOWNLOADS.equals(browseId)) {
            // only finished song downloads with a file behind them
            for (DownloadItem item : DownloadRegistry.instance(this).itemsNewestFirst()) {
                // Only finished song downloads with an output file are listed. The file uri is set
                // on the item, so it plays from disk.
                if (item.song && item.isDone() && item.outputUri != null) {
                    list.add(song(browseId, item.videoId, item.title, item.author,
                            item.thumbUrl, item.outputUri, null));
                }
            }
        } else if (browseId.startsWith("b|")) {
            // "b|<browseId>|<params>"
            String[] parts = browseId.split("\\|", 3);
            // The limit of 3 keeps any further '|' inside the params. Example: "b|FEmusic_home|"
            // splits into b, FEmusic_home and an empty part, and the empty params become null.
            addPage(list, browseId, parts[1], parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
        }

        // remember everything handed out; the playable children in order form
        // this list's queue
        List<MediaItem> songs = new ArrayList<>();
        for (MediaItem item : list) {
            // Folders go into mItems as well, so onGetItem can answer for any listed id.
            mItems.put(item.mediaId, item);

            // isPlayable is a nullable Boolean; TRUE.equals treats null as not playable.
            if (Boolean.TRUE.equals(item.mediaMetadata.isPlayable)) {
                songs.add(item);
            }
        }
        // Stored even when empty. The Shuffle Play row is added after this point, so it never
        // enters the queue.
        mSongs.put(browseId, songs);

        // more than one song: a Shuffle Play row on top
        if (songs.size() > 1) {
            // The row's id is the browse id plus SHUFFLE, for example "rec#*". onSetMediaItems
            // strips the suffix to find this list in mSongs, and it checks for this suffix before
            // its single-song case, because the id also contains '#'.
            MediaItem shuffle = new MediaItem.Builder()
                    .setMediaId(browseId + SHUFFLE)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(getString(R.string.meetune_car_shuffle_play))
                            .setSubtitle(getString(R.string.meetune_car_songs, songs.size()))
                            .setArtworkUri(icon("ic_meetune_shuffle"))
                            .setIsBrowsable(false)
                            .setIsPlayable(true)
                            .build())
                    .build();
            mItems.put(shuffle.mediaId, shuffle);
            // The row is listed first and is resolvable through mItems, but it is not part of
            // mSongs.
            list.add(0, shuffle);
        }

        return list;
    }

    private boolean lyricsOn() {
        return CarMusic.lyrics(this);
    }

    private String currentVideoId() {
        // Every posted worker result compares its captured id with this value, so answers for a
        // song that is no longer current are dropped.
        ExoPlayer player = mPlayer;
        return player != null && player.getCurrentMediaItem() != null
                ? CarMediaSource.videoId(player.getCurrentMediaItem().mediaId)
                : null;
    }

    // new song: reset the heart, refresh lyrics, record it in recents, look up
    // its like state and top up the queue with radio when it runs low
    private void onSongChanged() {
        ExoPlayer player = mPlayer;
        String videoId = currentVideoId();
        // Cleared before the lookup, so the heart cannot show the previous song's state, and
        // toggleLike ignores presses until the answer arrives.
        mLiked = null;
        updateButtons();
        // loadLyrics resets mLyrics when the song changed, so the following showLyricLine clears
        // the old line until the new lyrics arrive.
        loadLyrics();
        showLyricLine();

        if (player != null && videoId != null) {
            MediaItem current = player.getCurrentMediaItem();
            if (current != null) {
                CharSequence t = current.mediaMetadata.title;
                CharSequence a = current.mediaMetadata.artist;
                // Stored with the web art address, so Recents can rebuild the provider uri when it
                // is listed.
                CarMusic.remember(this, videoId, t != null ? t.toString() : null,
                        a != null ? a.toString() : null,
                        webArt(current.mediaMetadata.artworkUri));

                if (mSession != null) {
                    // Browsers showing Recents are told to reload it, since the new song now leads
                    // the list.
                    mSession.notifyChildrenChanged(RECENTS, Integer.MAX_VALUE, null);
                }
            }

            if (mSelector != null) {
                // The bitrate cap is re-read from settings for each song, so a changed setting
                // applies from the next song on.
                mSelector.setParameters(mSelector.buildUponParameters()
                        .setMaxAudioBitrate(CarMusic.maxAudioBitrate(this)));
            }

            mWork.execute(() -> {
                try {
                    boolean liked = CarMusic.liked(this, videoId);
                    // the answer may land after the next song started
                    mMain.post(() -> {
                        if (videoId.equals(currentVideoId())) {
                            mLiked = liked;
                            updateButtons();
                        }
                    });
                } catch (Exception e) {
                    NetPath.log("car liked failed " + e);
                }
            });

            // not under repeat, where the last song isn't the end
            if (CarMusic.autoplay(this) && player.getRepeatMode() == Player.REPEAT_MODE_OFF
                    && player.getMediaItemCount() - 1 - player.getCurrentMediaItemIndex() < RADIO_AHEAD) {
                addRadio(videoId, false);
            }
        }
    }

    // appends radio of this song to the queue; replace=true first drops
    // everything after the current item
    private void addRadio(String videoId, boolean replace) {
        // one extension per song
        if (!replace && videoId.equals(mRadioFor)) {
            return;
        }
        // Set before the fetch, so another end-of-queue check on the same song does not start a
        // second fetch. On failure it stays set, so only Start Radio (replace) can try again for
        // this song.
        mRadioFor = videoId;

        mWork.execute(() -> {
            // Radio items are built on the worker under the RADIO parent and registered in mItems
            // before they reach the player.
            List<MediaItem> stations = new ArrayList<>();
            try {
                for (CarMusic.Row song : CarMusic.radio(this, videoId)) {
                    MediaItem item = song(RADIO + videoId, song.videoId, song.title, song.subtitle, song.art, null, null);
                    mItems.put(item.mediaId, item);
                    stations.add(item);
                }
            } catch (Exception e) {
                NetPath.log("car radio failed " + e);
                return;
            }

            mMain.post(() -> {
                ExoPlayer player = mPlayer;
                // Drops the result if the player is gone or another song is now playing.
                if (player == null || !videoId.equals(currentVideoId())) {
                    return;
                }

                if (replace) {
                    // Removes everything after the current item; with nothing after it, the range
                    // is empty.
                    player.removeMediaItems(player.getCurrentMediaItemIndex() + 1,
                            player.getMediaItemCount());
                }

                // drop duplicates of songs already in the play queue
                Set<String> present = new HashSet<>();
                // Collects the video ids of the whole queue, current song included. The same set
                // also removes duplicates within the radio batch, because add returns false for an
                // id already seen.
                for (int i = 0; i < player.getMediaItemCount(); i++) {
                    present.add(CarMediaSource.videoId(player.getMediaItemAt(i).mediaId));
                }
                List<MediaItem> fresh = new ArrayList<>();
                for (MediaItem item : stations) {
                    if (present.add(CarMediaSource.videoId(item.mediaId))) {
                        fresh.add(item);
                    }
                }

                // Appended at the end of the queue, after anything the user queued.
                player.addMediaItems(fresh);
                NetPath.log("car radio after=" + videoId + " added=" + fresh.size()
                        + (replace ? " now" : ""));
            });
        });
    }

    private void toggleLike() {
        String videoId = currentVideoId();
        ExoPlayer player = mPlayer;
        MediaItem current = player != null ? player.getCurrentMediaItem() : null;
        // Ignored until the like lookup for this song has answered, which is when mLiked becomes
        // non-null.
        if (videoId == null || current == null || mLiked == null) {
            return;
        }

        // The heart flips at once and the network call follows; a failure flips it back, but only
        // if the same song is still current.
        boolean like = !mLiked;
        mLiked = like;
        updateButtons();

        // Metadata is read here on the main thread, so the worker task needs only these strings
        // and never touches the player.
        String title = current.mediaMetadata.title != null ? current.mediaMetadata.title.toString() : null;
        String artist = current.mediaMetadata.artist != null ? current.mediaMetadata.artist.toString() : null;
        String art = webArt(current.mediaMetadata.artworkUri);
        // signed out, likes change the local library: refresh its listing
        final boolean guest = !CarMusic.signedIn(this);

        mWork.execute(() -> {
            try {
                CarMusic.like(this, videoId, title, artist, art, like);
                if (guest && mSession != null) {
                    mMain.post(() -> {
                        MediaLibrarySession session = mSession;
                        if (session != null) {
                            session.notifyChildrenChanged(LIBRARY, Integer.MAX_VALUE, null);
                        }
                    });
                }
            } catch (Exception e) {
                NetPath.log("car like failed " + e);
                // revert the optimistic toggle
                mMain.post(() -> {
                    if (videoId.equals(currentVideoId())) {
                        mLiked = !like;
                        updateButtons();
                    }
                });
            }
        });
    }

    private void loadLyrics() {
        String videoId = currentVideoId();
        ExoPlayer player = mPlayer;
        MediaItem current = player != null ? player.getCurrentMediaItem() : null;
        // Skipped when lyrics are off, nothing is playing, or lyrics for this song were already
        // requested. Turning lyrics on later calls this again from the LYRICS command.
        if (!lyricsOn() || videoId == null || current == null || videoId.equals(mLyricsFor)) {
            return;
        }

        // Set before the fetch, so the callback can tell whether its song is still the one wanted.
        mLyricsFor = videoId;
        mLyrics = null;
        CharSequence title = current.mediaMetadata.title;
        CharSequence artist = current.mediaMetadata.artist;

        CarLyrics.fetch(videoId,
                title != null ? title.toString() : null,
                artist != null ? artist.toString() : null,
                res -> {
                    NetPath.log("car lyrics video=" + videoId + " timed=" + (res != null));
                    // An answer for a song that has since been replaced is dropped. A null result
                    // means no timed lyrics, and showLyricLine then clears the line.
                    if (videoId.equals(mLyricsFor)) {
                        mLyrics = res;
                        showLyricLine();
                    }
                });
    }

    // shows the lyric line for the current position, ticking while playing
    private void showLyricLine() {
        // The pending tick is cancelled first, so only one tick chain runs however often this is
        // called.
        mMain.removeCallbacks(mLyricTick);

        CarPlayer shown = mShown;
        ExoPlayer player = mPlayer;
        if (shown == null || player == null) {
            return;
        }

        CarLyrics.Timed res = mLyrics;
        // The line is cleared when lyrics are off, missing, or belong to another song.
        if (!lyricsOn() || res == null || mLyricsFor == null || !mLyricsFor.equals(currentVideoId())) {
            shown.setLine(null);
            return;
        }

        shown.setLine(res.lineAt(player.getCurrentPosition()));
        // Ticks only while playing; onIsPlayingChanged calls this again when playback resumes,
        // which restarts the chain.
        if (player.isPlaying()) {
            mMain.postDelayed(mLyricTick, LYRIC_TICK_MS);
        }
    }

    // the custom buttons; active toggles carry a "/<state>" suffix on the command
    private List<CommandButton> buttons() {
        // No buttons while there is no player.
        List<CommandButton> list = new ArrayList<>();
        ExoPlayer player = mPlayer;
        if (player == null) {
            return list;
        }

        boolean liked = Boolean.TRUE.equals(mLiked);
        // The command id changes with the state, so a controller sees a different command after
        // each flip, and the label follows the state.
        list.add(button(liked ? 1042557 : 59517,
                liked ? R.string.meetune_car_unlike : R.string.meetune_like,
                liked ? LIKE + "/1" : LIKE));

        boolean shuffle = player.getShuffleModeEnabled();
        list.add(button(shuffle ? 57411 : 1040452,
                shuffle ? R.string.meetune_car_shuffle_off : R.string.meetune_shuffle,
                shuffle ? SHUFFLE_MODE + "/1" : SHUFFLE_MODE));

        int repeat = player.getRepeatMode();
        list.add(button(repeat == Player.REPEAT_MODE_ALL ? 57408
                        : repeat == Player.REPEAT_MODE_ONE ? 57409
                        : 1040448,
                repeat == Player.REPEAT_MODE_ONE ? R.string.meetune_car_repeat_off : R.string.meetune_car_repeat,
                repeat == Player.REPEAT_MODE_OFF ? REPEAT : REPEAT + "/" + repeat));

        boolean lyricsShown = lyricsOn();
        list.add(button(lyricsShown ? 57416 : 61298,
                lyricsShown ? R.string.meetune_car_lyrics_hide : R.string.meetune_car_lyrics_show,
                lyricsShown ? LYRICS + "/1" : LYRICS));

        // Start Radio and Close have no state, so each keeps a single id.
        list.add(button(58654, R.string.meetune_start_radio, START_RADIO));
        list.add(button(57415, R.string.meetune_car_close, CLOSE));
        return list;
    }

    private CommandButton button(int icon, int name, String id) {
        // Every button goes to the overflow slot, and its command carries an empty args bundle.
        return new CommandButton.Builder(icon)
                .setDisplayName(getString(name))
                .setSessionCommand(new SessionCommand(id, Bundle.EMPTY))
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build();
    }

    private void updateButtons() {
        if (mSession != null) {
            // Re-sent after every like, shuffle, repeat and lyrics change, so the labels and ids
            // match the current state.
            mSession.setMediaButtonPreferences(buttons());
        }
    }

    private List<MediaItem> search(String query) throws Exception {
        // Results go into mSongs under "s|" plus the query, so onGetSearchResult can read them,
        // and a tapped result's id "s|<query>#<videoId>" finds its queue there.
        String browseId = SEARCH + query;
        List<MediaItem> list = new ArrayList<>();
        for (CarMusic.Row song : CarMusic.searchSongs(this, query)) {
            if (song.videoId != null) {
                MediaItem item = song(browseId, song.videoId, song.title, song.subtitle,
                        song.art, null, null);
                mItems.put(item.mediaId, item);
                list.add(item);
            }
        }
        mSongs.put(browseId, list);
        return list;
    }

    /**
     * Appends a CarMusic page's rows. Songs get parentId as their parent, so the page's songs form
     * one queue under the listing's own id.
     */
    private void addPage(List<MediaItem> list, String parentId, String browseId, String params) throws Exception {
        for (CarMusic.Row row : CarMusic.page(this, browseId, params)) {
            // rows with a video are songs, the rest are folders
            list.add(row.videoId != null
                    ? song(parentId, row.videoId, row.title, row.subtitle, row.art, null, row.group)
                    : folder(page(row.browseId, row.params), row.title,
                            row.subtitle, artOrTile(row.art), row.group));
        }
    }

    // web or album art served through our content provider
    private Uri art(@Nullable String videoId) {
        // Only https addresses and album-art keys are served through CarArtProvider; anything
        // else, including null, gives no artwork.
        return videoId != null && (videoId.startsWith("https://") || CarArtProvider.isAlbumArt(videoId))
                ? CarArtProvider.uri(this, videoId)
                : null;
    }

    // the inverse of art(): the original art address from a provider uri
    private static String webArt(@Nullable Uri uri) {
        // Returns the single path segment of a content uri; any other uri, such as an
        // android.resource icon, gives null.
        return uri != null && "content".equals(uri.getScheme()) && uri.getPathSegments().size() == 1
                ? uri.getLastPathSegment() : null;
    }

    // rows without their own picture get a library tile
    private Uri artOrTile(@Nullable String videoId) {
        Uri provided = art(videoId);
        return provided != null
                ? provided
                : CarArtProvider.tile(this, "ic_meetune_library", -10854546, -14473681);
    }

    private Uri icon(String name) {
        // Addresses a drawable by name through the android.resource scheme.
        return Uri.parse("android.resource://" + getPackageName() + "/drawable/" + name);
    }

    // content-style group title hint for an item, or null without a title
    private static Bundle group(@Nullable String title) {
        // Null or empty titles give no extras, so the item carries no group hint.
        if (title != null && !title.isEmpty()) {
            Bundle extras = new Bundle();
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", title);
            return extras;
        }
        return null;
    }

    private static String page(String browseId, @Nullable String params) {
        // Example: page("FEmusic_home", null) gives "b|FEmusic_home|", which children() splits
        // back into the id and null params.
        return "b|" + browseId + "|" + (params != null ? params : "");
    }

    private MediaItem folder(String id, String title) {
        return folder(id, title, null, null, null);
    }

    private MediaItem folder(String id, String title, @Nullable String subtitle,
                             @Nullable Uri artwork, @Nullable String group) {
        // Folders are browsable but not playable, so children() never puts them into an mSongs
        // queue.
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setArtworkUri(artwork)
                        .setExtras(group(group))
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build())
                .build();
    }

    /**
     * The art url is passed through art(), and the group title becomes a content-style hint; the
     * song is playable but not browsable.
     */
    private MediaItem song(String parentId, String videoId, String title, @Nullable String artist,
                           @Nullable String artUrl, @Nullable String file, @Nullable String group) {
        // the id carries its parent list: "<parentId>#<videoId>"
        MediaItem.Builder item = new MediaItem.Builder()
                .setMediaId(parentId + "#" + videoId)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(artist)
                        .setArtworkUri(art(artUrl))
                        .setExtras(group(group))
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .build());

        // no file given: use a cached copy when there is one
        if (file == null) {
            // A cached copy, when one exists, is played in preference to streaming.
            file = CarMusic.cachedUri(this, videoId);
        }

        // songs with a file play it directly
        if (file != null) {
            // Items left without a uri count as streamed: recover() retries only items whose
            // localConfiguration is null.
            item.setUri(file);
        }

        return item.build();
    }

    /**
     * Browse, voice and resumption work is handed to mWork and answered through its futures; the
     * other callbacks answer at once.
     */
    private final class Callback implements MediaLibrarySession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            // remember car controllers
            if (session.isAutomotiveController(controller) || session.isAutoCompanionController(controller)) {
                mCars.add(controller);
                sConnected = CarMediaService.this;
            }

            // Starts from the default session and library commands, then adds the custom ones.
            SessionCommands.Builder grant = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon();
            // each custom command with every state suffix the buttons use
            for (String action : new String[]{LIKE, SHUFFLE_MODE, REPEAT, LYRICS, START_RADIO, CLOSE}) {
                // The forms "", "/1" and "/2" are all granted, because buttons() sends ids with
                // state suffixes, and a command that is not granted would not reach
                // onCustomCommand.
                for (String suffix : new String[]{"", "/1", "/2"}) {
                    grant.add(new SessionCommand(action + suffix, Bundle.EMPTY));
                }
            }

            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(grant.build())
                    .setMediaButtonPreferences(buttons())
                    .build();
        }

        @Override
        public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
            // remove returns false for controllers that are not cars. sConnected is cleared only
            // when the last car leaves and it still points to this service.
            if (mCars.remove(controller) && mCars.isEmpty() && sConnected == CarMediaService.this) {
                sConnected = null;
            }
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
            // After onDestroy there is no player, so every command fails with an invalid-state
            // error.
            ExoPlayer player = mPlayer;
            if (player == null) {
                return Futures.immediateFuture(new SessionResult(SessionError.ERROR_INVALID_STATE));
            }
            // strip the state suffix
            String action = command.customAction.contains("/")
                    ? command.customAction.substring(0, command.customAction.indexOf('/'))
                    : command.customAction;
            // Example: "meetune.car.REPEAT/2" is matched as "meetune.car.REPEAT".
            switch (action) {
                case LIKE:
                    toggleLike();
                    break;
                case SHUFFLE_MODE:
                    player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
                    break;
                case REPEAT: {
                    // off -> all -> one -> off
                    int mode = player.getRepeatMode();
                    player.setRepeatMode(mode == Player.REPEAT_MODE_OFF ? Player.REPEAT_MODE_ALL
                            : mode == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                    break;
                }
                case LYRICS:
                    // Flips the setting, loads lyrics for the current song if they are now on,
                    // refreshes or clears the line, then swaps the button label.
                    CarMusic.setLyrics(CarMediaService.this, !lyricsOn());
                    loadLyrics();
                    showLyricLine();
                    updateButtons();
                    break;
                case START_RADIO: {
                    String videoId = currentVideoId();
                    if (videoId != null) {
                        // replace=true drops the rest of the queue and bypasses the once-per-song
                        // guard in addRadio.
                        addRadio(videoId, true);
                    }
                    break;
                }
                case CLOSE:
                    // Stopping and clearing leaves an empty, idle player; the service and the
                    // session stay alive.
                    player.stop();
                    player.clearMediaItems();
                    break;
                default:
                    return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session,
                MediaSession.ControllerInfo browser, @Nullable LibraryParams params) {
            // no recent-media root
            if (params != null && params.isRecent) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED));
            }

            // grid for folders, list for songs
            Bundle extras = new Bundle();
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

            // The root item's id is ROOT, so the first children request lands in the root branch
            // of children().
            return Futures.immediateFuture(LibraryResult.ofItem(
                    folder(ROOT, getString(R.string.meetune_name)),
                    new LibraryParams.Builder().setExtras(extras).build()));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session,
                MediaSession.ControllerInfo browser, String mediaId) {
            // Only ids already handed out by a listing, search, radio or phone handoff are known;
            // any other id fails with BAD_VALUE.
            MediaItem item = mItems.get(mediaId);
            return Futures.immediateFuture(item != null
                    ? LibraryResult.ofItem(item, null)
                    : LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session,
                MediaSession.ControllerInfo browser, String parentId, int page, int pageSize,
                @Nullable LibraryParams params) {
            // Runs on the worker. The whole list is rebuilt on every call and then sliced to the
            // requested page.
            return mWork.submit(() -> {
                List<MediaItem> all;
                try {
                    all = children(parentId);
                } catch (Exception e) {
                    NetPath.log("car browse failed id=" + parentId + " " + e);
                    return LibraryResult.ofError(SessionError.ERROR_IO);
                }

                // Example: page 2 with pageSize 10 over 25 items gives from 20 and to 25, and a
                // page past the end gives an empty slice. Negative pages count as 0, and page
                // sizes below 1 count as 1.
                int from = Math.min(all.size(), Math.max(0, page) * Math.max(1, pageSize));
                int to = Math.min(all.size(), from + Math.max(1, pageSize));

                return LibraryResult.ofItemList(all.subList(from, to), params);
            });
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session,
                MediaSession.ControllerInfo browser, String query, @Nullable LibraryParams params) {
            // Returns at once. The search runs on the worker, and when it is done the result count
            // is announced, or 0 on failure; the browser then asks onGetSearchResult.
            mWork.execute(() -> {
                int count;
                try {
                    count = search(query).size();
                } catch (Exception e) {
                    NetPath.log("car search failed " + e);
                    count = 0;
                }
                session.notifySearchResultChanged(browser, query, count, params);
            });
            return Futures.immediateFuture(LibraryResult.ofVoid());
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibrarySession session,
                MediaSession.ControllerInfo browser, String query, int page, int pageSize,
                @Nullable LibraryParams params) {
            // Reads the list stored by the matching onSearch; until that search finishes there is
            // none, and the request fails with BAD_VALUE.
            List<MediaItem> all = mSongs.get(SEARCH + query);
            if (all == null) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
            }
            int from = Math.min(all.size(), Math.max(0, page) * Math.max(1, pageSize));
            int to = Math.min(all.size(), from + Math.max(1, pageSize));
            // Same page slicing as in onGetChildren.
            return Futures.immediateFuture(LibraryResult.ofItemList(all.subList(from, to), params));
        }

        // known ids resolve to the items handed out; Shuffle Play rows are dropped
        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session,
                MediaSession.ControllerInfo controller, List<MediaItem> adding) {
            List<MediaItem> resolved = new ArrayList<>();
            for (MediaItem add : adding) {
                // Shuffle rows have no song of their own and are dropped here; onSetMediaItems
                // handles a lone Shuffle row before it reaches this method.
                if (add.mediaId.endsWith(SHUFFLE)) {
                    continue;
                }
                MediaItem known = mItems.get(add.mediaId);
                // Unknown ids pass through as the controller sent them.
                resolved.add(known != null ? known : add);
            }
            return Futures.immediateFuture(resolved);
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> adding,
                int startIndex, long startPositionMs) {
            // a voice request arrives as one item with an empty id and a search query
            if (adding.size() == 1 && adding.get(0).mediaId.isEmpty()) {
                MediaItem placeholder = adding.get(0);
                String phrase = placeholder.requestMetadata.searchQuery;

                // An empty id without a query falls through to the cases below.
                if (phrase != null) {
                    // Resolved on the worker, because voice() browses and searches.
                    return mWork.submit(() -> voice(phrase));
                }
            }

            // Shuffle Play: the parent list's songs in random order
            if (adding.size() == 1 && adding.get(0).mediaId.endsWith(SHUFFLE)) {
                String parentId = adding.get(0).mediaId;
                // Example: "rec#*" becomes "rec". If that list was never browsed, the queue is
                // empty and the start index is -1.
                parentId = parentId.substring(0, parentId.length() - SHUFFLE.length());

                List<MediaItem> queued = mSongs.get(parentId);
                List<MediaItem> shuffled = queued != null ? new ArrayList<>(queued) : new ArrayList<>();
                Collections.shuffle(shuffled);
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                        shuffled, shuffled.isEmpty() ? -1 : 0, C.TIME_UNSET));
            }

            // a single song: queue its whole parent list, starting at that song
            if (adding.size() == 1) {
                String mediaId = adding.get(0).mediaId;
                // The last '#' splits "<parentId>#<videoId>", and the parent's stored list becomes
                // the queue. Example: "rec#abc" looks up "rec" and starts at the index of abc. at
                // > 0 rules out ids with no parent part, and if the song is missing from the list,
                // the request falls through.
                int at = mediaId.lastIndexOf('#');
                List<MediaItem> queued = at > 0 ? mSongs.get(mediaId.substring(0, at)) : null;

                if (queued != null) {
                    for (int index = 0; index < queued.size(); index++) {
                        if (queued.get(index).mediaId.equals(mediaId)) {
                            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                                    queued, index, startPositionMs));
                        }
                    }
                }
            }

            // For several items, or a song whose list is unknown, each item is resolved through
            // onAddMediaItems, and the controller's start index and position are kept.
            return Futures.transform(onAddMediaItems(session, controller, adding),
                    items -> new MediaSession.MediaItemsWithStartPosition(items, startIndex, startPositionMs),
                    MoreExecutors.directExecutor());
        }

        // media3 1.5 has only this two-argument form; it hands on to the one below.
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller) {
            return onPlaybackResumption(session, controller, true);
        }

        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller, boolean fromControl) {
            // resume with the recently played songs
            return mWork.submit(() -> {
                // Runs on the worker like any listing; empty recents give start index -1.
                List<MediaItem> recents = songsOf(RECENTS);
                return new MediaSession.MediaItemsWithStartPosition(recents, recents.isEmpty() ? -1 : 0, C.TIME_UNSET);
            });
        }
    }
}
