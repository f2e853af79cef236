/*
 * Supplies the car browser with its rows. Each entry point fetches shelves from a phone playlist,
 * the song cache, the phone's own files or MusicApi, and rows() flattens them into deduplicated
 * Row objects. Liking depends on sign-in. Signed in, it goes through MusicApi; signed out, it
 * reads and writes a phone playlist whose id phoneLiked keeps in preferences under car_liked and
 * creates on demand. takeFromPhone hands the running phone queue over as a Phone that holds
 * parallel song and file lists plus the playback position, and it pauses the phone player. The car
 * settings for autoplay and lyrics live in the same MeeTune preferences.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// What Android Auto shows: the phone's playlists, the downloads, the phone's
// own files, search, radio and YouTube Music pages, flattened into rows.
public final class CarMusic {
    /**
     * Browse ids the car can request. page() resolves the two meetune: ids on the phone, and
     * likedPage returns LIKED when signed in; any other id is passed to MusicApi.browse unchanged.
     */
    public static final String HOME = "FEmusic_home";
    public static final String LIBRARY = "FEmusic_library_landing";
    public static final String HISTORY = "FEmusic_history";
    public static final String LIKED = "VLLM";
    public static final String MIXED_FOR_YOU = "FEmusic_mixed_for_you";
    public static final String CACHED = "meetune:cached";
    public static final String LOCAL = "meetune:local";

    private CarMusic() {}

    /** One page for the car browser: a phone playlist, the downloads, the
     *  phone's own files, or a YouTube Music browse page. */
    public static List<Row> page(Context context, String browseId, String params)
            throws Exception {
        // Order matters: a phone playlist id is tested first, then the two local ids, and only
        // then is the id and its params sent to MusicApi.browse.
        if (MeeTuneLibrary.isPlaylist(browseId))
            return rows(MeeTuneLibrary.songs(context, browseId));
        if (CACHED.equals(browseId))
            return rows(MeeTuneSongCache.songs(context));
        if (LOCAL.equals(browseId))
            return rows(MeeTuneLocal.songs(context));
        return rows(MusicApi.browse(context, browseId, params));
    }

    /** The phone's library shelf alone, without its new-playlist entry. */
    public static List<Row> phoneLibrary(Context context) {
        // Only this one shelf is shown, and the meetune:new-playlist entry is removed from the
        // shelf's own item list before it is flattened.
        MusicApi.Shelf library = MeeTuneLibrary.shelf(context);
        library.items.removeIf(
                item -> "meetune:new-playlist".equals(item.browseId));
        List<MusicApi.Shelf> shelves = new ArrayList<>();
        shelves.add(library);
        return rows(shelves);
    }

    /** The local copy to play, or null when the track has to stream. */
    @Nullable
    public static String cachedUri(Context context, String videoId) {
        // Phone files always play from their own uri; any other id falls back to the song cache,
        // which may answer null.
        if (MeeTuneLocal.is(videoId)) return MeeTuneLocal.uri(videoId);
        return MeeTuneSongCache.cachedUri(context, videoId);
    }

    public static List<Row> searchSongs(Context context, String query) throws Exception {
        return rows(MusicApi.search(context, query, MusicApi.FILTERS[1]));
    }

    public static List<Row> radio(Context context, String seedId) throws Exception {
        // Radio seeded by the song, without the seed itself; none for a phone file.
        List<Row> rows = new ArrayList<>();
        // A phone file gets an empty list without any MusicApi call.
        if (MeeTuneLocal.is(seedId)) return rows;
        for (MusicApi.Item item : MusicApi.radio(context, seedId,
                "RDAMVM" + seedId))
            if (!seedId.equals(item.videoId)) rows.add(new Row(item, null));
        return rows;
    }

    /** Whether the phone's own files may be played. */
    public static boolean phoneMusicAllowed(Context context) {
        return MeeTuneLocal.allowed(context);
    }

    public static boolean signedIn(Context context) {
        return MusicApi.signedIn(context);
    }

    public static boolean liked(Context context, String videoId) throws Exception {
        // Signed in, the liked state comes from MusicApi alone.
        if (signedIn(context)) return MusicApi.liked(context, videoId);
        // Signed out, liked songs live in a playlist on the phone.
        String page = phoneLiked(context, false);
        // With no phone liked playlist yet the answer is false, and none is created because create
        // is false; otherwise every shelf of that playlist is scanned linearly for the videoId.
        if (page != null)
            for (MusicApi.Shelf shelf : MeeTuneLibrary.songs(context, page))
                for (MusicApi.Item item : shelf.items)
                    if (videoId.equals(item.videoId)) return true;
        return false;
    }

    public static void like(Context context, String videoId, String title,
            String artist, @Nullable String art, boolean liked) throws Exception {
        if (signedIn(context)) {
            MusicApi.rate(context, videoId, liked ? "like" : "removelike");
            return;
        }
        // Signed out, the heart writes into the phone's liked playlist,
        // which is created on the first like.
        String page = phoneLiked(context, liked);
        if (page == null) return;
        if (liked) {
            // A single song item of kind 0 is built from the caller's title, artist and art, and
            // added as a one-element list.
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.SONG;
            item.videoId = videoId;
            item.title = title;
            item.artist = artist;
            item.art = art;
            List<MusicApi.Item> songs = new ArrayList<>();
            songs.add(item);
            MeeTuneLibrary.add(context, page, songs);
        } else {
            MeeTuneLibrary.remove(context, page, videoId);
        }
    }

    /** The page the heart reads and writes: the signed-in account's liked songs,
     *  or the phone's own playlist; null when signed out and none exists yet. */
    @Nullable
    public static String likedPage(Context context) {
        if (signedIn(context)) return LIKED;
        return phoneLiked(context, false);
    }

    /** The phone's own Liked playlist, created the first time it is needed.
     *  Synchronized so two buttons pressed at once cannot make two of them. */
    @Nullable
    static synchronized String phoneLiked(Context context, boolean create) {
        // The stored id is used only while that playlist still exists; if it was deleted and
        // create is true, a new playlist replaces it under the same preference key.
        String id = MeeTune.prefs(context).getString("car_liked", null);
        if (id != null && MeeTuneLibrary.exists(context, id)) return id;
        if (!create) return null;
        // The new playlist is named from R.string.meetune_liked, and apply() saves its id
        // asynchronously.
        id = MeeTuneLibrary.create(context, context.getString(R.string.meetune_liked));
        MeeTune.prefs(context).edit().putString("car_liked", id).apply();
        return id;
    }

    /** Takes the phone's running music over for the car: the song, the rest of
     *  its queue and what plays after it, paused at where the song was. Null
     *  when nothing is playing that the car can continue. */
    @Nullable
    public static Phone takeFromPhone(Video video, ExoPlayer player) {
        // A null video or player, or a video that is not music, yields null and leaves the player
        // untouched.
        if (video == null || player == null || !MeeTune.isMusic(video)) return null;
        List<Video> videos = new ArrayList<>();
        videos.add(video);
        // The rest of the phone's queue, then its up next.
        List<Video> queue = Playlist.instance().getAllAfterCurrent();
        if (queue != null) {
            videos.addAll(queue);
        }
        List<Video> upNext = MeeTune.upNext(video);
        if (upNext != null) {
            videos.addAll(upNext);
        }
        Phone phone = new Phone();
        // Deduplication by videoId keeps the first occurrence, so the current song stays at index
        // 0 and later repeats from the queue or up next are dropped; null, id-less and non-music
        // entries are skipped.
        Set<String> seen = new LinkedHashSet<>();
        for (Video next : videos) {
            if (next == null || next.videoId == null || !MeeTune.isMusic(next))
                continue;
            if (!seen.add(next.videoId)) continue;
            MusicApi.Item item = MeeTune.item(next);
            // Missing art or artist falls back to MeeTune helpers, and a missing title to an empty
            // string; the art is requested at size 544.
            String art = item.art != null ? item.art : MeeTune.art(next);
            phone.songs.add(new Row(next.videoId, item.title != null ? item.title : "",
                    item.artist != null ? item.artist : MeeTune.artist(item.subtitle),
                    MusicApi.sized(art, 544)));
            // files stays index-aligned with songs: entry i is the localUri of song i, copied as
            // it is.
            phone.files.add(next.localUri);
        }
        // The position is read before pausing, so the car gets the point where the phone stopped;
        // the phone player is only paused, not released.
        phone.position = player.getCurrentPosition();
        player.pause();
        return phone;
    }

    /** What car search offers before any query is typed: MeeTune's history. */
    public static List<Row> recents(Context context) {
        return rows(MeeTune.history(context));
    }

    public static void remember(Context context, String videoId, String title,
            String artist, @Nullable String art) {
        MeeTune.remember(context, videoId, title, artist, art);
    }

    public static boolean autoplay(Context context) {
        // Autoplay defaults to on when never set, while lyrics below defaults to off.
        return MeeTune.prefs(context).getBoolean("car_autoplay", true);
    }

    static void setAutoplay(Context context, boolean on) {
        MeeTune.prefs(context).edit().putBoolean("car_autoplay", on).apply();
    }

    public static boolean lyrics(Context context) {
        return MeeTune.prefs(context).getBoolean("car_lyrics", false);
    }

    public static void setLyrics(Context context, boolean on) {
        MeeTune.prefs(context).edit().putBoolean("car_lyrics", on).apply();
    }

    /** The audio bitrate ceiling from MeeTune's quality setting. */
    public static int maxAudioBitrate(Context context) {
        return MeeTune.maxAudioBitrate(context);
    }

    /**
     * Flattens the shelves in order and skips header shelves. A song is keyed by v plus its
     * videoId, and a browse entry by b plus its browseId and params. A song that appears on
     * shelves A and B therefore gives one row, grouped under A.
     */
    private static List<Row> rows(List<MusicApi.Shelf> shelves) {
        List<Row> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (MusicApi.Shelf shelf : shelves) {
            if (shelf.header) continue;
            for (MusicApi.Item item : shelf.items) {
                String key = item.videoId != null ? "v" + item.videoId
                        : "b" + item.browseId + "|" + item.params;
                // seen.add is evaluated last, so an item rejected for a missing title or missing
                // ids does not reserve its key.
                if (item.title != null && (item.videoId != null || item.browseId != null) && seen.add(key))
                    rows.add(new Row(item, shelf.title)); // the shelf is the group header
            }
        }
        return rows;
    }

    /** What a phone queue hands to the car: the songs, the playable file behind
     *  each, and the position in the current song. */
    public static final class Phone {
        /**
         * songs and files are parallel lists that takeFromPhone fills together; position is
         * ExoPlayer's current position in milliseconds.
         */
        public final List<Row> songs = new ArrayList<>();
        public final List<String> files = new ArrayList<>();
        public long position;
    }

    /** One row for the car, already flattened out of its shelf. */
    public static final class Row {
        public final String videoId, browseId, params, group;
        public final String title, subtitle, art;

        /**
         * Builds a song row from plain fields; browseId, params and group are always null here.
         */
        public Row(String videoId, String title, String subtitle, String art) {
            this.videoId = videoId;
            this.title = title;
            this.subtitle = subtitle;
            this.art = art;
            browseId = null;
            params = null;
            group = null;
        }

        // The shelf the row came from, so a browse page keeps its grouping on
        // the car's own list hosts. Radio has no shelves and passes null.
        Row(MusicApi.Item item, @Nullable String group) {
            this.group = group;
            title = item.title;
            subtitle = item.artist != null ? item.artist : item.subtitle;
            art = item.art != null ? MusicApi.sized(item.art, 544) : null;
            videoId = item.videoId;
            // A row is either a song or a browse link: browseId and params are kept only when the
            // item has no videoId.
            browseId = item.videoId == null ? item.browseId : null;
            params = item.videoId == null ? item.params : null;
        }
    }
}
