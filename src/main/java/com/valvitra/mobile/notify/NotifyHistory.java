/*
 * Keeps a log of notified videos as one JSON string in a private SharedPreferences file. Every
 * change is a read-modify-write: all() parses the string and filters by age, the mutator edits
 * that list, and save() serializes it back. Because each write starts from all(), entries older
 * than 24 hours leave storage at the next add or remove. The public methods are static
 * synchronized on the class, so calls in one process never interleave their read and their write.
 */
package com.valvitra.mobile.notify;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rolling 24-hour log of notified videos, newest first, one entry per video id.
 * Every read drops entries aged out of the window, and every write stores only what is
 * still in it, capped at {@link #MAX}. Stored as a JSON array in SharedPreferences.
 */
public final class NotifyHistory {
    /** Rolling window (24h): entries older than this are dropped by {@link #all}. */
    private static final long KEEP_MS = 24 * 60 * 60 * 1000L;
    /** Storage cap. Oldest entries are trimmed first ({@link #add} inserts at the head). */
    private static final int MAX = 200;

    /**
     * Immutable record of one entry. channel and title are empty strings rather than null, both
     * when added through add() and when read back with optString.
     */
    public static final class Entry {
        public final String videoId, channel, title;
        /** Epoch millis the entry was recorded (NOT the release date). */
        public final long at;
        Entry(String videoId, String channel, String title, long at) {
            this.videoId = videoId;
            this.channel = channel;
            this.title = title;
            this.at = at;
        }
    }

    private NotifyHistory() {}

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same file is opened whichever component passes the
        // context.
        return context.getApplicationContext().getSharedPreferences("notify_history", Context.MODE_PRIVATE);
    }

    /** All unexpired entries, newest first — expired ones are dropped as they're read. */
    public static synchronized List<Entry> all(Context context) {
        List<Entry> out = new ArrayList<>();
        // Example: at now = 100,000,000 ms the cutoff is 13,600,000; an entry stamped exactly
        // 13,600,000 is kept because the test is >=, and one a millisecond older is dropped.
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        try {
            // A missing key reads as an empty array. Any parse failure ends the loop and returns
            // whatever was collected before it, possibly an empty list.
            JSONArray arr = new JSONArray(prefs(context).getString("entries", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.getLong("at");
                // Lazy prune: expired entries are just dropped on read; real trimming happens on write.
                if (at >= cutoff) {
                    out.add(new Entry(o.getString("id"), o.optString("channel"), o.optString("title"), at));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Replaces an existing entry for the same video (latest add wins), then newest-first. */
    static synchronized void add(Context context, String videoId, String channel, String title) {
        // Only unexpired entries come back, so they are the only ones this rewrite keeps.
        List<Entry> entries = all(context);
        // Scans backwards so that removing by index does not skip the element after it.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).videoId.equals(videoId)) entries.remove(i);
        }
        entries.add(0, new Entry(videoId, channel == null ? "" : channel, title == null ? "" : title,
                System.currentTimeMillis()));
        // With 200 entries stored and a new id, the list grows to 201 and the last, oldest one is
        // cut. subList is a view, which save only iterates.
        save(context, entries.subList(0, Math.min(MAX, entries.size())));
    }

    /** Removes a single entry, leaving the rest of the list untouched. */
    public static synchronized void remove(Context context, String videoId) {
        List<Entry> entries = all(context);
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).videoId.equals(videoId)) entries.remove(i);
        }
        // Saves even when no entry matched, so this call also persists the age pruning done by
        // all().
        save(context, entries);
    }

    public static synchronized void clear(Context context) {
        // Removes the key, so all() then reads its "[]" default.
        prefs(context).edit().remove("entries").apply();
    }

    private static void save(Context context, List<Entry> entries) {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : entries) {
                arr.put(new JSONObject().put("id", e.videoId).put("channel", e.channel)
                        .put("title", e.title).put("at", e.at));
            }
        } catch (Exception e) {
            // A JSONException from put is rethrown unchecked, and the write below is skipped, so
            // storage keeps its previous content.
            throw new IllegalStateException(e);
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following all() already sees this list.
        prefs(context).edit().putString("entries", arr.toString()).apply();
    }
}
