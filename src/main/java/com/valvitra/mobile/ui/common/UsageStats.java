/*
 * Keeps per-day usage totals in SharedPreferences, timed by two Session clocks, one for the screen
 * and one for playback. Activity lifecycle callbacks maintain an ordered list of started
 * activities, from which updateScreen picks the screen kind; playing and videoOpened set the
 * playback kind. Whenever a kind changes, an item is opened or an activity pauses, the open span
 * since the last checkpoint is added to today's key for the old kind. Readers add the still-open
 * span for today on top of the stored figure. install must run first; until then nothing is stored
 * and every read is 0.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneActivity;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Usage figures, day by day, kept in shared preferences on the device.
 *
 * <p>Two clocks run side by side: one for the screen (time in the app, with
 * the <em>MeeTune</em> part kept apart) and one for playback (<em>watching</em>
 * video kept apart from <em>listening</em> to music). Opened videos and songs
 * are counted too.
 *
 * <p>Spans are timed with {@link SystemClock#elapsedRealtime()}. Each stored
 * figure is keyed by its kind letter followed by the calendar day
 * ({@code yyyyMMdd}) on which it was recorded.
 */
public final class UsageStats {

    private static final String PREFS = "meetube_usage";

    /**
     * Every kind is one letter, which daysKept and prune rely on when they strip it with
     * substring(1).
     */
    private static final String APP = "a";          // ms in the app, foreground
    private static final String MEETUNE = "m";      // ...with MeeTune on screen
    private static final String WATCH = "w";        // ms of video playback
    private static final String LISTEN = "l";       // ms of music playback
    private static final String VIDEOS = "v";       // videos opened
    private static final String SONGS = "s";        // music opened

    private static final int KEEP_DAYS = 60;        // older days are pruned on install

    /**
     * Set only by install.
     */
    private static SharedPreferences sPrefs;

    // Started activities, the most recently started or resumed one last.
    private static final List<Activity> sStarted = new ArrayList<>();

    /** Two parallel clocks — the screen and the playback are timed separately. */
    private static final Session sScreen = new Session();
    private static final Session sPlayback = new Session();

    private UsageStats() {}

    /** Loads the store, prunes old days and starts following the activities. */
    public static void install(Application app) {
        sPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Pruning runs before any callback can add to the store.
        prune();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                // Each start and stop re-judges the screen; once the list is empty, the screen
                // clock stops.
                sStarted.add(a);
                updateScreen();
            }

            @Override public void onActivityStopped(Activity a) {
                sStarted.remove(a);
                updateScreen();
            }

            @Override public void onActivityResumed(Activity a) {
                // The resumed activity is the one on screen : move it to the top.
                sStarted.remove(a);
                // Removing first keeps the entry unique while moving it to the end.
                sStarted.add(a);
                updateScreen();
            }
            // Flushes both clocks, so time up to each pause is stored even if no kind changes
            // afterwards.
            @Override public void onActivityPaused(Activity a) { checkpoint(); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Re-judges what the screen shows from the top started activity. */
    public static void updateScreen() {
        if (sStarted.isEmpty()) {                   // nothing started : the app is not on screen
            sScreen.setKind(null);
            return;
        }
        // The last entry is the one in the foreground.
        Activity top = sStarted.get(sStarted.size() - 1);
        // The MeeTune kind covers MeeTuneActivity, and a playback activity whose video
        // MeeTune.isMusic accepts.
        boolean meetune = top instanceof MeeTuneActivity
                || (top instanceof MobilePlaybackActivity
                && MeeTune.isMusic(((MobilePlaybackActivity) top).getVideo()));
        // setKind ignores an unchanged kind, so repeated calls do not split a span.
        sScreen.setKind(meetune ? MEETUNE : APP);
    }

    /** Playback started or stopped; {@code music} picks listening over watching. */
    public static void playing(boolean on, boolean music) {
        // null stops the clock; switching from watching to listening first stores the watching
        // span.
        sPlayback.setKind(on ? (music ? LISTEN : WATCH) : null);
    }

    /**
     * A video or song was opened : counts it and, if playback is running,
     * switches the playback clock to the matching kind.
     */
    public static void videoOpened(boolean music) {
        // Re-judging the screen first makes the flush below end the screen span under the correct
        // kind.
        updateScreen();
        // Flushing sets since to now on both clocks, so the playback kind can be changed directly
        // below without misfiling earlier time.
        checkpoint();
        // Only retags playback that is already running; it never starts the clock.
        if (sPlayback.kind != null) sPlayback.kind = music ? LISTEN : WATCH;
        add(music ? SONGS : VIDEOS, 1);
    }

    private static void checkpoint() {
        // One timestamp for both clocks, so neither gains or loses the time between two reads.
        long t = SystemClock.elapsedRealtime();
        sScreen.checkpoint(t);
        sPlayback.checkpoint(t);
    }

    // Adds to today's figure for the kind.
    private static void add(String kind, long ms) {
        // Skips zero or negative spans, and everything before install.
        if (sPrefs == null || ms <= 0) return;
        // A span is filed wholly under the day it is flushed on, so one crossing midnight counts
        // toward the later day.
        String key = kind + day(0);
        sPrefs.edit().putLong(key, sPrefs.getLong(key, 0) + ms).apply();
    }

    // ---- reading ----------------------------------------------------------

    /** How long the app was on screen, {@code daysAgo} days back (0 = today). */
    public static long appMs(int daysAgo) {
        // Includes the still-open span when asking about today.
        return sScreen.ms(APP, daysAgo);
    }

    /** How long MeeTune held the screen. */
    public static long meeTuneMs(int daysAgo) {
        return sScreen.ms(MEETUNE, daysAgo);
    }

    /** How long video played. */
    public static long watchMs(int daysAgo) {
        return sPlayback.ms(WATCH, daysAgo);
    }

    /** How long music played. */
    public static long listenMs(int daysAgo) {
        return sPlayback.ms(LISTEN, daysAgo);
    }

    /** How many videos were opened — the number, not the minutes. */
    public static long videos(int daysAgo) {
        // Counts have no open span, so they come straight from the store.
        return get(VIDEOS, daysAgo);
    }

    /** How many songs were opened. */
    public static long songs(int daysAgo) {
        return get(SONGS, daysAgo);
    }

    private static long get(String kind, int daysAgo) {
        return sPrefs != null ? sPrefs.getLong(kind + day(daysAgo), 0) : 0;
    }

    /** Formats as 2h 15m, 47m or 40s. */
    public static String duration(long ms) {
        // Seconds are truncated: 59,999 ms gives "59s".
        if (ms < 60_000) return (ms / 1000) + "s";
        long min = ms / 60_000;
        // 8,100,000 ms is 135 minutes, giving "2h 15m"; exactly an hour gives "1h 0m".
        return min >= 60 ? (min / 60) + "h " + (min % 60) + "m" : min + "m";
    }

    /** The calendar day {@code daysAgo} back, as the store keys it. */
    static String day(int daysAgo) {
        // Uses the default time zone; adding to DAY_OF_YEAR rolls across month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Locale.US keeps the digits ASCII, so keys stay the same if the device locale changes.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }

    /** A short weekday label for the day {@code daysAgo} back. */
    public static String weekday(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Uses the device locale, unlike day, since the label is shown rather than stored.
        return new SimpleDateFormat("EEEEE", Locale.getDefault())
                .format(new Date(c.getTimeInMillis()));
    }

    /** How many distinct days have a figure stored. */
    public static int daysKept() {
        if (sPrefs == null) return 0;
        Set<String> days = new HashSet<>();
        // Several kinds on the same day count as one day.
        for (String key : sPrefs.getAll().keySet()) days.add(key.substring(1));
        return days.size();
    }

    /** Wipes everything and restarts the open spans from now. */
    public static void clear() {
        if (sPrefs == null) return;
        sPrefs.edit().clear().apply();
        long t = SystemClock.elapsedRealtime();
        // Kinds are kept, so running clocks go on from now, and time from before the wipe is never
        // written.
        sScreen.since = t;
        sPlayback.since = t;
    }

    /** Drops the days older than {@link #KEEP_DAYS}. */
    private static void prune() {
        // Only keys strictly earlier than this day are removed, so the day exactly KEEP_DAYS back
        // survives.
        String oldest = day(KEEP_DAYS);
        SharedPreferences.Editor edit = null;
        // Day keys compare as the strings they are, in date order.
        for (Map.Entry<String, ?> e : sPrefs.getAll().entrySet()) {
            if (e.getKey().substring(1).compareTo(oldest) < 0) {
                // The editor is created only once there is something to remove.
                if (edit == null) edit = sPrefs.edit();
                edit.remove(e.getKey());
            }
        }
        if (edit != null) edit.apply();
    }

    /** An open span on one of the clocks : which kind, and where it began. */
    private static final class Session {

        /**
         * null means the clock is stopped.
         */
        private String kind;
        private long since;         // elapsedRealtime the open span began

        void setKind(String next) {
            if (Objects.equals(kind, next)) return;
            // Flushes the span under the old kind; when that is null, this only moves since to
            // now.
            checkpoint(SystemClock.elapsedRealtime());
            kind = next;
        }

        void checkpoint(long t) {
            // since always moves to t, so each millisecond is counted at most once.
            if (kind != null) add(kind, t - since);
            since = t;
        }

        long ms(String wanted, int daysAgo) {
            // For example, with 10 minutes stored today and the wanted kind running for 2 minutes
            // since the last checkpoint, the result is 12 minutes.
            long live = daysAgo == 0 && wanted.equals(kind)
                    ? SystemClock.elapsedRealtime() - since : 0;
            return get(wanted, daysAgo) + live;
        }
    }
}
