/*
 * The player's one disk cache of stream bytes, shared by every player, the song pre-cache and the
 * car sources: a SimpleCache in the app's cache folder, least recently used bytes evicted past a
 * fixed size. A stream's URL changes with every format lookup (expiry, signature), so the cache
 * key of a YouTube stream is its video and format only, which lets a later URL of the same stream
 * find the bytes. Opened on first use and kept for the process; a folder that can't be opened
 * leaves the app without a cache (get returns null) rather than failing playback.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.dortevo.sharedutils.mylogger.Log;

import java.io.File;
import java.util.List;

public final class Media3PlayerCache {
    private static final String TAG = Media3PlayerCache.class.getSimpleName();
    private static final long MAX_BYTES = 512L * 1024 * 1024;

    /** "yt:<id>:<itag>[:<xtags>]" for a stream URL, its own key or the URL for anything else. */
    private static final CacheKeyFactory KEYS = spec -> {
        if (spec.key != null) {
            return spec.key;
        }
        Uri uri = spec.uri;
        if (uri.isHierarchical() && uri.getPath() != null && uri.getPath().endsWith("/videoplayback")) {
            String id = uri.getQueryParameter("id");
            String itag = uri.getQueryParameter("itag");
            if (id != null && itag != null) {
                // xtags tells variants of one itag apart (a stable-volume or dubbed audio track).
                String xtags = uri.getQueryParameter("xtags");
                return "yt:" + id + ":" + itag + (xtags != null ? ":" + xtags : "");
            }
        }
        return uri.toString();
    };

    private static SimpleCache sCache;
    private static boolean sFailed;

    private Media3PlayerCache() {
    }

    /** The shared cache, opened on first use; null when its folder can't be opened. */
    public static synchronized Cache get(Context context) {
        if (sCache == null && !sFailed) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            try {
                sCache = new SimpleCache(dir(app),
                        new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(app));
            } catch (RuntimeException e) {
                // Not retried: another opening of the same folder would fail the same way.
                sFailed = true;
                Log.w(TAG, "no player cache: " + e);
            }
        }
        return sCache;
    }

    public static CacheKeyFactory getCacheKeyFactory() {
        return KEYS;
    }

    /** Drops the cached bytes of each stream URL; returns how many streams had bytes to drop. */
    public static int remove(Context context, List<String> urls) {
        Cache cache = get(context);
        if (cache == null || urls == null) {
            return 0;
        }
        int removed = 0;
        for (String url : urls) {
            if (url == null) {
                continue;
            }
            String key = KEYS.buildCacheKey(new DataSpec(Uri.parse(url)));
            if (!cache.getCachedSpans(key).isEmpty()) {
                cache.removeResource(key);
                removed++;
            }
        }
        return removed;
    }

    /** The cache's folder, inside the app's cache folder. */
    public static File dir(Context context) {
        return new File(context.getCacheDir(), "player");
    }

    /** Drops every cached stream; the cache stays open for the players. */
    public static void clear(Context context) {
        Cache cache = get(context);
        if (cache == null) {
            return;
        }
        for (String key : cache.getKeys()) {
            cache.removeResource(key);
        }
    }

    /** {bytes, count} of the cached songs: the bytes held, and the videos they belong to. */
    public static long[] songs(Context context) {
        Cache cache = get(context);
        if (cache == null) {
            return new long[]{0, 0};
        }
        java.util.Set<String> videos = new java.util.HashSet<>();
        for (String key : cache.getKeys()) {
            if (cache.getCachedSpans(key).isEmpty()) {
                continue; // only its length noted (a played song's record), no bytes held
            }
            // "yt:<id>:<itag>": the streams of one video count once.
            String[] parts = key.split(":");
            videos.add(parts.length > 2 && parts[0].equals("yt") ? parts[1] : key);
        }
        return new long[]{cache.getCacheSpace(), videos.size()};
    }
}
