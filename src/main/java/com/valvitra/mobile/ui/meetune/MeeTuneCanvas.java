/*
 * Finds the looping clip (the "canvas") the player shows over a song's cover, keeps the canvas
 * preferences, and holds the text rules MeeTune matches songs by. find() works on one background
 * thread: the Spotify canvas when that account is linked and preferred, otherwise a short stretch
 * of the song's music video around its most replayed part, otherwise the Spotify canvas after
 * all; the answer comes back on the main thread. The music video found for each song is kept in
 * memory (VIDEOS) for hasVideo. Every setting, global and per song, lives in MeeTune's "meetune"
 * preferences. normal, sameTitle, words and durationMs are static and shared by MusicApi,
 * MeeTune and MeeTuneSpotify.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.playback.MostReplayed;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The player's looping canvas clips, their settings, and MeeTune's title matching. */
public final class MeeTuneCanvas {
    private MeeTuneCanvas() {
    }

    /** A clip to loop: the whole source when endMs is 0, otherwise startMs to endMs of it. */
    public static final class Clip {
        public final String uri;
        public final long startMs, endMs;

        Clip(String uri, long startMs, long endMs) {
            this.uri = uri;
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    /** Length of a video loop cut from a music video. */
    private static final long LOOP_MS = 8000;
    /** Video loops use the smallest stream at least this tall, or the lighter one when asked. */
    private static final int LOOP_HEIGHT = 720, LIGHT_HEIGHT = 360;
    /** Words that may follow a title without making it another song. */
    private static final Set<String> EXTRA = new HashSet<>(Arrays.asList("feat", "ft", "featuring",
            "with", "from", "remaster", "remastered", "version", "edit", "mix", "remix", "live",
            "official", "audio", "video", "lyrics", "lyric", "explicit", "clean", "mono", "stereo", "prod"));

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Song id to its music video id, "" when the song has none; filled by find. */
    private static final Map<String, String> VIDEOS = new ConcurrentHashMap<>();

    // -- text rules ---------------------------------------------------------

    /** Lower case, accents dropped, "&" read as "and", every other mark a single space. */
    public static String normal(String text) {
        if (text == null) {
            return "";
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).replace("&", " and ");
        return plain.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Two normalized titles name the same song: equal, or one is the other plus words like
     *  "remastered", "live" or "feat ..." (and years). Empty never matches. */
    public static boolean sameTitle(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        boolean aShorter = a.length() < b.length();
        String shorter = aShorter ? a : b;
        String longer = aShorter ? b : a;
        if (!longer.startsWith(shorter + " ")) {
            return false;
        }
        String next = longer.substring(shorter.length() + 1).split(" ")[0];
        return EXTRA.contains(next) || next.matches("\\d{4}");
    }

    /** Every word of the normalized {@code wanted} is a word of the normalized {@code text}. */
    public static boolean words(String text, String wanted) {
        Set<String> have = new HashSet<>(Arrays.asList(text.split(" ")));
        for (String word : wanted.split(" ")) {
            if (!word.isEmpty() && !have.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** "3:45" is 225000, "1:02:03" is 3723000; anything else is 0. */
    public static long durationMs(String time) {
        if (time == null || !time.trim().matches("\\d+(:\\d{1,2}){1,2}")) {
            return 0;
        }
        long seconds = 0;
        for (String part : time.trim().split(":")) {
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds * 1000;
    }

    /** Where the n-th most replayed peak of the curve starts, for a video of that length: the
     *  peaks are ranked by height, and n wraps around their count. 0 without a curve. */
    public static long partStart(float[] curve, long durationMs, int n) {
        if (curve == null || curve.length == 0 || durationMs <= 0) {
            return 0;
        }
        List<Integer> peaks = new ArrayList<>();
        for (int i = 0; i < curve.length; i++) {
            if ((i == 0 || curve[i] >= curve[i - 1]) && (i == curve.length - 1 || curve[i] > curve[i + 1])) {
                peaks.add(i);
            }
        }
        if (peaks.isEmpty()) {
            peaks.add(0);
        }
        peaks.sort((x, y) -> Float.compare(curve[y], curve[x]));
        int at = peaks.get(Math.floorMod(n, peaks.size()));
        return at * durationMs / curve.length;
    }

    // -- settings -----------------------------------------------------------

    private static SharedPreferences prefs(Context context) {
        return MeeTune.prefs(context);
    }

    /** Canvas clips over covers at all. */
    public static boolean covers(Context context) {
        return prefs(context).getBoolean("canvas_covers", true);
    }

    static void setCovers(Context context, boolean on) {
        prefs(context).edit().putBoolean("canvas_covers", on).apply();
    }

    /** Loops cut from a song's music video. */
    static boolean videoLoops(Context context) {
        return prefs(context).getBoolean("canvas_video", true);
    }

    static void setVideoLoops(Context context, boolean on) {
        prefs(context).edit().putBoolean("canvas_video", on).apply();
    }

    /** Video loops also on a metered network. */
    static boolean loopsOnMobile(Context context) {
        return prefs(context).getBoolean("canvas_video_mobile", false);
    }

    static void setLoopsOnMobile(Context context, boolean on) {
        prefs(context).edit().putBoolean("canvas_video_mobile", on).apply();
    }

    /** Video loops from a smaller stream. */
    static boolean lighter(Context context) {
        return prefs(context).getBoolean("canvas_video_light", false);
    }

    static void setLighter(Context context, boolean on) {
        prefs(context).edit().putBoolean("canvas_video_light", on).apply();
    }

    /** The Spotify canvas before a video loop. */
    static boolean spotifyFirst(Context context) {
        return prefs(context).getBoolean("canvas_spotify_first", false);
    }

    static void setSpotifyFirst(Context context, boolean on) {
        prefs(context).edit().putBoolean("canvas_spotify_first", on).apply();
    }

    /** The canvas is switched off for this song. */
    static boolean isOff(Context context, String videoId) {
        return prefs(context).getBoolean("canvas_off_" + videoId, false);
    }

    static void setOff(Context context, String videoId, boolean off) {
        edit(context, "canvas_off_" + videoId, off);
    }

    /** This song's music video is no real video (a still or lyric image): no loop from it. */
    static boolean isNotVideo(Context context, String videoId) {
        return prefs(context).getBoolean("canvas_not_video_" + videoId, false);
    }

    static void setNotVideo(Context context, String videoId, boolean notVideo) {
        edit(context, "canvas_not_video_" + videoId, notVideo);
    }

    /** A music video was found for this song during this run. */
    static boolean hasVideo(String videoId) {
        String video = videoId != null ? VIDEOS.get(videoId) : null;
        return video != null && !video.isEmpty();
    }

    /** The loop moves on to the song's next most replayed part. */
    static void nextPart(Context context, String videoId) {
        String key = "canvas_part_" + videoId;
        prefs(context).edit().putInt(key, prefs(context).getInt(key, 0) + 1).apply();
    }

    /** A true flag is stored, a false one removed, so per-song keys only exist while set. */
    private static void edit(Context context, String key, boolean on) {
        SharedPreferences.Editor editor = prefs(context).edit();
        (on ? editor.putBoolean(key, true) : editor.remove(key)).apply();
    }

    // -- finding a clip -----------------------------------------------------

    /** Whether canvas clips may move at all: not while animations are off (battery saver). */
    public static boolean mayMove(Context context) {
        return BatterySaver.animationsEnabled(context);
    }

    /** Looks up the clip for the song; the callback gets it, or null, on the main thread. */
    public static void find(Context context, Video video, Consumer<Clip> onClip) {
        Context app = context.getApplicationContext();
        String videoId = video.videoId;
        if (videoId == null || MeeTuneLocal.is(videoId) || !covers(app) || isOff(app, videoId)) {
            onClip.accept(null);
            return;
        }
        MusicApi.Item item = MeeTune.item(video);
        String title = MeeTune.songName(item.title != null ? item.title : "");
        String artist = item.artist != null ? item.artist : MeeTune.artist(item.subtitle);
        long durationMs = video.getDurationMs();
        POOL.execute(() -> {
            Clip clip = null;
            boolean spotify = MeeTuneSpotify.signedIn();
            if (spotify && spotifyFirst(app)) {
                clip = spotify(app, title, artist, durationMs);
            }
            if (clip == null && videoLoops(app) && !isNotVideo(app, videoId)
                    && (loopsOnMobile(app) || !MeeTune.onMeteredNetwork(app))) {
                clip = loop(app, videoId);
            }
            if (clip == null && spotify && !spotifyFirst(app)) {
                clip = spotify(app, title, artist, durationMs);
            }
            Clip found = clip;
            MAIN.post(() -> onClip.accept(found));
        });
    }

    private static Clip spotify(Context app, String title, String artist, long durationMs) {
        String url = MeeTuneSpotify.canvas(app, title, artist != null ? artist : "", durationMs);
        return url != null ? new Clip(url, 0, 0) : null;
    }

    /** LOOP_MS of the song's music video from its chosen most replayed part, or from a third in. */
    private static Clip loop(Context app, String videoId) {
        try {
            String music = VIDEOS.get(videoId);
            if (music == null) {
                music = MusicApi.musicVideo(app, videoId);
                VIDEOS.put(videoId, music != null ? music : "");
            }
            if (music == null || music.isEmpty()) {
                return null;
            }
            MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfoObserve(music).blockingFirst();
            String url = stream(info, lighter(app) ? LIGHT_HEIGHT : LOOP_HEIGHT);
            long length = info != null ? number(info.getLengthSeconds()) * 1000L : 0;
            if (url == null || length <= LOOP_MS) {
                return null;
            }
            float[][] curve = new float[1][];
            CountDownLatch done = new CountDownLatch(1);
            MostReplayed.fetch(music, scores -> {
                curve[0] = scores;
                done.countDown();
            });
            done.await(10, TimeUnit.SECONDS);
            long start = curve[0] != null
                    ? partStart(curve[0], length, prefs(app).getInt("canvas_part_" + videoId, 0))
                    : length / 3;
            start = Math.min(start, length - LOOP_MS);
            return new Clip(url, start, start + LOOP_MS);
        } catch (Exception e) {
            return null;
        }
    }

    /** The smallest video-only stream at least {@code height} tall, else the tallest one. */
    private static String stream(MediaItemFormatInfo info, int height) {
        MediaFormat best = null;
        int bestHeight = 0;
        for (MediaFormat format : info != null && info.getAdaptiveFormats() != null
                ? info.getAdaptiveFormats() : new ArrayList<MediaFormat>()) {
            int h = number(format.getHeight());
            if (format.getUrl() == null || format.getMimeType() == null
                    || !format.getMimeType().startsWith("video/") || h <= 0) {
                continue;
            }
            boolean better = best == null || (bestHeight < height ? h > bestHeight : h >= height && h < bestHeight);
            if (better) {
                best = format;
                bestHeight = h;
            }
        }
        return best != null ? best.getUrl() : null;
    }

    private static int number(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
