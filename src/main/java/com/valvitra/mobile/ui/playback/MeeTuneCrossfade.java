/*
 * Runs a crossfade between songs from a tick loop on the main looper. The loop drives a
 * three-state machine: IDLE plans the handoff, ARMING prepares a paused tail player at the handoff
 * position, and FADING runs the gain curves, the beat lock and the bass swap. analyzeNext and
 * probeEnding start asynchronous beat probes and store each resulting grid against the video id it
 * was requested for, so late results for an old song are dropped. start must come before
 * analyzeNext, which returns while not running. finish and cancel always put the main fade gain,
 * the bass and the tempo trim back to neutral.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.valvitra.mobile.player.BassSwap;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.player.Media3PlayerInitializer;
import com.valvitra.mobile.ui.meetune.MeeTune;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * MeeTune's overlapping crossfade engine.
 *
 * Near the end of a song a tail player continues the outgoing song from the
 * handoff position while the main player moves on to the next one. When both
 * songs have a strong beat grid, the incoming song is aligned to the outgoing
 * song's beats, its tempo is trimmed to match and the bass is swapped between
 * the two players.
 */
final class MeeTuneCrossfade {
    private static final String TAG = "MeeTuneCrossfade";

    /**
     * Used by fadeMs when automix is on but no crossfade length is set.
     */
    private static final int AUTOMIX_DEFAULT_S = 8;
    /**
     * The probe window is the fade plus this, e.g. an 8 s fade probes 38 s of audio.
     */
    private static final long ANALYZE_EXTRA_MS = 30_000L;
    /**
     * Arming starts this long before the handoff so the tail player has time to build and prepare;
     * the window is also used to tell a new song from a seek back.
     */
    static final long LEAD_MS = 2500L;
    /**
     * A mix-in point further into the incoming song than this is ignored and the grid's first beat
     * is used as the cue.
     */
    private static final long MAX_SKIPPED_INTRO_MS = 20_000L;

    private static final long IDLE_TICK_MS = 500L;
    private static final long TICK_MS = 50L;
    /**
     * Minimum spacing between unforced tempo-trim writes; also caps the tick interval while the
     * restore ramp runs.
     */
    private static final long TRIM_EVERY_MS = 200L;
    /**
     * If the main player never starts, FADING gives up this long after the planned fade end.
     */
    private static final long START_TIMEOUT_MS = 15_000L;
    /**
     * Phase errors smaller than this fraction of a beat get no nudge.
     */
    private static final double LOCKED = 0.03;
    /**
     * The nudge is the error in ms over this span, e.g. 0.1 beat at 500 ms is 50 ms, 50/1500 gives
     * a 3.3% speed change.
     */
    private static final double CATCH_UP_MS = 1500.0;
    private static final double MAX_NUDGE = 0.04;
    /**
     * Largest tempo mismatch, after folding by octaves, that still gets beat-locked.
     */
    private static final double MAX_STRETCH = 0.08;
    private static final long RESTORE_MS = 4000L;
    private static final long OVERLAP_MS = 300L;            // the brief crossfade onto the new tail
    /**
     * A planned handoff may come at most this much earlier than the default one at duration minus
     * fade, or the plan is rejected.
     */
    private static final long MAX_SKIPPED_OUTRO_MS = 25_000L;
    private static final int IDLE = 0, ARMING = 1, FADING = 2;

    /**
     * Queried afresh on every tick, so the current song, controller and bass shelf may change
     * between calls.
     */
    interface Host {
        boolean crossfades();                  // player's crossfade pref
        MediaItemFormatInfo formatInfo();      // the CURRENT song
        String videoId();                      // current song id
        Media3PlayerController controller();
        int maxAudioBitrate();                 // tail source matches the main one
        BassSwap mainBass();                   // the controller's low-shelf
        void playEnd();                        // outgoing played out on the main player
    }

    MeeTuneCrossfade(Context context, Host host) {
        mContext = context;
        mHost = host;
    }

    /**
     * The guard keeps a second call from posting a second tick loop.
     */
    void start() {
        if (mRunning) return;
        mRunning = true;
        mHandler.post(mTick);
    }

    /**
     * Also triggers the outgoing-song probe. The incoming probe runs once per next id, and its
     * callback keeps the grid only if that id is still the one wanted.
     */
    void analyzeNext(MediaItemFormatInfo next) {
        Media3PlayerController ctl = mHost.controller();
        ExoPlayer exo = ctl != null ? ctl.getExoPlayer() : null;
        MediaItemFormatInfo cur = mHost.formatInfo();
        String curId = mHost.videoId();
        String nextId = next.getVideoId();
        long fadeMaxMs = fadeMs();
        if (!mRunning || !MeeTune.automix(mContext) || fadeMaxMs <= 0
                || exo == null || !mHost.crossfades()
                || cur == null || curId == null || !curId.equals(cur.getVideoId()) || nextId == null
                || cur.isLive() || next.isLive()
                || exo.getDuration() == C.TIME_UNSET) return;
        long probeMs = fadeMaxMs + ANALYZE_EXTRA_MS;
        probeEnding(ctl, exo, curId);
        // The same next song was already requested; its grid is pending or stored.
        if (nextId.equals(mInGridId)) return;
        mInGridId = nextId;
        mInGrid = null;
        probe(ctl, next, 0, probeMs, false,
                g -> { if (nextId.equals(mInGridId)) mInGrid = g; });
    }

    /** Plans where the blend starts and how long it runs, from the outgoing
     *  song's grid. Returns {handoff, blend} or null when no plan fits. */
    private long[] planBlend(String curId, long curDur, long fadeMaxMs) {
        // Only a grid probed for this exact song is used.
        MeeTuneBeats.Grid out = curId.equals(mOutGridId) ? mOutGrid : null;
        if (out == null) return null;

        // A NaN music end passes through Math.min as NaN; the NaN checks below then reject the
        // plan.
        double musicEnd = Math.min(curDur, out.musicEndMs());

        // Without a strong grid the blend is just the fade length, ending where the music ends.
        if (!out.strong()) {
            long handoff = Math.round(musicEnd - fadeMaxMs);
            // Example: duration 240000 with an 8000 fade gives a limit of 207000; a music end of
            // 220000 gives handoff 212000, which is accepted.
            if (Double.isNaN(musicEnd) || handoff < curDur - fadeMaxMs - MAX_SKIPPED_OUTRO_MS) return null;
            return new long[]{handoff, fadeMaxMs};
        }

        // Round the blend up to whole four-beat phrases of the outgoing grid.
        double phraseMs = out.periodMs * 4.0;
        // Example: with a 500 ms beat a phrase is 2000 ms, so an 8000 fade stays 8000 and a 9000
        // fade becomes 10000. Slow beats can round up past twice the fade, and that plan is
        // rejected.
        long blend = Math.round(Math.ceil(fadeMaxMs / phraseMs) * phraseMs);
        long handoff = Math.round(musicEnd - blend);
        if (Double.isNaN(musicEnd) || handoff < curDur - fadeMaxMs - MAX_SKIPPED_OUTRO_MS
                || blend > fadeMaxMs * 2) return null;
        return new long[]{handoff, blend};
    }

    /**
     * Clearing the probes and grid ids makes a later start probe both songs again.
     */
    void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        cancel();
        releaseProbes();
    }

    /** The crossfade length in ms; automix without a set length uses the default. */
    private long fadeMs() {
        // A length of 0 without automix returns 0, which turns off every crossfade path.
        int s = MeeTune.crossfadeSeconds(mContext);
        if (s == 0 && MeeTune.automix(mContext)) s = AUTOMIX_DEFAULT_S;
        return s * 1000L;
    }

    /**
     * Does nothing when the host has no bass shelf.
     */
    private void bass(float gain, long ms) {
        BassSwap b = mHost.mainBass();
        if (b != null) b.setLowGain(gain, ms);
    }

    /** Analyzes the ending of the playing song ahead of the handoff. */
    private void probeEnding(Media3PlayerController ctl, ExoPlayer exo, String curId) {
        // Setting mOutGridId before the result arrives keeps every idle tick from starting another
        // probe of the same ending.
        if (curId == null || curId.equals(mOutGridId) || !MeeTune.automix(mContext)) return;
        if (exo.isPlaying() && fadeMs() > 0 && mHost.crossfades()) {
            MediaItemFormatInfo cur = mHost.formatInfo();
            long curDur = exo.getDuration();
            if (cur == null || !curId.equals(cur.getVideoId())
                    || cur.isLive() || curDur == C.TIME_UNSET) return;
            long probeMs = fadeMs() + ANALYZE_EXTRA_MS;
            mOutGridId = curId;
            mOutGrid = null;
            // The window covers the last probeMs of the song, starting at 0 for shorter songs.
            probe(ctl, cur, Math.max(0, curDur - probeMs), probeMs, true,
                    g -> { if (curId.equals(mOutGridId)) mOutGrid = g; });
        }
    }

    /**
     * Any previous probe in the same direction is released before the source build starts. The
     * build callback drops the result if the loop has stopped or a newer id has been requested.
     */
    private void probe(Media3PlayerController ctl, MediaItemFormatInfo f, long startMs, long windowMs,
            boolean outgoing, Consumer<MeeTuneBeats.Grid> done) {
        String id = f.getVideoId();
        if (outgoing && mOutProbe != null) mOutProbe.release();
        if (!outgoing && mInProbe != null) mInProbe.release();
        ctl.buildSourceAsync(f, src -> {
            if (src == null) return;
            if (!mRunning || !id.equals(outgoing ? mOutGridId : mInGridId)) return;
            MeeTuneBeats.Probe p = new MeeTuneBeats.Probe(
                    mContext, src, startMs, windowMs, (outgoing ? "out " : "in ") + id, done);
            // Keeping the probe in a field is what lets a later probe or releaseProbes release it;
            // one that an earlier build for the same id left there is released first.
            MeeTuneBeats.Probe old = outgoing ? mOutProbe : mInProbe;
            if (old != null) old.release();
            if (outgoing) mOutProbe = p; else mInProbe = p;
        });
    }

    private void releaseProbes() {
        if (mInProbe != null) mInProbe.release();
        if (mOutProbe != null) mOutProbe.release();
        mInProbe = null;
        mOutProbe = null;
        mInGridId = null;
        mOutGridId = null;
        mInGrid = null;
        mOutGrid = null;
    }

    /**
     * The finally reposts even if step throws, so the loop survives; it then waits the idle
     * interval.
     */
    private void tick() {
        if (!mRunning) return;
        long next = IDLE_TICK_MS;
        try {
            next = step();
        } finally {
            mHandler.postDelayed(mTick, next);
        }
    }

    private long step() {
        Media3PlayerController ctl = mHost.controller();
        ExoPlayer exo = ctl != null ? ctl.getExoPlayer() : null;
        // With no player there is nothing to fade, so any transition in progress is torn down.
        if (exo == null) { cancel(); return IDLE_TICK_MS; }
        long pos = exo.getCurrentPosition();
        String curId = mHost.videoId();

        // Restore-trim ramp runs across all states.
        if (mRestoreAt != 0) {
            // Example: 2000 ms into the ramp k is 0.5, so a trim that started at 0.96 is now 0.98.
            // A song change ends the ramp at once.
            float k = Math.min(1f, (float) (SystemClock.uptimeMillis() - mRestoreAt) / RESTORE_MS);
            if (k >= 1f || !Objects.equals(curId, mMixInId)) endTrim(ctl);
            else setTrim(ctl, mRestoreFrom + (1f - mRestoreFrom) * k, false);
        }
        long next = stepState(ctl, exo, pos, curId);
        // Tick often enough while the ramp runs.
        if (mRestoreAt != 0) return Math.min(next, TRIM_EVERY_MS);
        return next;
    }

    /**
     * Returns the delay before the next tick: long while idle, 50 ms once a transition is near.
     */
    private long stepState(Media3PlayerController ctl, ExoPlayer exo, long pos, String curId) {
        switch (mState) {
            case IDLE: {
                probeEnding(ctl, exo, curId);
                long fadeMaxMs = fadeMs();
                long dur = exo.getDuration();
                // A song must last at least twice the fade plus 10 s, e.g. 26 s for an 8 s fade.
                // mDoneId blocks a second transition on the same song.
                if (fadeMaxMs <= 0 || dur == C.TIME_UNSET || curId == null || curId.equals(mDoneId)
                        || !exo.isPlaying() || !mHost.crossfades() || dur < 2 * fadeMaxMs + 10_000)
                    return IDLE_TICK_MS;
                // A plan is stored only if it is still ahead of arm time; otherwise planning is
                // retried on each tick and the default handoff is used meanwhile.
                if (!curId.equals(mPlanId)) {
                    long[] plan = planBlend(curId, dur, fadeMaxMs);

                    // Already close to the planned handoff: move it a few
                    // seconds ahead and keep the planned end of the blend.
                    if (plan != null && pos >= plan[0] - 3000
                            && pos + 4500 < plan[0] + plan[1]) {
                        // Example: plan 200000/8000 and pos 198000 gives handoff 201000 with blend
                        // 7000, so the end stays at 208000.
                        long shipped = pos + 3000;
                        plan = new long[]{shipped, plan[0] + plan[1] - shipped};
                    }
                    if (plan != null && pos < plan[0] - LEAD_MS) {
                        mPlanId = curId;
                        mPlanHandoff = plan[0];
                        mPlanBlend = plan[1];
                        Log.d(TAG, "automix plan " + curId + " blend=" + plan[1] + "ms from=" + plan[0]
                                + " (outro left out " + (dur - plan[0] - plan[1]) + "ms)");
                    }
                }
                // Without an accepted plan the blend starts at duration minus fade and lasts the
                // full fade.
                long handoff = curId.equals(mPlanId) ? mPlanHandoff : dur - fadeMaxMs;
                long blend = curId.equals(mPlanId) ? mPlanBlend : fadeMaxMs;
                // Example: handoff 232000 gives arm at 229500. At pos 225000 the tick sleeps
                // min(500, 4500), i.e. 500 ms.
                long arm = handoff - LEAD_MS;

                // Nothing happens before arm: wake just in time.
                if (pos < handoff - 3000) return Math.min(IDLE_TICK_MS, Math.max(TICK_MS, arm - pos));
                // Arming stops 300 ms before the handoff, since a tail started that late could not
                // be ready in time.
                if (pos >= arm && pos < handoff - 300) arm(ctl, curId, handoff, blend);
                return TICK_MS;
            }

            case ARMING: {
                // A song change, a seek back past the arming window or a pause abandons the
                // transition.
                if (!Objects.equals(curId, mSongId) || pos < mHandoffMs - 3500L
                        || !exo.getPlayWhenReady())
                    { cancel(); return TICK_MS; }
                if (pos < mHandoffMs) return TICK_MS;
                // The tail gets a 400 ms grace past the handoff to become ready.
                if (mTail != null && mTail.getPlaybackState() == Player.STATE_READY) {
                    handoff(ctl, exo);
                } else if (pos > mHandoffMs + 400) {
                    // Marking the song done keeps IDLE from arming it again.
                    mDoneId = curId; // too late: let autoplay take over
                    cancel();
                }
                return TICK_MS;
            }

            case FADING: {
                long now = SystemClock.uptimeMillis();
                // Brief fade-out of the main player onto the tail, then end the outgoing song.
                if (mOverlapAt != 0) {
                    // Quarter-cosine fade of the main player from 1 to 0 over 300 ms; everything
                    // else in FADING waits until it ends. Then the host is told the outgoing song
                    // is over.
                    float u = Math.min(1f, (float) (now - mOverlapAt) / OVERLAP_MS);
                    ctl.setFadeGain((float) Math.cos(u * Math.PI / 2.0));
                    if (u < 1f) return TICK_MS;
                    mOverlapAt = 0;
                    mHost.playEnd();
                    return TICK_MS;
                }
                // A paused tail, paused by the branch below, ends the transition.
                if (mTail != null && !mTail.getPlayWhenReady()) {
                    finish(ctl);
                    return TICK_MS;
                }
                // The main player counts as started once it plays a new id or has jumped back
                // before the arming window. Its fade-in lasts the rest of the tail fade, at least
                // 600 ms.
                if (mMainStartAt == 0 && exo.isPlaying()
                        && (!Objects.equals(mSongId, curId) || pos < mHandoffMs - LEAD_MS)) {
                    mMainStartAt = now;
                    mMainFadeMs = Math.max(600L, mFadeEndAt - now);
                    startMix(curId);
                }
                if (mMixIn != null && mTail != null) lockBeat(ctl, exo, curId);
                if (mTail != null) {
                    // The tail holds its level for the first half, then fades out.
                    float t = Math.min(1f, (float) (now - mFadeStartAt)
                            / Math.max(1, mFadeEndAt - mFadeStartAt));
                    // Example: at t 0.75 fade is 0.5, so the tail plays at cos(pi/4), about 71% of
                    // its base volume.
                    float fade = Math.max(0f, (t - 0.5f) / 0.5f);
                    mTail.setVolume(mTailBase * (float) Math.cos(fade * Math.PI / 2.0));
                    if (now >= mFadeEndAt || mTail.getPlaybackState() == Player.STATE_ENDED)
                        releaseTail();
                }
                if (mMainStartAt != 0) {
                    float t = Math.min(1f, (float) (now - mMainStartAt) / mMainFadeMs);
                    // Raised-cosine fade-in from 0 to 1; finish waits until the tail has also been
                    // released.
                    ctl.setFadeGain((float) (1.0 - Math.cos(t * Math.PI)) / 2f);
                    if (t >= 1f && mTail == null) finish(ctl);
                } else if (now > mFadeEndAt + START_TIMEOUT_MS) {
                    finish(ctl);
                } else if (Objects.equals(mSongId, curId) && !exo.getPlayWhenReady()) {
                    if (mTail != null) mTail.setPlayWhenReady(false);
                }
                return TICK_MS;
            }

            default: return IDLE_TICK_MS;
        }
    }

    /**
     * The last parameter receives the blend length chosen by IDLE. The tail is built
     * asynchronously and starts paused at the handoff position; a callback arriving after the
     * state or song changed is ignored.
     */
    private void arm(Media3PlayerController ctl, String curId, long handoff, long fadeMaxMs) {
        MediaItemFormatInfo cur = mHost.formatInfo();
        // A live or missing song is marked done so it is never armed again.
        if (cur == null || cur.isLive()) { mDoneId = curId; return; }
        mState = ARMING;
        mSongId = curId;
        mHandoffMs = handoff;
        mFadeMs = fadeMaxMs;
        ctl.buildSourceAsync(cur, src -> {
            if (mState != ARMING || !curId.equals(mSongId)) return;
            if (src == null) { mDoneId = curId; cancel(); return; }
            releaseTail();
            mTailBass = new BassSwap();
            // The tail gets its own bass shelf so its lows can be cut separately from the main
            // player's.
            mTail = Media3PlayerInitializer.createTailPlayer(mContext, mHost.maxAudioBitrate(), mTailBass);
            mTail.setMediaSource(src, handoff);
            mTail.setPlayWhenReady(false); // handoff flips it
            mTail.prepare();
        });
    }

    /**
     * The tail copies the main playback parameters and base volume, so the switch is level. The
     * fade length in media ms is turned into wall time, e.g. 8000 at speed 1.25 gives 6400 ms,
     * with speed floored at 0.25.
     */
    private void handoff(Media3PlayerController ctl, ExoPlayer main) {
        mState = FADING;
        mDoneId = mSongId;
        mTail.setPlaybackParameters(main.getPlaybackParameters());
        mTailBase = ctl.getBaseVolume();
        mTail.setVolume(mTailBase);
        mTail.play();
        mOverlapAt = SystemClock.uptimeMillis();
        mFadeStartAt = SystemClock.uptimeMillis();
        mFadeEndAt = mFadeStartAt + Math.round(mFadeMs / Math.max(0.25f, main.getPlaybackParameters().speed));
        mMainStartAt = 0;
        // Beat-locking is possible only if this song's ending produced a strong grid.
        mMixOut = mSongId.equals(mOutGridId) && mOutGrid != null && mOutGrid.strong() ? mOutGrid : null;
        mMixIn = null;
    }

    /**
     * Unlike cancel, the bass returns over a second, and a leftover tempo trim ramps back over
     * RESTORE_MS instead of jumping.
     */
    private void finish(Media3PlayerController ctl) {
        releaseTail();
        ctl.setFadeGain(1f);
        bass(1f, 1000L);
        mState = IDLE;
        if (mMixIn != null && mTrim != 1f) {
            mRestoreAt = SystemClock.uptimeMillis();
            mRestoreFrom = mTrim;
        }
        mMixIn = null;
    }

    private void cancel() {
        releaseTail();
        // A null controller must not strand the player muted.
        Media3PlayerController cancelCtl = mHost.controller();
        // Gain and trim reset at once, so an aborted mix leaves neither silence nor an off-tempo
        // song.
        if (cancelCtl != null) { cancelCtl.setFadeGain(1f); endTrim(cancelCtl); }
        bass(1f, 0L);
        mState = IDLE;
        mMixIn = null;
    }

    /** Sets up the beat lock between the outgoing tail and the incoming song,
     *  when both grids are strong and their tempos are close enough. */
    private void startMix(String curId) {
        // Any failed condition leaves the bass neutral and mMixIn null, so lockBeat never runs for
        // this transition.
        MeeTuneBeats.Grid out = mMixOut;
        MeeTuneBeats.Grid in = curId != null && curId.equals(mInGridId) ? mInGrid : null;
        if (out == null || in == null || !in.strong() || mTail == null) {
            if (MeeTune.automix(mContext)) Log.d(TAG, "automix off: out=" + out + " in=" + in);
            bass(1f, 0L);
            return;
        }
        // Fold the tempo ratio into [0.707, 1.414] by doubling or halving the beat.
        double ratio = in.periodMs / out.periodMs;
        // Example: an incoming beat of 1000 ms against 500 ms gives ratio 2, halved to 1.0; a
        // ratio of 1.9 becomes 0.95.
        double scale = 1.0;
        while (ratio * scale < 0.707) scale *= 2.0;
        while (ratio * scale > 1.414) scale /= 2.0;
        double stretch = ratio * scale;
        if (Math.abs(stretch - 1.0) > MAX_STRETCH) {
            Log.d(TAG, "automix off: tempos too far apart out=" + out + " in=" + in);
            bass(1f, 0L);
            return;
        }
        // mMatch is the base tempo trim for the main player; the scaled grid lets its beats count
        // at the outgoing tempo.
        mMixIn = in.scaled(scale);
        bass(0f, 0L);
        mMixInId = curId;
        mMatch = stretch;
        mAligned = false;
        mSeeks = 0;
        mCheckAt = 0;
        mRestoreAt = 0;
        mSwapAt = 0;
        double mixInMs = in.mixInMs();
        mCueMs = Double.isNaN(mixInMs) || mixInMs > MAX_SKIPPED_INTRO_MS ? in.firstMs : mixInMs;

        // Put the bass swap on a phrase boundary near the middle of the remaining fade.
        long now = SystemClock.uptimeMillis();
        // Remaining wall time times speed converts the rest of the fade into tail media ms.
        float speed = Math.max(0.25f, mTail.getPlaybackParameters().speed);
        double tailPos = mTail.getCurrentPosition();
        double remainingMs = (mFadeEndAt - now) * speed;
        double phraseMs = out.periodMs * 4.0;
        double midMs = tailPos + remainingMs / 2.0;
        // Example: first beat 200, phrase 2000, mid 181000 gives (180800/2000) rounded to 90, so
        // the swap lands at 180200.
        double swapMs = out.firstMs + Math.round((midMs - out.firstMs) / phraseMs) * phraseMs;
        // A swap within two beats of either end falls back to the midpoint; the negated tests also
        // send a NaN there.
        if (!(swapMs > out.periodMs * 2.0 + tailPos) || !(swapMs < tailPos + remainingMs - out.periodMs * 2.0)) {
            swapMs = midMs;
        }
        mSwapOutMs = swapMs;
        Log.d(TAG, "automix out=" + out + " in=" + in + " stretch="
                + String.format(Locale.US, "%.4f", stretch) + " cue=" + Math.round(mCueMs)
                + " swapIn=" + Math.round((mSwapOutMs - tailPos) / speed) + "ms");
    }

    /** Keeps the incoming song on the outgoing song's beats: an align seek,
     *  repeated once if it misses, then small tempo nudges; swaps the bass once
     *  the swap point is reached. */
    private void lockBeat(Media3PlayerController ctl, ExoPlayer main, String curId) {
        // The incoming song changed mid-mix, so the lock is dropped and trim and bass return to
        // neutral.
        if (!Objects.equals(curId, mMixInId)) {
            endTrim(ctl);
            bass(1f, 0L);
            mMixIn = null;
            return;
        }
        long tailPos = mTail.getCurrentPosition();
        long now = SystemClock.uptimeMillis();
        // Happens once per transition: the main lows come back over one beat while the tail's lows
        // fade out for the rest of the fade.
        if (mSwapAt == 0 && tailPos >= mSwapOutMs) {
            long beatMs = Math.round(mMixOut.periodMs / Math.max(0.25f, mTail.getPlaybackParameters().speed));
            bass(1f, beatMs);
            if (mTailBass != null) mTailBass.setLowGain(0f, Math.max(beatMs, mFadeEndAt - now));
            mSwapAt = now;
            Log.d(TAG, "automix bass swap at=" + tailPos);
        }
        if (!main.isPlaying() || !mTail.isPlaying()) return;
        long mainPos = main.getCurrentPosition();
        double diff = mMixOut.phase((double) tailPos) - mMixIn.phase(mainPos);
        // Example: diff 2.3 gives 0.3 and diff 2.7 gives -0.3, so err falls in [-0.5, 0.5).
        double err = diff - Math.floor(0.5 + diff); // phase error in beats, wrapped around zero
        if (!mAligned) {
            // Forced so the base tempo is applied at once, skipping the throttle.
            setTrim(ctl, (float) mMatch, true);
            // Waits until the main player has passed 200 ms before seeking.
            if (mainPos < 200L) return;
            mAligned = true;
            long target;
            // Example: tail 6.5 beats past its first beat is 2.5 into the bar, so the cue plus 2.5
            // incoming beats is the target.
            if (mSeeks == 0) {
                // Same place in the bar as the outgoing song, counted from the cue.
                double beats = (tailPos - mMixOut.firstMs) / mMixOut.periodMs;
                double beatInBar = beats - Math.floor(beats / 4.0) * 4.0;
                target = Math.round(mCueMs + beatInBar * mMixIn.periodMs);
            } else {
                // A negative error is wrapped to a positive fraction, so this seek always moves
                // forward by less than one beat.
                target = Math.round((err < 0.0 ? err + 1.0 : err) * mMixIn.periodMs) + mainPos;
            }
            mSeeks++;
            main.seekTo(Math.max(0L, target));
            // The lock is checked and logged one second after the seek has settled.
            mCheckAt = now + 1000L;
            Log.d(TAG, "automix align #" + mSeeks + " " + mainPos + "->" + target + "ms");
            return;
        }
        if (mCheckAt != 0 && now >= mCheckAt) {
            mCheckAt = 0;
            Log.d(TAG, "automix lock off by " + Math.round(mMixOut.periodMs * err) + "ms");
            if (Math.abs(err) > 0.15 && mSeeks < 2 && now - mMainStartAt < mMainFadeMs / 2f) {
                mAligned = false;
                return;
            }
        }
        // Example: err 0.1 with a 500 ms beat gives 50/1500, about 0.033, clamped to ±0.04 and
        // applied on top of mMatch.
        double nudge = Math.abs(err) < LOCKED ? 0.0
                : Math.max(-MAX_NUDGE, Math.min(MAX_NUDGE, err * mMixOut.periodMs / CATCH_UP_MS));
        setTrim(ctl, (float) (mMatch * (nudge + 1.0)), false);
    }

    /**
     * Changes under 0.002 are skipped, and unforced writes come at most every 200 ms.
     */
    private void setTrim(Media3PlayerController ctl, float trim, boolean force) {
        long now = SystemClock.uptimeMillis();
        if (Math.abs(trim - mTrim) < 0.002f) return;
        if (!force && now - mTrimAt < TRIM_EVERY_MS) return;
        mTrim = trim;
        mTrimAt = now;
        ctl.setTempoTrim(trim);
    }

    /**
     * Also stops any restore ramp.
     */
    private void endTrim(Media3PlayerController ctl) {
        if (mTrim != 1f) ctl.setTempoTrim(1f);
        mTrim = 1f;
        mRestoreAt = 0;
    }

    /**
     * Clearing mOverlapAt stops the overlap branch from running without a tail.
     */
    private void releaseTail() {
        mOverlapAt = 0;
        if (mTail != null) {
            mTail.release();
            mTail = null;
        }
    }

    private final Context mContext;
    private final Host mHost;

    /**
     * The tick and every state change it makes run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private boolean mRunning;

    private int mState = IDLE;
    /**
     * Song the armed or running transition belongs to.
     */
    private String mSongId;
    private long mHandoffMs;
    /**
     * Blend length in media ms passed to arm.
     */
    private long mFadeMs;

    private ExoPlayer mTail;
    private BassSwap mTailBass; // the tail's own shelf
    /**
     * Main base volume at the handoff, which the tail's fade scales.
     */
    private float mTailBase = 1f;
    /**
     * mFadeStartAt, mOverlapAt and mFadeEndAt are uptime ms; a zero mOverlapAt means no overlap is
     * running.
     */
    private long mFadeStartAt;
    private long mOverlapAt;
    private long mFadeEndAt;

    private long mMainStartAt;
    /**
     * Wall-clock length of the main fade-in, a float so the ratio in FADING stays fractional.
     */
    private float mMainFadeMs;

    private MeeTuneBeats.Probe mOutProbe;
    private MeeTuneBeats.Probe mInProbe;

    /**
     * Each id is set when its probe is requested and its grid is filled in later, null until then
     * or when analysis fails.
     */
    private MeeTuneBeats.Grid mInGrid;
    private MeeTuneBeats.Grid mOutGrid;
    private String mInGridId;
    private String mOutGridId;

    /**
     * Accepted plan for mPlanId, reused on each idle tick instead of re-planning.
     */
    private long mPlanBlend;
    private long mPlanHandoff;
    private String mPlanId;

    private MeeTuneBeats.Grid mMixIn; // doubles as the lock flag; null = open
    private String mMixInId;
    private MeeTuneBeats.Grid mMixOut;
    private long mSwapAt;            // uptime of the once-per-transition bass swap; 0 = not yet
    private double mSwapOutMs;       // outgoing position where the bass swaps
    private double mMatch;           // tempo ratio of the incoming grid to the outgoing one
    private double mCueMs;           // where the incoming song enters
    private boolean mAligned;
    private int mSeeks;              // seek-to-align count
    private long mCheckAt;           // uptime of the settle check; 0 = none
    private long mRestoreAt;         // trim-ramp start; 0 = none
    private float mRestoreFrom;
    private float mTrim = 1f;
    private long mTrimAt;            // uptime of last trim write (200ms throttle)

    private String mDoneId;          // already handled this song
}
