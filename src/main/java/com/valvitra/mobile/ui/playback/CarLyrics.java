/*
 * Wraps Lyrics.fetch for the car UI and turns the chosen variant of the fetched song into a Timed
 * pair of parallel lines and start times. The caller then polls lineAt as the playback position
 * moves. Nothing is played, and result receives null when no song comes back or the variant has no
 * times.
 */
package com.valvitra.mobile.ui.playback;

import java.util.List;
import java.util.function.Consumer;

/**
 * Car-UI entry point into the lyrics source: fetch, pick variant, and hand
 * back timed lines without playing anything.
 */
public final class CarLyrics {
    private CarLyrics() {}

    /** Fetched, ready-to-show timed lines. */
    public static final class Timed {
        public final List<String> lines;
        public final long[] times;

        Timed(List<String> lines, long[] times) { this.lines = lines; this.times = times; }

        /** The line active at {@code pos}: the last line whose start time has
         *  passed; blank lines yield null. */
        public String lineAt(long pos) {
            String line = null;
            // Stops at the first start time after pos, so it assumes ascending times; e.g. times
            // {0, 5000, 9000} at pos 6000 ends on index 1. The shorter of the two lengths bounds
            // it.
            for (int i = 0; i < times.length && i < lines.size() && times[i] <= pos; i++) {
                line = lines.get(i);
            }
            // Also null when pos is before the first start time.
            return (line == null || line.trim().isEmpty()) ? null : line;
        }
    }

    /** Fetch track and pick the shown variant;
     *  {@code result} is null when there are no synced lyrics for the track. */
    public static void fetch(String videoId, String title, String artist,
                             java.util.function.Consumer<Timed> result) {
        // Null title and artist become empty strings before the lookup.
        Lyrics.fetch(videoId, title == null ? "" : title, artist == null ? "" : artist, song -> {
            Timed t = null;
            Lyrics v = song == null ? null : song.lyrics(song.shown);
            // A variant without times is reported the same way as missing lyrics.
            if (v != null && v.times != null) t = new Timed(v.lines, v.times);
            result.accept(t);
        });
    }
}
