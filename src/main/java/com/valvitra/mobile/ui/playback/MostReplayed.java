/*
 * Fetches and caches a per-video Most Replayed curve. fetch posts a WEB-client request to the
 * InnerTube next endpoint on Lyrics.POOL, and parse pulls the heatmap intensities out of the
 * reply. Results are kept in a 30-entry LRU cache keyed by video id. A stored preference turns the
 * feature on or off and defaults to on.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Most Replayed heatmap: a curve of how often each stretch of the video
 * is watched again, read from the heatmap markers of the InnerTube "next"
 * response.
 */
public final class MostReplayed {
    private static final String TAG = "MostReplayed";

    private static final String WEB =
            "{\"client\":{\"clientName\":\"WEB\",\"clientVersion\":\"2.20251101.00.00\",\"hl\":\"en\"}}";

    /** Curves by video id; an empty array marks a video without one. */
    private static final LruCache<String, float[]> CACHE = new LruCache<>(30);

    private MostReplayed() {
    }

    public static boolean isOn(Context context) {
        return context.getSharedPreferences("meetube_app", Context.MODE_PRIVATE)
                .getBoolean("most_replayed", true);
    }

    public static void setOn(Context context, boolean on) {
        context.getSharedPreferences("meetube_app", Context.MODE_PRIVATE)
                .edit().putBoolean("most_replayed", on).apply();
    }

    /**
     * Fetches a video's curve. The callback gets null when there is none or
     * the request failed; it may run on a background thread.
     */
    public static void fetch(String videoId, Consumer<float[]> onResult) {
        // An empty cached array stands for a video known to have no curve; it is passed on as null
        // and never fetched again while it stays cached.
        float[] hit = CACHE.get(videoId);
        if (hit != null) {
            onResult.accept(hit.length > 0 ? hit : null);
            return;
        }
        Lyrics.POOL.execute(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            float[] scores;
            try {
                String response = Lyrics.body(new Request.Builder()
                        .url("https://www.youtube.com/youtubei/v1/next?prettyPrint=false")
                        .post(RequestBody.create(
                                "{\"context\":" + WEB + ",\"videoId\":" + JSONObject.quote(videoId) + "}",
                                MusicLink.JSON))
                        .build());
                scores = parse(response);
            } catch (Exception e) {
                Log.w(TAG, videoId + ": " + e);
                // Failures are not cached, so a later call tries the network again.
                onResult.accept(null);
                return;
            }
            CACHE.put(videoId, scores);
            onResult.accept(scores.length > 0 ? scores : null);
        });
    }

    /**
     * The heatmap marker's normalized intensities. Empty means no heatmap
     * with at least two markers was found.
     */
    static float[] parse(String json) throws Exception {
        List<JSONObject> maps = new ArrayList<>();
        Lyrics.findAll(new JSONObject(json), "markersList", maps);
        for (JSONObject map : maps) {
            if (!"MARKER_TYPE_HEATMAP".equals(map.optString("markerType"))) {
                continue;
            }
            JSONArray markers = map.optJSONArray("markers");
            // Heatmaps with fewer than two markers are skipped, and the search moves on to the
            // next markers list.
            if (markers == null || markers.length() < 2) {
                continue;
            }
            float[] scores = new float[markers.length()];
            for (int i = 0; i < scores.length; i++) {
                JSONObject marker = markers.optJSONObject(i);
                if (marker != null) {
                    // A marker that is not an object, or has no score, leaves 0 at its position,
                    // so indices stay aligned with the markers.
                    scores[i] = (float) marker.optDouble("intensityScoreNormalized", 0);
                }
            }
            return scores;
        }
        return new float[0];
    }
}
