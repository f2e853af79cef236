/*
 * Virtualizes stereo PCM inside a media3 audio pipeline. processor(Context) loads the stored
 * preset into static volatile fields, the setters update them from the UI side, and every
 * Processor reads them on each buffer. onConfigure accepts only 2-channel 16-bit or float input
 * and decides whether the output becomes six channels. onFlush then sizes every filter and delay
 * line for the sample rate. queueInput eases each mix toward its target frame by frame, so a
 * preset change fades in instead of jumping.
 */
package com.valvitra.mobile.ui.meetune;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Stereo virtualizer with five presets (off, light, strong, cinema, wide).
 * Mid and side are convolved with short HRIR filters from {@link MeeTuneHrtf},
 * a delayed room bed and an optional bass lift are mixed in, and when head
 * tracking is enabled and the system spatializer can render it, the output is
 * expanded to 5.1 instead.
 */
public final class MeeTuneSpatial {

    /**
     * Holds only static state and the nested processor, so it is never instantiated.
     */
    private MeeTuneSpatial() {
    }

    /**
     * Read by onConfigure for the spatializer check; it stays null if only processor() has been
     * used, and then systemSpatializes returns false.
     */
    @SuppressLint("StaticFieldLeak") // application context only
    private static Context sContext;

    /**
     * Indexed by level; the wide preset keeps the convolution amount at zero and is driven by
     * sWide instead.
     */
    private static final float[] AMOUNTS = {0f, 0.5f, 1.0f, 1.3f, 0f};

    /**
     * Effect amount (0 = bypass). Written by the UI thread, read by the
     * audio thread; {@code -1} means "not yet read from prefs".
     */
    private static volatile float sAmount = -1f;

    /** Bass lift amount. */
    private static volatile float sBass;

    /** Wide preset active. */
    private static volatile boolean sWide;

    /** Opt-in for 5.1 output to the system spatializer. */
    private static volatile boolean sHeadTracking;

    /** Loads the stored level on first use and returns a new processor. */
    public static AudioProcessor processor(Context context) {
        // Only the first call reads prefs; later calls keep whatever the setters last wrote, so a
        // runtime preset change survives building a new processor.
        if (sAmount < 0) {
            int level = level(context);
            sAmount = AMOUNTS[level];
            sBass = BASS[level];
            sWide = level == WIDE;
            sHeadTracking = headTracking(context);
        }
        // Stored on every call, so the field always holds the most recently supplied application
        // context.
        Context app = context.getApplicationContext();
        sContext = app;
        return new Processor();
    }

    // --- persistence -------------------------------------------------------

    private static SharedPreferences prefs(Context context) {
        // Both the "spatial" level and the "head_tracking" flag live in this one private
        // preferences file.
        return context.getApplicationContext().getSharedPreferences("meetune", Context.MODE_PRIVATE);
    }

    /** 0=off, 1=light, 2=strong, 3=cinema, 4=wide. */
    static final int OFF = 0, LIGHT = 1, STRONG = 2, CINEMA = 3, WIDE = 4;

    /** Bass lift per level: only the cinema preset uses it. */
    private static final float[] BASS = {0f, 0f, 0f, 1.0f, 0f};

    static int level(Context context) {
        // Nothing stored, or a stored value outside 0..4 such as 7 or -1, yields WIDE, so the
        // result is always a valid index into AMOUNTS and BASS.
        int value = prefs(context).getInt("spatial", WIDE);
        return value >= 0 && value <= WIDE ? value : WIDE;
    }

    static void setLevel(Context context, int value) {
        // apply() persists asynchronously while the statics change at once; value indexes the
        // arrays unclamped, so callers must pass OFF..WIDE.
        prefs(context).edit().putInt("spatial", value).apply();
        sBass = BASS[value];
        sWide = value == WIDE;
        // The processor eases every mix per frame, so a buffer that observes only some of these
        // writes merely starts its fades one buffer apart.
        setAmount(AMOUNTS[value]);
    }

    static void setWide(boolean wide) {
        sWide = wide;
    }

    /**
     * A negative amount is bypassed like zero by queueInput, but it also makes the next
     * processor(Context) call reload everything from prefs, because sAmount < 0 is the not-loaded
     * marker.
     */
    static void setAmount(float amount) {
        sAmount = amount;
    }

    static void setBass(float amount) {
        sBass = amount;
    }

    // --- head tracking (surround output) -----------------------------------

    static boolean headTracking(Context context) {
        // Off by default.
        return prefs(context).getBoolean("head_tracking", false);
    }

    /**
     * Surround is decided in onConfigure, so a change here takes effect only when the stream is
     * next configured.
     */
    static void setHeadTracking(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("head_tracking", enabled).apply();
        sHeadTracking = enabled;
    }

    /**
     * Whether the system spatializer is available, enabled and able to
     * render 5.1 media at the given sample rate.
     */
    static boolean systemSpatializes(Context context, int sampleRate) {
        // Without SDK 33 or a stored context the answer is always false, so surround is never
        // chosen.
        if (Build.VERSION.SDK_INT < 33 || context == null) return false;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Spatializer spatializer = am.getSpatializer();
            // The spatializer must report some immersive level and be both available and enabled
            // before the format probe is made.
            if (spatializer.getImmersiveAudioLevel() == Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE
                    || !spatializer.isAvailable() || !spatializer.isEnabled()) {
                return false;
            }
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // The probe always asks about 16-bit 5.1 at the input rate, even when the stream
            // itself is float.
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1)
                    .setSampleRate(sampleRate)
                    .build();
            return spatializer.canBeSpatialized(attributes, format);
        } catch (RuntimeException ignored) {
            // Any runtime failure from the service calls counts as not spatializing, which keeps
            // stereo output.
            return false;
        }
    }

    /**
     * Touches neither prefs nor sContext; if sAmount is still -1 the effect stays bypassed,
     * because negative amounts act as zero.
     */
    static AudioProcessor processor() {
        return new Processor();
    }

    /**
     * All real buffers are allocated in onFlush; the tiny initial arrays only keep indexing valid
     * before the first flush.
     */
    private static final class Processor extends BaseAudioProcessor {

        private boolean mSurround;
        /**
         * Decided in onConfigure but copied to mSurround only in onFlush, so the output layout
         * switches at a flush boundary rather than mid-buffer.
         */
        private boolean mPendingSurround;
        /**
         * A flush with no configure since the previous flush returns early and keeps every filter,
         * ring and delay state.
         */
        private boolean mConfigured;

        // Room bed tap delays per ear (ms) and their gains.
        private static final float[] TAPS_L_MS = {8.3f, 14.9f, 22.1f, 33.7f};
        private static final float[] TAPS_R_MS = {10.1f, 17.3f, 26.9f, 38.9f};

        /**
         * The four gains sum to 0.79 before the wet scaling applied in queueInput.
         */
        private static final float[] TAP_GAINS = {0.30f, 0.22f, 0.16f, 0.11f};

        /** Gain of the low-passed mid added as bass lift. */
        private static final float BASS_GAIN = 0.78f;

        // 15 ms delay line per ear, cross-fed into the other ear by the wide preset.
        private float[] mDelayL = new float[1];
        /**
         * onFlush resizes both lines to 15 ms, for example 720 samples at 48 kHz.
         */
        private float[] mDelayR = new float[1];

        // Short HRIR convolution of mid and side. The rings are doubled so the
        // convolution can read a contiguous window without wrapping.
        private float[] mMidTaps = MeeTuneHrtf.MID_48000;
        private float[] mSideTaps = MeeTuneHrtf.SIDE_48000;
        /**
         * Every sample is written at ringPos and ringPos + length, so the window from ringPos +
         * length down to ringPos + 1 always holds the last length samples in order.
         */
        private float[] mMidRing = new float[2];
        private float[] mSideRing = new float[2];
        /**
         * Mid and side share this position and the mid length, so both tap tables must be equally
         * long.
         */
        private int mRingPos;

        private boolean mFloat;
        private float mWet;       // eased convolution mix (0..1)
        private float mBassWet;   // eased bass mix (0..1)
        private float mWideWet;   // eased wide-preset mix (0..1)
        private float mFeedL, mFeedR; // smoothed cross-fed delay taps
        private float mLowCoef;   // mid lowpass (~110 Hz) for the bass lift
        private float mRoomCoef;  // room bed lowpass (~4 kHz)
        private float mBassLow;   // mid lowpass state
        private float mSideLow;   // side lowpass state (~200 Hz)
        private float mLimit = 1f; // limiter gain for the wide preset
        private int mHold, mHoldSamples; // hold counter / hold length (~30 ms)
        private float mRelease;   // glide coefficient on release (~150 ms)

        private float[] mHistory = new float[1]; // mono history for the room bed
        private int mHistoryPos;
        private int[] mTapsL = new int[0], mTapsR = new int[0];
        private float mRoomLow;   // room bed lowpass state

        private float mGlide;     // one-pole coefficient, ~50 ms

        @Override
        protected AudioFormat onConfigure(AudioFormat in) {
            // Any other layout returns NOT_SET, which leaves the base processor inactive, so such
            // a stream passes through unprocessed.
            boolean okFormat = in.channelCount == 2 && (in.encoding == C.ENCODING_PCM_16BIT || in.encoding == C.ENCODING_PCM_FLOAT);
            if (!okFormat) return AudioFormat.NOT_SET;
            // The decision is frozen until the next configure, even if playback state or the
            // opt-in changes meanwhile.
            mPendingSurround =
                    sHeadTracking && MeeTuneEq.isPlaying() && systemSpatializes(sContext, in.sampleRate);
            mConfigured = true;
            // Expand to 5.1 only when the system spatializer will render it.
            return mPendingSurround ? new AudioFormat(in.sampleRate, 6, in.encoding) : in;
        }

        @Override
        protected void onFlush() {
            if (!mConfigured) return;
            mConfigured = false;
            // inputAudioFormat is the format accepted by the last onConfigure.
            int rate = inputAudioFormat.sampleRate;
            mFloat = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            mSurround = mPendingSurround;
            // At 48 kHz this is 1 - exp(-1/2400) ≈ 0.00042 per frame, a 50 ms time constant.
            mGlide = 1f - (float) Math.exp(-1.0 / (0.05 * rate));
            // At 48 kHz, exp(-2π·200/48000) ≈ 0.974; this coefficient drives the side lowpass.
            mBassCoef = onePole(rate, 200.0);
            mLowCoef = onePole(rate, 110.0);
            mRoomCoef = onePole(rate, 4000.0);
            // Any rate other than 44100 uses the 48 kHz tables.
            mMidTaps = rate == 44100 ? MeeTuneHrtf.MID_44100 : MeeTuneHrtf.MID_48000;
            mSideTaps = rate == 44100 ? MeeTuneHrtf.SIDE_44100 : MeeTuneHrtf.SIDE_48000;
            mMidRing = new float[mMidTaps.length * 2];
            mSideRing = new float[mSideTaps.length * 2];
            mRingPos = 0;
            mTapsL = samples(TAPS_L_MS, rate);
            mTapsR = samples(TAPS_R_MS, rate);
            // Sized from the longest right tap, which exceeds every left tap; at 48 kHz 38.9 ms is
            // 1867 samples, giving 1868 entries so wrap covers every delay.
            mHistory = new float[samples(TAPS_R_MS, rate)[TAPS_R_MS.length - 1] + 1];
            mHistoryPos = 0;
            mRoomLow = 0f;
            mBassLow = 0f; mSideLow = 0f; mFeedL = 0f; mFeedR = 0f;
            // 48000 × 0.015 = 720; the floor of one sample keeps the delay lines indexable at very
            // low rates.
            int lead = Math.max(1, Math.round(rate * 0.0150f));
            mDelayL = new float[lead];
            mDelayR = new float[lead];
            mDelayPos = 0;
            // At 48 kHz the hold is 1440 frames and the release coefficient is 1 - exp(-1/7200) ≈
            // 0.00014.
            mLimit = 1f; mHold = 0; mHoldSamples = Math.round(rate * 0.030f);
            mRelease = 1f - (float) Math.exp(-1.0 / (0.150 * rate));
        }

        private float mBassCoef;
        /** Write position in the delay lines. */
        private int mDelayPos;

        @Override
        protected void onReset() {
            // Only the eased mixes and the surround decision are cleared; the buffers are rebuilt
            // on the next configured flush.
            mWet = 0f;
            mBassWet = 0f;
            mWideWet = 0f;
            mPendingSurround = false;
            mSurround = false;
        }

        /**
         * Gives c for y = (y - x)·c + x, that is y = c·y + (1 - c)·x.
         */
        private static float onePole(int rate, double cutHz) {
            return (float) Math.exp(-2.0 * Math.PI * cutHz / rate);
        }

        private static int[] samples(float[] ms, int rate) {
            int[] out = new int[ms.length];
            // For example 8.3 ms at 44100 Hz is 366.03, rounded to 366.
            for (int i = 0; i < ms.length; i++) out[i] = Math.round(ms[i] / 1000f * rate);
            return out;
        }

        @Override
        public void queueInput(ByteBuffer in) {
            int remaining = in.remaining();
            if (remaining == 0) return;
            boolean playing = MeeTuneEq.isPlaying();
            // Negative amounts act as zero.
            float target = playing ? Math.max(0f, sAmount) : 0f;
            float bassTarget = playing ? sBass : 0f;
            float wideTarget = playing && sWide ? 1f : 0f;
            int frame = mFloat ? 8 : 4; // bytes per stereo input frame
            // Surround writes six channels of the same sample width, so 1000 stereo frames of 4000
            // bytes become 12000 bytes; a trailing partial frame is dropped.
            ByteBuffer out = replaceOutputBuffer(mSurround ? remaining / frame * frame * 3 : remaining);
            // Bypass only once every target is zero and every eased mix has decayed below 1e-4;
            // snapping them to zero makes the next fade start cleanly.
            if (target == 0f && mWet < 1e-4f && bassTarget == 0f && mBassWet < 1e-4f
                    && wideTarget == 0f && mWideWet < 1e-4f) {
                mWet = 0f;
                mBassWet = 0f;
                mWideWet = 0f;
                // Full bypass: copy through, padding the extra channels with silence in surround mode.
                if (!mSurround) {
                    out.put(in);
                } else {
                    // The four silent channels are FC, LFE, BL and BR, in that order.
                    while (in.remaining() >= frame) {
                        float l = read(in), r = read(in);
                        put(out, l);
                        put(out, r);
                        put(out, 0f);
                        put(out, 0f);
                        put(out, 0f);
                        put(out, 0f);
                    }
                }
                out.flip();
                return;
            }
            int length = mMidTaps.length;
            while (in.remaining() >= frame) {
                mWet += (target - mWet) * mGlide;
                float wet = mWet;
                mBassWet += (bassTarget - mBassWet) * mGlide;
                float l = read(in), r = read(in);
                mWideWet += (wideTarget - mWideWet) * mGlide;
                float wide = mWideWet;

                // Cross-feed: each ear hears the other's delayed, smoothed signal.
                mFeedL += (mDelayR[mDelayPos] - mFeedL) * 0.3f;
                mFeedR += (mDelayL[mDelayPos] - mFeedR) * 0.3f;
                mDelayL[mDelayPos] = l;
                mDelayR[mDelayPos] = r;
                mDelayPos = mDelayPos + 1 == mDelayL.length ? 0 : mDelayPos + 1;

                // Worked example at wide = 1 with no feed: l = 0.5 and r = 0.1 give mid 0.3 and
                // side 0.5, so l becomes 0.8 × 0.82 = 0.656 and r becomes -0.2 × 0.82 = -0.164.
                if (wide > 0f) {
                    float mid = (l + r) * 0.5f;
                    float side = (l - r) * 1.25f;
                    l += ((mid + side + mFeedL * 0.2f) * 0.82f - l) * wide;
                    r += ((mid - side + mFeedR * 0.2f) * 0.82f - r) * wide;
                }

                float mid = (l + r) * 0.5f;
                float side = (l - r) * 0.5f;
                // Boost the side above ~200 Hz, keeping its lows as they are.
                mSideLow = (mSideLow - side) * mBassCoef + side;
                // Lows pass unchanged while highs are scaled by 1 + 0.9·wet, so at wet 1 they are
                // ×1.9.
                side = mSideLow + (side - mSideLow) * (wet * 0.9f + 1f);

                mMidRing[mRingPos + length] = mid;
                mMidRing[mRingPos] = mid;
                mSideRing[mRingPos + length] = side;
                mSideRing[mRingPos] = side;
                // Light (0.5) already gives full convolution, and wet 0.25 gives half; in surround
                // it is skipped entirely.
                float conv = mSurround ? 0f : Math.min(1f, 2f * wet);
                if (conv > 0f) {
                    float midSum = 0f, sideSum = 0f;
                    for (int j = 0, k = mRingPos + length; j < length; j++, k--) {
                        midSum += mMidTaps[j] * mMidRing[k];
                        sideSum += mSideTaps[j] * mSideRing[k];
                    }
                    mid += (midSum - mid) * conv;
                    side += (sideSum - side) * conv;
                }
                // Advanced only after the convolution, so tap 0 meets the sample just written.
                mRingPos = mRingPos + 1 == length ? 0 : mRingPos + 1;

                mBassLow = (mBassLow - mid) * mLowCoef + mid;
                // Only the cinema preset has a bass target, so only it adds the 110 Hz lowpassed
                // mid scaled by 0.78.
                float front = mid + mBassLow * BASS_GAIN * mBassWet;

                // Room bed: lowpassed mono history read at per-ear tap delays.
                mRoomLow = (mRoomLow - front) * mRoomCoef + front;
                // Written before the taps are read; every tap is at least one sample, so the taps
                // always read older entries.
                mHistory[mHistoryPos] = mRoomLow;
                float roomL = 0f, roomR = 0f;
                for (int j = 0; j < TAP_GAINS.length; j++) {
                    roomL += mHistory[wrap(mHistoryPos - mTapsL[j])] * TAP_GAINS[j];
                    roomR += mHistory[wrap(mHistoryPos - mTapsR[j])] * TAP_GAINS[j];
                }
                mHistoryPos = mHistoryPos + 1 == mHistory.length ? 0 : mHistoryPos + 1;

                // Cinema (wet 1.3, bass 1) gives 1 / 1.69 ≈ 0.59, and light gives 1 / 1.15 ≈ 0.87.
                float norm = 1f / (wet * 0.3f + 1f + mBassWet * 0.3f);
                if (mSurround) {
                    // FL, FR, FC, LFE, BL, BR
                    float center = 0.65f * front;
                    put(out, soft((center + side) * norm));
                    put(out, soft((center - side) * norm));
                    put(out, soft(front * 0.5f * norm));
                    put(out, 0f);
                    put(out, soft(roomL * 0.9f * wet * norm));
                    put(out, soft(roomR * 0.9f * wet * norm));
                } else {
                    float outL = (front + side + roomL * 0.6f * wet) * norm;
                    float outR = (front - side + roomR * 0.6f * wet) * norm;
                    // Worked example: a peak of 1.2 at unity gain cuts mLimit to 0.75, holds that
                    // for about 30 ms, then glides back to 1; the glide also runs once the wide
                    // mix has faded.
                    float peak = Math.max(Math.abs(outL), Math.abs(outR)) * mLimit;
                    if (mWideWet > 0f && peak > 0.9f) {
                        mLimit *= 0.9f / peak;
                        mHold = mHoldSamples;
                    } else if (mHold > 0) {
                        mHold--;
                    } else {
                        mLimit += (1f - mLimit) * mRelease;
                    }
                    put(out, soft(outL * mLimit));
                    put(out, soft(outR * mLimit));
                }
            }
            out.flip();
        }

        /** Reads one sample (16-bit or float) and advances; 16-bit is scaled to ±1. */
        private float read(ByteBuffer buffer) {
            if (mFloat) {
                return buffer.getFloat();
            }
            // Division by 32768 maps 16-bit samples into [-1, 1).
            return buffer.getShort() / 32768f;
        }

        private void put(ByteBuffer buffer, float value) {
            if (mFloat) {
                buffer.putFloat(value);
                return;
            }
            // Processed samples come through soft, whose magnitude stays below 1, and bypass
            // samples stay within [-1, 1), so the rounded value fits in a short.
            buffer.putShort((short) Math.round(value * 32767f));
        }

        private int wrap(int index) {
            // Adds one history length, which is enough because every tap is shorter than the
            // history.
            return index < 0 ? index + mHistory.length : index;
        }

        /** Soft clipper: linear up to 0.9, compressed above. */
        static float soft(float value) {
            float abs = Math.abs(value);
            if (abs <= 0.9f) {
                return value;
            }
            float over = abs - 0.9f;
            // Output approaches but never reaches 1; for example 1.5 gives over 0.6, 0.6 / 7 ≈
            // 0.086, and a result of about 0.986.
            float shaped = over / (10f * over + 1f) + 0.9f;
            return value < 0f ? -shaped : shaped;
        }
    }
}
