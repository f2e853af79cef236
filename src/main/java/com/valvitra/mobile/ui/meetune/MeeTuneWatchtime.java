/*
 * Turns periodic samples of a player's position into listening segments and sends each one as a
 * ping built from per-song tracking data stored by track(). A main-thread Handler polls the Source
 * every 10 s, and tick splits playback at track changes, seeks and pauses. send appends the
 * segment bounds to the recorded base URL and hands the ping to a single background thread.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports listening progress to YouTube Music as watchtime pings, using the
 * tracking URL and cpn recorded for each song.
 *
 * <p>Tracking data is recorded at playback resolve time and looked up by id.
 */
public final class MeeTuneWatchtime {

    private static final long TICK_MS = 10_000;

    /** Tracking data per song id: base URL and cpn. */
    private static final Map<String, String[]> TRACKING = Collections.synchronizedMap(
            new LinkedHashMap<String, String[]>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String[]> eldest) {
                    return size() > 20; // keep only the most recent entries
                }
            });

    /**
     * One thread, so pings go out in the order they were queued.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    static void track(String songId, String url, String cpn) {
        TRACKING.put(songId, new String[]{url, cpn});
    }

    /** Where progress comes from. */
    public interface Source {
        /** Id of the loaded item, null while nothing is. */
        String songId();

        long positionMs();

        boolean playing();

        long lengthMs();
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private final Source mSource;

    private Context mApp;
    private String mSong; // song being reported on
    private long mFrom; // segment start position (ms)
    private long mLast; // last observed position (ms)
    private long mLength; // track length (ms), for the len= hint
    private int mPlayingTicks; // ticks spent playing this song, for the backoff
    private boolean mWasPlaying;

    public MeeTuneWatchtime(Source source) {
        mSource = source;
    }

    public void start(Context context) {
        mApp = context.getApplicationContext();
        // Removing first keeps a repeated start from stacking two tick chains.
        mMain.removeCallbacks(mTick);
        mMain.postDelayed(mTick, TICK_MS);
    }

    public void stop() {
        mMain.removeCallbacks(mTick);
        // Close the open segment.
        if (mSong != null) send(mSong, mFrom, mLast, false, true);
        mSong = null;
    }

    private void tick() {
        // Rescheduled before any work, so the 10 s cadence continues whichever early return is
        // taken.
        mMain.postDelayed(mTick, TICK_MS);
        String song = mSource.songId();
        long pos = mSource.positionMs();
        boolean playing = mSource.playing();

        // This null-safe comparison treats going to or from no song as a change as well.
        if (song == null ? mSong != null : !song.equals(mSong)) {
            // Track change: close the old segment, start a new one.
            if (mSong != null) send(mSong, mFrom, mLast, false, true);
            mSong = song;
            // A song picked up near its start is reported from zero.
            mFrom = pos < 15_000 ? 0 : pos;
            mLast = pos;
            mPlayingTicks = 0;
            mWasPlaying = playing;
            return;
        }
        if (song == null) return;

        // Seek detection: a jump back of more than 2 s or forward of more
        // than 15 s starts a new segment.
        if (pos < mLast - 2_000 || pos > mLast + 15_000) {
            // Report the span played before the jump, then start over at the new position.
            if (mLast > mFrom) send(song, mFrom, mLast, mWasPlaying, false);
            mFrom = pos;
        }

        mLast = pos;
        mLength = mSource.lengthMs();

        if (playing) {
            // Report on each of the first three ticks, then on every fourth.
            mPlayingTicks++;
            // Pings go out at ticks 1, 2, 3, 4, 8, 12 and so on, each starting where the last one
            // ended, so segments never overlap.
            if (mPlayingTicks <= 3 || mPlayingTicks % 4 == 0) {
                send(song, mFrom, pos, true, false);
                mFrom = pos;
            }
        } else if (mWasPlaying) {
            send(song, mFrom, pos, false, false); // paused: close the segment
            mFrom = pos;
        }
        mWasPlaying = playing;
    }

    private void send(String song, long fromMs, long toMs, boolean playing, boolean finished) {
        String[] tracking = TRACKING.get(song);
        if (tracking == null || toMs < fromMs) return;
        // mLength is updated only after the track-change branch, so closing the old song's segment
        // still uses that song's length.
        String url = tracking[0] + "&ver=2&c=WEB_REMIX&cpn=" + tracking[1]
                + "&cmt=" + seconds(toMs)
                + "&st=" + seconds(fromMs)
                + "&et=" + seconds(toMs)
                + (mLength > 0 ? "&len=" + seconds(mLength) : "")
                + "&state=" + (playing ? "playing" : "paused")
                + (finished ? "&final=1" : "");
        SENDER.execute(() -> {
            try {
                MusicApi.ping(mApp, url);
            } catch (Exception e) {
                // Failures are only logged; the ping is not retried.
                Log.w("MeeTune", "Watchtime ping failed: " + e.getMessage());
            }
        });
    }

    /** Milliseconds → seconds with millisecond precision. */
    private static String seconds(long ms) {
        // Locale.US keeps a dot as the separator, so 12345 ms becomes "12.345".
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }
}
