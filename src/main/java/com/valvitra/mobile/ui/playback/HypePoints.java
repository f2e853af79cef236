/*
 * Looks up a video's hype points text by posting its id, with an MWEB client context, to the next
 * endpoint and searching the JSON reply. fetch answers from the cache when it can; otherwise it
 * runs the request on Lyrics.POOL, and the consumer is then called on that worker thread.
 */
package com.valvitra.mobile.ui.playback;

import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Reads a video's hype points text from the MWEB client's next endpoint, caching results per video.
 */
final class HypePoints {

    private static final String TAG = "HypePoints";
    private static final String MWEB =
            "{\"client\":{\"clientName\":\"MWEB\","
                    + "\"clientVersion\":\"2.20251101.01.00\",\"hl\":\"en\"}}";
    /**
     * Up to 30 videos. An empty string records that a video has no text, so that answer is cached
     * too; failures are not stored and will be requested again.
     */
    private static final LruCache<String, String> CACHE = new LruCache<>(30);

    private HypePoints() {}

    /** Delivers the hype points text, or null if there is none or the request fails. */
    static void fetch(String videoId, Consumer<String> result) {
        String cached = CACHE.get(videoId);
        if (cached != null) {
            result.accept(cached.isEmpty() ? null : cached);
            return;
        }
        Lyrics.POOL.execute(() -> {
            // Lowers the priority of the worker thread running this request.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String range;
            try {
                String body = Lyrics.body(new Request.Builder()
                        .url("https://www.youtube.com/youtubei/v1/next?prettyPrint=false")
                        .post(RequestBody.create(
                                "{\"context\":" + MWEB + ",\"videoId\":" + JSONObject.quote(videoId) + "}",
                                MusicLink.JSON))
                        .build());
                range = parse(body);
            } catch (Exception e) {
                Log.w(TAG, videoId + ": " + e);
                result.accept(null);
                return;
            }
            CACHE.put(videoId, range);
            result.accept(range.isEmpty() ? null : range);
        });
    }

    /** The first non-empty expanded roll number text of any hypePointsEntity, or an empty string. */
    static String parse(String body) throws Exception {
        // Searches the whole response tree; within each entity the to-number text is preferred
        // over the from-number text.
        List<JSONObject> found = new ArrayList<>();
        Lyrics.findAll(new JSONObject(body), "hypePointsEntity", found);
        for (JSONObject entity : found) {
            for (String key : new String[]{"expandedRollToNumber", "expandedRollFromNumber"}) {
                JSONObject side = entity.optJSONObject(key);
                String text = side != null ? side.optString("text") : "";
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }

}
