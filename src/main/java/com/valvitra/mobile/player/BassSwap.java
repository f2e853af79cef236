/*
 * Lets a player duck its bass. setLowGain may be called from any thread, and each processor built
 * by processor() reads the two volatile fields on the audio thread. A processor runs a two-stage
 * Butterworth high-pass per channel and outputs gain * dry + (1 - gain) * high-passed. It moves
 * its gain toward the target by one step per frame, so changes ramp instead of jumping. At unity
 * gain the input is copied through and the filter history cleared.
 */
package com.valvitra.mobile.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Attenuates the low band (below {@link #CUTOFF_HZ}) of a player's audio with a ramped gain,
 * while everything above passes at full volume. The output mixes the dry signal with a
 * high-passed copy; at unity gain the audio is copied through unchanged.
 */
public final class BassSwap {
    /** Volatile: set outside the audio thread that reads them. */
    private volatile float mTarget = 1f;
    /**
     * Time for a full swing from 0 to 1; 0 makes changes take effect at once.
     */
    private volatile long mRampMs;

    /** Cutoff of the attenuated low band — bass/kick range, below the voice. */
    private static final double CUTOFF_HZ = 200.0;

    /** Sets the low-band gain (clamped to 0..1) and its ramp time in milliseconds. */
    public void setLowGain(float gain, long rampMs) {
        mRampMs = Math.max(0, rampMs);
        mTarget = Math.max(0f, Math.min(1f, gain));
    }

    /**
     * Each call returns a new processor with its own gain and filter state, all following the same
     * target.
     */
    AudioProcessor processor() {
        return new Processor();
    }

    private final class Processor extends BaseAudioProcessor {
        /**
         * Gain currently applied, moved toward mTarget frame by frame.
         */
        private float mGain = 1f;
        /** Butterworth high-pass coefficients (bilinear transform, Q = 1/√2), normalized by a0. */
        private double[] mCoefficients = new double[5];
        /** Two biquad (x1,x2,y1,y2) section states per channel (cascade = 24 dB/oct). */
        private double[] mState = new double[0];

        @Override
        protected AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
            // Other encodings return NOT_SET, which leaves the processor inactive, so that audio
            // bypasses it.
            if (format.encoding != C.ENCODING_PCM_16BIT && format.encoding != C.ENCODING_PCM_FLOAT) {
                return AudioFormat.NOT_SET;
            }
            // High-pass at the cutoff with a pre-warped K = tan(pi * fc / fs).
            double k = Math.tan(Math.PI * CUTOFF_HZ / format.sampleRate);
            double kq = k / Math.sqrt(0.5);
            double k2 = k * k;
            // Example at 48000 Hz: K = tan(pi * 200 / 48000) ≈ 0.01309 and K/Q ≈ 0.01851, so norm
            // ≈ 0.9817.
            double norm = 1.0 / (kq + 1.0 + k2);
            mCoefficients = new double[]{norm, -2.0 * norm, norm, (k2 - 1.0) * 2.0 * norm, (1.0 - kq + k2) * norm};
            // Eight doubles per channel: two sections, each holding x1, x2, y1 and y2.
            mState = new double[format.channelCount * 8];
            return format;
        }

        @Override
        protected void onReset() {
            // Reset starts unattenuated, so a new stream moves from 1 toward the target at the
            // ramp rate.
            mGain = 1f;
            Arrays.fill(mState, 0);
        }

        @Override
        public void queueInput(ByteBuffer input) {
            int size = input.remaining();
            if (size == 0) return;

            // Output is the same size as the input, because the format and sample width do not
            // change.
            ByteBuffer output = replaceOutputBuffer(size);
            // Read once, so the whole buffer sees one consistent target.
            float target = mTarget;
            if (mGain == 1f && target == 1f) {
                Arrays.fill(mState, 0); // reset the filter so no stale state carries over
                output.put(input);
                ((Buffer) output).flip();
                return;
            }
            boolean floats = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            int channels = inputAudioFormat.channelCount;
            long rampMs = mRampMs;
            // Per-frame step: at 48000 Hz with rampMs 100 it is 1000 / (100 * 48000) = 1/4800, so
            // going from 0 to 1 takes 4800 frames, or 100 ms.
            float step = rampMs == 0 ? 1f : 1000f / (rampMs * inputAudioFormat.sampleRate);
            double[] c = mCoefficients;
            int channel = 0;
            while (input.hasRemaining()) {
                // Updated only at the first channel of each frame, so all channels of a frame
                // share one gain.
                if (channel == 0 && mGain != target) {
                    mGain = mGain < target ? Math.min(target, mGain + step) : Math.max(target, mGain - step);
                }
                // 16-bit samples are scaled to about -1..1.
                double dry = floats ? input.getFloat() : input.getShort() / 32768.0;
                // Two biquads in series, each with its own (x1,x2,y1,y2) state, for a 24 dB/oct slope.
                double filtered = dry;
                int state = channel * 8;
                for (int section = 0; section < 2; section++, state += 4) {
                    double y = c[0] * filtered + c[1] * mState[state] + c[2] * mState[state + 1]
                            - c[3] * mState[state + 2] - c[4] * mState[state + 3];
                    mState[state + 1] = mState[state];
                    mState[state] = filtered;
                    mState[state + 3] = mState[state + 2];
                    mState[state + 2] = y;
                    filtered = y;
                }
                // Gain 1 gives the dry signal and gain 0 only the high-passed part. At 0.5 the
                // lows are halved, while the highs, present in both terms, stay near full level.
                double out = mGain * dry + (1 - mGain) * filtered;
                // 16-bit output is rounded and clamped, because the mix can exceed full scale.
                if (floats) output.putFloat((float) out);
                else output.putShort((short) Math.max(Short.MIN_VALUE,
                        Math.min(Short.MAX_VALUE, Math.round(out * 32768.0))));
                // Samples are interleaved, so the channel index wraps back to 0 after each frame.
                channel = channel + 1 == channels ? 0 : channel + 1;
            }
            ((Buffer) output).flip();
        }

        /**
         * A flush leaves the gain and filter history as they are; only onReset and the unity
         * pass-through clear them.
         */
        @Override
        protected void onFlush() {}
    }
}
