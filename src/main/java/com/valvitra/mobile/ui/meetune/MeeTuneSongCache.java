/*
 * Keeps a small SharedPreferences index of songs whose audio stream has been resolved, and
 * pre-caches the next song's audio into the shared Media3 player cache. Both remember and fetch
 * first filter out local songs, the SABR preference and real downloads on the caller's thread.
 * They then hand the network work to the single-threaded WORKER, so records and downloads run
 * strictly one after another. fetch sets sTarget, which cache checks before starting and between
 * chunks, so a newer fetch makes an older download stop. cachedUri and songs read the index back
 * with no network call, and trust an entry only when the cache holds all of its bytes.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.player.SabrSourcePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** MeeTune's own song cache: a song that has played is noted in a small index
 * ({@code remember}), and the next MeeTune song is pre-cached into the
 * player's cache ({@code fetch}), so a later play can read it from disk.
 *
 * One song is pre-cached at a time; moving on to another song aborts the
 * current one. */
public final class MeeTuneSongCache {
    private static final String TAG = "MeeTuneSongCache";
    private static final String PREFS = "meetune_cached";
    /**
     * Size of each ranged read in cache: a 5 MiB stream is fetched as three ranges of 2, 2 and 1
     * MiB, with a target check before each range.
     */
    private static final long CHUNK_BYTES = 2L * 1024 * 1024;

    /**
     * A single thread means a fetch queued behind a long download has to wait; the sTarget check
     * at the start of cache lets stale queued jobs return without touching the network.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** The song last handed to {@code remember} - a refocus of the same song
     * must not note it again. */
    private static volatile String sScanned;
    /** The song being pre-cached now. */
    private static volatile String sTarget;

    private MeeTuneSongCache() { }

    /** Notes a played song in the index: resolves its audio stream, applies
     * the stream's length to the cache entry and records the song's meta. */
    public static void remember(Context context, String videoId, String itag) {
        // sScanned holds only the last id, so switching back and forth between two songs notes
        // each of them again on every switch.
        if (videoId == null || MeeTuneLocal.is(videoId) || videoId.equals(sScanned)) {
            return;
        }
        Context app = context.getApplicationContext();
        if (SabrSourcePreference.isPreferred(app)) {
            return; // SABR owns its own caching
        }
        if (com.valvitra.mobile.downloads.DownloadsBridge.instance(app).localSongUri(videoId) != null) {
            return; // a real download is better than any cache
        }
        // Set before the worker runs, so a repeat call for the same song is dropped while the
        // first is still queued; a failed lookup is not retried until another song has been
        // remembered.
        sScanned = videoId;
        WORKER.execute(() -> {
            try {
                androidx.media3.datasource.cache.Cache cache =
                        com.valvitra.mobile.player.Media3PlayerCache.get(app);
                if (cache == null) {
                    return; // no player cache - caching is best-effort
                }
                // blockingFirst waits on the worker thread for the format info; an error is thrown
                // as an exception and caught below.
                MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfoObserve(videoId)
                        .blockingFirst();
                MediaFormat format = pick(info, itag);
                // clen is the stream's byte count as text; a missing clen or no matching format
                // gives 0 and stops here, while a non-numeric clen throws NumberFormatException
                // into the catch.
                long length = format != null && format.getClen() != null ? Long.parseLong(format.getClen()) : 0;
                if (length <= 0) {
                    return;
                }
                record(app, cache, videoId, format.getUrl(), length);
            } catch (Exception e) {
                Log.d(TAG, "song " + videoId + " not noted: " + e);
            }
        });
    }

    /** Pre-caches the given (next) song on the worker thread. */
    public static void fetch(Context context, String videoId, String itag) {
        if (videoId == null || MeeTuneLocal.is(videoId) || videoId.equals(sTarget)) {
            return;
        }
        Context app = context.getApplicationContext();
        if (SabrSourcePreference.isPreferred(app)) {
            return;
        }
        if (com.valvitra.mobile.downloads.DownloadsBridge.instance(app).localSongUri(videoId) != null) {
            return; // a real download beats any cache
        }
        // Set before queuing, so a repeated fetch of the same song is ignored, and any job already
        // running for a different song sees the change at its next check.
        sTarget = videoId;
        WORKER.execute(() -> {
            try {
                cache(app, videoId, itag);
            } catch (Exception e) {
                Log.d(TAG, "next song " + videoId + " not cached: " + e);
            }
        });
    }

    private static void cache(Context app, String videoId, String itag) throws Exception {
        androidx.media3.datasource.cache.Cache cache = com.valvitra.mobile.player.Media3PlayerCache.get(app);
        // Checked again on the worker, because fetch may have been called for another song while
        // this job waited in the queue.
        if (cache == null || !videoId.equals(sTarget)) {
            return; // no player cache, or already moved on - caching is best-effort
        }
        // Resolve the requested audio format (itag 251 when none is given).
        MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfoObserve(videoId)
                .blockingFirst();
        MediaFormat format = pick(info, itag);
        long length = format != null && format.getClen() != null ? Long.parseLong(format.getClen()) : 0;
        if (length <= 0) {
            return; // unknown length - nothing to pre-cache
        }
        String url = format.getUrl();
        // The song is recorded before any bytes are fetched, so an index entry can exist for a
        // download that later aborts; cachedUri and songs cover this by checking isCached.
        record(app, cache, videoId, url, length);

        // A CacheDataSource over the player cache, keyed with the player's own
        // CacheKeyFactory so the player finds the bytes later.
        androidx.media3.datasource.cache.CacheDataSource src = new androidx.media3.datasource.cache.CacheDataSource.Factory()
                .setCache(cache)
                .setCacheKeyFactory(com.valvitra.mobile.player.Media3PlayerCache.getCacheKeyFactory())
                .setUpstreamDataSourceFactory(new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(
                        com.valvitra.mobile.player.MediaHttpClient.create(com.dortevo.sharedutils.okhttp.OkHttpManager.instance().getClient()))
                        .setUserAgent("Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"))
                .setFlags(androidx.media3.datasource.cache.CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .createDataSourceForDownloading();

        // Fetch in bounded ranges, checking between them whether the song is
        // still the target.
        android.net.Uri uri = android.net.Uri.parse(url);
        for (long pos = 0; pos < length; pos += CHUNK_BYTES) {
            if (!videoId.equals(sTarget)) {
                return; // moved on to another song - abort promptly
            }
            androidx.media3.datasource.DataSpec spec = new androidx.media3.datasource.DataSpec.Builder()
                    .setUri(uri)
                    .setPosition(pos)
                    .setLength(Math.min(CHUNK_BYTES, length - pos))
                    .build();
            // Each CacheWriter writes only its own range through src into the cache; an exception
            // here ends the loop and is logged by fetch, and the ranges already written stay in
            // the cache.
            new androidx.media3.datasource.cache.CacheWriter(src, spec, null, null).cache();
        }
        Log.d(TAG, "next song " + videoId + " cached, itag " + format.getITag() + ", " + (length / 1024) + " KB");
    }

    /**
     * Looks only at adaptive audio formats that have a URL; a DRC format is matched by its itag
     * plus "-drc", so "251-drc" selects only the DRC variant and plain "251" selects only the
     * non-DRC one.
     */
    private static MediaFormat pick(MediaItemFormatInfo info, String itag) {
        if (info == null || info.getAdaptiveFormats() == null) {
            return null;
        }
        MediaFormat fallback = null;
        for (MediaFormat f : info.getAdaptiveFormats()) {
            if (f.getUrl() == null || f.getMimeType() == null || !f.getMimeType().startsWith("audio/")) {
                continue;
            }
            String fmtId = f.isDrc() ? f.getITag() + "-drc" : f.getITag();
            if (fmtId.equals(itag)) {
                return f;
            }
            if (fallback == null && "251".equals(f.getITag()) && !f.isDrc()) {
                fallback = f;
            }
        }
        // With no itag the first non-DRC 251 stream is used; when an itag is given but nothing
        // matches, the result is null and no other format is put in its place.
        return itag == null ? fallback : null;
    }

    /** Records in our own tiny index what we know about the song (so the Cached
     * list can show it later without any API call) and applies the stream's
     * exact content length to the cache entry. Synchronized so concurrent
     * records don't race. */
    private static synchronized void record(Context app, androidx.media3.datasource.cache.Cache cache,
                                            String videoId, String url, long length) {
        try {
            androidx.media3.datasource.cache.ContentMetadataMutations mutations =
                    new androidx.media3.datasource.cache.ContentMetadataMutations();
            androidx.media3.datasource.cache.ContentMetadataMutations.setContentLength(mutations, length);
            // The length is stored under the same cache key the player builds for this URL, so
            // isCached range checks and the player both see the exact size.
            cache.applyContentMetadataMutations(key(url), mutations);

            MusicApi.Item known = MeeTune.known(videoId);
            org.json.JSONObject o = new org.json.JSONObject().put("u", url).put("l", length)
                    .put("t", known != null ? known.title : null)
                    .put("a", known != null ? (known.artist != null ? known.artist : MeeTune.artist(known.subtitle)) : null)
                    .put("i", known != null ? known.art : null)
                    .put("d", known != null ? known.duration : null);
            android.content.SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // optString treats a missing or null title as blank, which is the case where no
            // MusicApi item is known for this song.
            if (o.optString("t").isEmpty()) {
                org.json.JSONObject old = read(p).optJSONObject(videoId);
                if (old != null) { // a re-visit without meta must not wipe the stored meta
                    o.put("t", old.opt("t")).put("a", old.opt("a"))
                            .put("i", old.opt("i")).put("d", old.opt("d"));
                }
            }
            // Each song uses two keys: videoId holds the JSON, and videoId plus "@" holds the time
            // of the last record, which songs uses to sort newest first.
            p.edit().putString(videoId, o.toString())
                    .putLong(videoId + "@", System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.d(TAG, "song " + videoId + " not noted: " + e);
        }
    }

    private static org.json.JSONObject read(android.content.SharedPreferences p) {
        org.json.JSONObject out = new org.json.JSONObject();
        for (java.util.Map.Entry<String, ?> e : p.getAll().entrySet()) {
            // The "@" timestamp keys are skipped, and an entry that does not parse as JSON is left
            // out instead of failing the whole read.
            if (!e.getKey().endsWith("@") && e.getValue() instanceof String) {
                try { out.put(e.getKey(), new org.json.JSONObject((String) e.getValue())); }
                catch (org.json.JSONException ignored) { }
            }
        }
        return out;
    }

    /**
     * Builds the key with the player's own key factory from a plain DataSpec of the URL, so it
     * matches the key the player uses for the same stream.
     */
    private static String key(String streamUrl) {
        return com.valvitra.mobile.player.Media3PlayerCache.getCacheKeyFactory()
                .buildCacheKey(new androidx.media3.datasource.DataSpec(android.net.Uri.parse(streamUrl)));
    }

    /** The noted stream URL, ONLY if the bytes are really in the cache (defends
     * a cleared cache), else null - no network either way. */
    static String cachedUri(Context context, String videoId) {
        if (videoId == null) {
            return null;
        }
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(videoId, null);
        // The player cache is only opened when an index entry exists for this song.
        androidx.media3.datasource.cache.Cache cache = raw != null
                ? com.valvitra.mobile.player.Media3PlayerCache.get(context) : null;
        if (cache == null) {
            return null;
        }
        try {
            org.json.JSONObject o = new org.json.JSONObject(raw);
            String url = o.getString("u");
            // Returns the URL only when every byte from 0 up to the recorded length is present; a
            // partly fetched or evicted stream gives null.
            return cache.isCached(key(url), 0, o.getLong("l")) ? url : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Cached songs as a shelf for the Music tab - networkless: every entry is
     * rebuilt from our own index and confirmed against the cache before
     * rendering, and entries whose cache key is gone are pruned on the way
     * through. Newest first. */
    static List<MusicApi.Shelf> songs(Context context) {
        MusicApi.Shelf shelf = new MusicApi.Shelf();
        androidx.media3.datasource.cache.Cache cache = com.valvitra.mobile.player.Media3PlayerCache.get(context);
        android.content.SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        org.json.JSONObject all = read(p);
        java.util.List<String> ids = new java.util.ArrayList<>();
        java.util.Iterator<String> it = all.keys();
        while (it.hasNext()) {
            ids.add(it.next());
        }
        // Sorted by the "@" timestamp, newest first; an id without a timestamp counts as 0 and
        // goes last.
        ids.sort((x, y) -> Long.compare(p.getLong(y + "@", 0), p.getLong(x + "@", 0)));
        // The key set is read once, so checking each entry against it needs no further cache
        // query.
        Set<String> keys = cache != null ? cache.getKeys() : java.util.Collections.emptySet();
        android.content.SharedPreferences.Editor prune = p.edit();
        for (String videoId : ids) {
            org.json.JSONObject o = all.optJSONObject(videoId);
            String url = o != null ? o.optString("u", null) : null;
            // With no cache nothing is shown and nothing is pruned, so the index is kept until a
            // cache is available again.
            if (cache == null || url == null) {
                continue;
            }
            String ckey = key(url);
            if (!keys.contains(ckey)) {
                // Removals are collected in a single editor and applied together after the loop.
                prune.remove(videoId).remove(videoId + "@"); // evicted
                continue;
            }
            if (!cache.isCached(ckey, 0, o.optLong("l"))) {
                continue; // partial: neither "cached" nor pruned - it may complete
            }
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.SONG;
            item.videoId = videoId;
            // When no title was stored, the videoId is shown as the title.
            item.title = o.isNull("t") ? videoId : o.optString("t");
            item.artist = o.isNull("a") ? null : o.optString("a");
            item.subtitle = item.artist;
            item.art = o.isNull("i") ? null : o.optString("i");
            item.duration = o.isNull("d") ? null : o.optString("d");
            shelf.items.add(item);
        }
        prune.apply();
        List<MusicApi.Shelf> shelves = new ArrayList<>();
        // An empty shelf is left out, so the Music tab gets an empty list rather than an empty
        // shelf.
        if (!shelf.items.isEmpty()) {
            shelves.add(shelf);
        }
        return shelves;
    }
}
