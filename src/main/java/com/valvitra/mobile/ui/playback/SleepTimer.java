/*
 * Keeps one process-wide sleep timer in static fields shared by the main-looper handler, the bound
 * player and the playback UI. A minute count arms a delayed main-thread callback and records its
 * deadline, while END_OF_VIDEO sets the player's pause-at-end flag instead. Both paths end in
 * expire, which disarms everything through set(OFF) and then runs the bound pause action. attach
 * reapplies the current end-of-video flag, so set may run before or after a player is bound.
 */
package com.valvitra.mobile.ui.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * The sleep timer. Owns the deadline in elapsed-realtime space.
 *
 * Two dispositions:
 *   - a number of minutes: a one-shot at the deadline, pause the player when it fires;
 *   - "end of the video": no clock at all, ExoPlayer's pause-at-end setting is used instead.
 */
public final class SleepTimer {
    public static final int OFF = 0;
    /**
     * Negative, so the minutes > 0 checks in set never start a deadline for it.
     */
    static final int END_OF_VIDEO = -1;

    /** Timer choices in minutes; END_OF_VIDEO pauses at the end of the current item. */
    static final int[] PRESETS = {0, 10, 15, 20, 30, 45, 60, 90, END_OF_VIDEO};

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in set can cancel whatever expiry is
     * pending.
     */
    private static final Runnable EXPIRE = SleepTimer::expire;

    private static ExoPlayer sPlayer;
    private static Runnable sPause;
    private static int sPicked = OFF;
    private static int sLastMinutes = 30;
    /**
     * Zero means no running deadline, which picked and remainingMs both test for.
     */
    private static long sDeadlineMs;
    private static boolean sEndOfVideo;

    private SleepTimer() {}

    /** Binds the player and the pause action, and applies the current end-of-video setting to it. */
    static void attach(ExoPlayer player, Runnable pause) {
        sPlayer = player;
        sPause = pause;
        player.setPauseAtEndOfMediaItems(sEndOfVideo);
    }

    /** Clears the binding only when the given player is the one attached. */
    static void detach(ExoPlayer player) {
        if (sPlayer == player) {
            sPlayer = null;
            sPause = null;
        }
    }

    public static void set(int minutes) {
        // Cancelling first means re-arming never leaves two expiries queued.
        HANDLER.removeCallbacks(EXPIRE);
        sDeadlineMs = 0;
        // Every value but END_OF_VIDEO, OFF included, clears the end-of-video flag and the
        // player's pause-at-end setting.
        sEndOfVideo = minutes == END_OF_VIDEO;
        sPicked = minutes;
        if (minutes > 0) {
            // Only real durations are remembered, so OFF and END_OF_VIDEO keep the previous count.
            sLastMinutes = minutes;
        }

        ExoPlayer player = sPlayer;
        if (player != null) {
            player.setPauseAtEndOfMediaItems(sEndOfVideo);
        }

        if (minutes > 0) {
            long ms = minutes * 60_000L;
            // For example, set(15) at elapsed 1_000_000 ms stores deadline 1_900_000 and posts the
            // expiry 900_000 ms later.
            sDeadlineMs = SystemClock.elapsedRealtime() + ms;
            HANDLER.postDelayed(EXPIRE, ms);
        }
    }

    /** The last minute count that was picked. */
    public static int lastMinutes() {
        return sLastMinutes;
    }

    public static void setLastMinutes(int minutes) {
        sLastMinutes = minutes;
    }

    public static boolean isEndOfVideo() {
        return sEndOfVideo;
    }

    /** The picked value while the timer is armed, otherwise OFF. */
    static int picked() {
        // After expiry set(OFF) zeroes the deadline, so a finished timer reads OFF here.
        return sEndOfVideo || sDeadlineMs > 0 ? sPicked : OFF;
    }

    /** -1 when no deadline is running, otherwise the time left. */
    public static long remainingMs() {
        if (sDeadlineMs == 0) {
            return -1;
        }
        // Clamped to 0 for the moment between the deadline passing and the callback running.
        return Math.max(0, sDeadlineMs - SystemClock.elapsedRealtime());
    }

    /** Whole minutes left, rounded up. */
    static int minutesLeft() {
        long ms = remainingMs();
        // Both -1 and 0 give 0; 60_000 ms gives 1 and 60_001 ms gives (60_001 + 59_999) / 60_000 =
        // 2.
        return ms <= 0 ? 0 : (int) ((ms + 59_999) / 60_000);
    }

    /** End of video has no deadline: it expires here. */
    static void onPausedAtEnd() {
        if (sEndOfVideo) {
            expire();
        }
    }

    private static void expire() {
        set(OFF);
        Runnable pause = sPause;
        if (pause != null) {
            pause.run();
        }
    }
}
