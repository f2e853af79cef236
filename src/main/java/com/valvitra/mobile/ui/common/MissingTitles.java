/*
 * Looks up the title and channel of an untitled Video by id from YouTube's oEmbed endpoint and
 * writes them onto the Video. Results are kept in a static cache. Callers that ask for the same id
 * while a fetch is running are queued behind that one fetch. Lookups run on a two-thread pool, and
 * their results are applied on the main looper, where the waiters are drained and their callbacks
 * run.
 */
package com.valvitra.mobile.ui.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Fills in the title (and a missing author) of videos that arrived without one, using YouTube's
 * public oEmbed endpoint. Results are cached, and concurrent requests for one id share a fetch.
 */
public final class MissingTitles {

    /**
     * Successful lookups only; failures are never cached, so a later fill() retries them.
     */
    private static final Map<String, String[]> sFound = new HashMap<>(); // id -> {title, channel}
    /**
     * Presence of an id means a fetch is in flight. Each entry pairs a Video with its done
     * callback.
     */
    private static final Map<String, List<Object[]>> sWaiting = new HashMap<>();
    /**
     * At most two lookups run at the same time; the rest wait in the executor's queue.
     */
    private static final ExecutorService sFetcher = Executors.newFixedThreadPool(2);
    /**
     * Callbacks and updates to the shared maps happen on the main thread through this handler.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Built lazily on the first lookup, on a fetcher thread.
     */
    private static OkHttpClient sHttp;

    private MissingTitles() {
    }

    /**
     * The result is applied to {@code Video} itself, never to a view; {@code done} runs after a
     * fetched title has been applied so the caller can refresh. Nothing runs when the lookup fails.
     */
    public static void fill(Video video, Runnable done) {
        // A cache hit applies the data synchronously and does not call done; the caller can read
        // the Video right away.
        String id = video.videoId;
        // Videos without an id, or that already have a title, are left untouched.
        if (id == null || !TextUtils.isEmpty(video.getTitle())) {
            return;
        }
        String[] cached = sFound.get(id);
        if (cached != null) {
            apply(video, cached);
            return;
        }
        // A second request for an in-flight id only joins the queue; it never starts another
        // network call.
        List<Object[]> waiting = sWaiting.get(id);
        if (waiting != null) {
            waiting.add(new Object[]{video, done});
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(new Object[]{video, done});
        sWaiting.put(id, waiting);
        // Captured as a separate local so the lambda holds the same list that later callers append
        // to through sWaiting.
        List<Object[]> list = waiting;
        sFetcher.execute(() -> {
            String[] info = lookup(id);
            sMain.post(() -> {
                // Removed before checking the result, so a failed lookup clears the slot and the
                // next fill() starts a new fetch.
                sWaiting.remove(id);
                // On failure every queued caller is dropped without any callback.
                if (info != null) {
                    sFound.put(id, info);
                    for (Object[] pending : list) {
                        apply((Video) pending[0], info);
                        ((Runnable) pending[1]).run();
                    }
                }
            });
        });
    }

    private static void apply(Video video, String[] info) {
        video.title = info[0];
        // The title is always overwritten, but the author is only filled when empty; it may be set
        // to an empty string if the response had no author_name.
        if (TextUtils.isEmpty(video.author)) {
            video.author = info[1];
        }
    }

    /** {@code {title, channel}}, or null when the lookup came up empty. */
    private static String[] lookup(String id) {
        // Every failure (network, timeout, non-JSON, HTTP error) folds into a null return.
        try {
            // The 10-second call timeout covers the whole request, including reading the body.
            if (sHttp == null) {
                sHttp = new OkHttpClient.Builder()
                        .callTimeout(10, TimeUnit.SECONDS).build();
            }
            // The id is appended to the watch URL as it stands, with no encoding.
            Request request = new Request.Builder()
                    .url("https://www.youtube.com/oembed?format=json&url=https://www.youtube.com/watch?v=" + id).build();
            try (Response resp = sHttp.newCall(request).execute()) {
                // Non-2xx responses fall through to the final null.
                if (resp.isSuccessful() && resp.body() != null) {
                    JSONObject json = new JSONObject(resp.body().string());
                    String title = json.optString("title", "");
                    // An empty or missing title counts as not found, even when the request
                    // succeeded.
                    return title.isEmpty() ? null
                            : new String[]{title, json.optString("author_name", "")};
                }
            }
        } catch (Exception e) {
            // stays untitled
        }
        return null;
    }

}
