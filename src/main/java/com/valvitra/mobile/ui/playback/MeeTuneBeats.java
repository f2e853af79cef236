/*
 * Finds the beat of a stretch of a song for MeeTuneCrossfade. A Probe plays the stretch on a muted
 * player of its own, eight times as fast, and a pass-through audio processor keeps the loudness of
 * every 10 ms of the decoded sound (written on the player's audio thread, read on the main thread
 * once the stretch is over). From that envelope it works out a Grid: the beat period (the lag at
 * which the loudness rises correlate best), where a beat falls, how sure that is, where the music
 * ends and where it first comes in at full strength. The result, or null when nothing could be
 * heard, reaches its callback once on the main thread; release stops a probe early without one.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.MediaSource;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.function.Consumer;

final class MeeTuneBeats {
    private static final int HOP_MS = 10;
    /** Beats between 40 and 200 per minute. */
    private static final int MIN_LAG = 300 / HOP_MS, MAX_LAG = 1500 / HOP_MS;
    /** The share of the rises that the best lag must line up for the grid to count as strong. */
    private static final double STRONG = 0.35;
    private static final float PROBE_SPEED = 8f;

    private MeeTuneBeats() {
    }

    /** A beat grid in song time: beat n falls at firstMs + n * periodMs. */
    static final class Grid {
        final double periodMs;
        final double firstMs;
        private final double mEndMs;
        private final double mMixInMs;
        private final double mStrength;

        Grid(double periodMs, double firstMs, double endMs, double mixInMs, double strength) {
            this.periodMs = periodMs;
            this.firstMs = firstMs;
            mEndMs = endMs;
            mMixInMs = mixInMs;
            mStrength = strength;
        }

        /** Where the last loud sound ends. */
        double musicEndMs() {
            return mEndMs;
        }

        boolean strong() {
            return mStrength >= STRONG;
        }

        /** The same beats counted scale times as long (2 halves the tempo). */
        Grid scaled(double scale) {
            return new Grid(periodMs * scale, firstMs, mEndMs, mMixInMs, mStrength);
        }

        /** The first beat at which the music plays at full strength. */
        double mixInMs() {
            return mMixInMs;
        }

        /** Beats counted from the first one at a song position. */
        double phase(double ms) {
            return (ms - firstMs) / periodMs;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%.0fms@%.0f(%.2f)", periodMs, firstMs, mStrength);
        }
    }

    /** Listens to windowMs of a source from startMs and hands on its grid. */
    static final class Probe {
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final Runnable mCheck = this::check;
        private final long mStartMs;
        private final long mEndMs;
        private final Consumer<Grid> mDone;
        private final float[] mLoudness;
        /** Hops kept so far; written on the audio thread. */
        private volatile int mHops;
        private ExoPlayer mPlayer;

        Probe(Context context, MediaSource source, long startMs, long windowMs, String label, Consumer<Grid> done) {
            mStartMs = startMs;
            mEndMs = startMs + windowMs;
            mDone = done;
            mLoudness = new float[(int) (windowMs / HOP_MS)];
            AudioProcessor listen = new Listener();
            mPlayer = new ExoPlayer.Builder(context.getApplicationContext(),
                    new DefaultRenderersFactory(context.getApplicationContext()) {
                        @Override
                        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                boolean enableAudioTrackPlaybackParams) {
                            return new DefaultAudioSink.Builder(context)
                                    .setAudioProcessors(new AudioProcessor[]{listen}).build();
                        }
                    }).build();
            mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
            mPlayer.setVolume(0f);
            mPlayer.setPlaybackParameters(new PlaybackParameters(PROBE_SPEED));
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        check();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    android.util.Log.d("MeeTuneBeats", label + ": " + error.getErrorCodeName());
                    finish();
                }
            });
            mPlayer.setMediaSource(source, startMs);
            mPlayer.prepare();
            mPlayer.play();
            mMain.postDelayed(mCheck, 250);
        }

        /** The stretch has been heard once the player or the kept sound has passed its end. */
        private void check() {
            if (mPlayer == null) {
                return;
            }
            if (mHops >= mLoudness.length || mPlayer.getCurrentPosition() >= mEndMs
                    || mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                finish();
            } else {
                mMain.postDelayed(mCheck, 250);
            }
        }

        private void finish() {
            if (mPlayer == null) {
                return;
            }
            release();
            mDone.accept(grid(mLoudness, Math.min(mHops, mLoudness.length), mStartMs));
        }

        void release() {
            mMain.removeCallbacks(mCheck);
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        /** Passes the sound on unchanged and keeps the loudness (RMS) of each hop. */
        private final class Listener extends BaseAudioProcessor {
            private int mHopFrames;
            private int mFrames;
            private double mSum;

            @Override
            protected AudioFormat onConfigure(AudioFormat format) {
                if (format.encoding != C.ENCODING_PCM_16BIT && format.encoding != C.ENCODING_PCM_FLOAT) {
                    return AudioFormat.NOT_SET; // nothing to hear in: the grid comes out null
                }
                mHopFrames = Math.max(1, format.sampleRate * HOP_MS / 1000);
                return format;
            }

            @Override
            public void queueInput(ByteBuffer input) {
                ByteBuffer output = replaceOutputBuffer(input.remaining());
                boolean floats = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
                int channels = inputAudioFormat.channelCount;
                int channel = 0;
                double frame = 0;
                while (input.hasRemaining()) {
                    double sample = floats ? input.getFloat(input.position()) : input.getShort(input.position()) / 32768.0;
                    output.put(input.get());
                    output.put(input.get());
                    if (floats) {
                        output.put(input.get());
                        output.put(input.get());
                    }
                    frame += sample / channels;
                    if (++channel < channels) {
                        continue;
                    }
                    channel = 0;
                    mSum += frame * frame;
                    frame = 0;
                    if (++mFrames == mHopFrames) {
                        int hop = mHops;
                        if (hop < mLoudness.length) {
                            mLoudness[hop] = (float) Math.sqrt(mSum / mFrames);
                            mHops = hop + 1;
                        }
                        mFrames = 0;
                        mSum = 0;
                    }
                }
                output.flip();
            }
        }
    }

    /** The grid of hops of loudness starting at startMs, or null when too little was heard. */
    static Grid grid(float[] loudness, int hops, long startMs) {
        float loudest = 0;
        int last = -1;
        for (int i = 0; i < hops; i++) {
            loudest = Math.max(loudest, loudness[i]);
        }
        if (hops < MAX_LAG * 2 || loudest < 1e-4f) {
            return null;
        }
        // The music ends where the sound last comes within 20 dB of its loudest; it comes in where it first reaches
        // half of that.
        int loud = -1;
        for (int i = 0; i < hops; i++) {
            if (loudness[i] > loudest * 0.1f) {
                last = i;
            }
            if (loud < 0 && loudness[i] >= loudest * 0.5f) {
                loud = i;
            }
        }
        double[] rises = new double[hops];
        double energy = 0;
        for (int i = 1; i < hops; i++) {
            rises[i] = Math.max(0, loudness[i] - loudness[i - 1]);
            energy += rises[i] * rises[i];
        }
        int lag = 0;
        double best = 0;
        for (int l = MIN_LAG; l <= MAX_LAG; l++) {
            double sum = 0;
            for (int i = 0; i + l < hops; i++) {
                sum += rises[i] * rises[i + l];
            }
            // Scaled up for the pairs that a longer lag leaves out.
            double share = sum * hops / (hops - l) / energy;
            if (share > best) {
                best = share;
                lag = l;
            }
        }
        if (lag == 0 || energy == 0) {
            return null;
        }
        // The beat falls at the offset in the period where the rises add up most.
        int offset = 0;
        double most = -1;
        for (int k = 0; k < lag; k++) {
            double sum = 0;
            for (int i = k; i < hops; i += lag) {
                sum += rises[i];
            }
            if (sum > most) {
                most = sum;
                offset = k;
            }
        }
        double period = lag * HOP_MS;
        double first = startMs + offset * HOP_MS;
        double in = startMs + loud * (double) HOP_MS;
        return new Grid(period, first, startMs + (last + 1) * (double) HOP_MS,
                first + Math.ceil((in - first) / period) * period, best);
    }
}
