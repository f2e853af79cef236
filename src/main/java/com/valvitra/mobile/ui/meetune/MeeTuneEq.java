/*
 * Keeps the equaliser settings in shared preferences and turns them into one immutable Curve held
 * in a volatile static field, rebuilt by apply after every setter and on the first processor
 * request. Each Processor the player holds reads that field once per buffer, rebuilds its biquad
 * coefficients whenever the reference changes, and runs interleaved 16-bit or float samples
 * through the cascade and a per-channel gain. Before that, each buffer is downmixed to mono and
 * run through ten band-pass filters whose RMS levels land in a locked static array for readers. A
 * static playing flag gates both filtering and metering; when it is off, or the equaliser is
 * disabled, audio is copied through unchanged.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * A seven band equaliser for the MeeTune player, applied as a Media3 audio processor. The settings
 * live in shared preferences and are turned into one static curve that every processor reads.
 *
 * Besides filtering, each processor meters the incoming signal in ten bands while playing, so
 * callers can read the current levels through {@link #bands(float[])}.
 */
public final class MeeTuneEq {
    /**
     * Number of meter bands, not equaliser bands: the equaliser has one gain per entry of
     * FREQUENCIES, seven, while the level meter and bands(float[]) always use ten.
     */
    public static final int BANDS = 10;

    /** The centre frequencies, low to high. */
    static final int[] FREQUENCIES = new int[] {60, 150, 400, 1000, 2500, 6000, 14000};

    /** Largest boost or cut in dB. */
    static final float MAX_DB = 12f;

    /**
     * dB per tone pad detent, so the outermost detent of TONE_STEPS reaches 5 × 1.2 = 6 dB on a
     * band at full scale.
     */
    private static final double DB_PER_STEP = 1.2;

    /**
     * Stored eq_mode values; any mode other than MANUAL, including the DYNAMIC default, derives
     * the curve from the tone pad.
     */
    static final int DYNAMIC = 0;
    static final int MANUAL = 1;

    /**
     * Preset sentinel meaning the user's own curve in eq_bands; preset() also returns it for any
     * stored index outside PRESETS.
     */
    static final int CUSTOM = -1;
    static final int TONE_STEPS = 5;

    /** Labels for the frequencies. */
    static final String[] LABELS = {"60", "150", "400", "1k", "2.5k", "6k", "14k"};

    /** Curated presets, one gain per frequency, in dB. */
    static final float[][] PRESETS = new float[][] {
            {0, 0, 0, 0, 0, 0, 0},
            {6, 4, 1, 0, 0, 0, 0},
            {-6, -4, -1, 0, 0, 0, 0},
            {0, 0, 0, 0, 2, 4, 6},
            {-2, -1, 1, 3, 3, 1, 0},
            {4, 2, -1, -1, 1, 3, 4},
            {-1, 1, 3, 3, 1, -1, -1},
            {3, 2, 0, 1, -1, 2, 3},
            {3, 2, -1, 0, 0, 2, 3},
            {5, 3, 0, -1, 1, 3, 4},
            {5, 4, 1, -1, 0, 1, 2},
            {3, 1, 1, 2, 2, 2, 1},
            {5, 2, 0, -1, 0, 2, 5}
    };

    /** The record the whole equaliser shares. */
    private static volatile Curve sCurve;

    /** Guards the one time reading of the saved choice, which has to wait for the context. */
    private static boolean sLoaded;

    private MeeTuneEq() {
    }

    /**
     * The audio processor to hand to the player, reconciling the saved choice with the filter that
     * is now in memory before it is used.
     */
    public static AudioProcessor processor(Context context) {
        // The class lock makes the first load run once even if two players ask at the same time;
        // later calls skip it because every setter already rebuilds the curve.
        synchronized (MeeTuneEq.class) {
            if (!sLoaded) {
                sLoaded = true;
                apply(context);
            }
        }

        // Every call returns a fresh processor with its own filter and meter state, while all of
        // them read the same shared curve.
        return new Processor();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("meetune", Context.MODE_PRIVATE);
    }

    static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("eq_enabled", false);
    }

    static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("eq_enabled", enabled).apply();
        // Each setter writes its key and then rebuilds the shared curve at once; SharedPreferences
        // apply() updates the in-memory values before the queued disk write, so the rebuild
        // already sees the new value.
        apply(context);
    }

    static int mode(Context context) {
        return prefs(context).getInt("eq_mode", DYNAMIC);
    }

    static void setMode(Context context, int mode) {
        prefs(context).edit().putInt("eq_mode", mode).apply();
        apply(context);
    }

    /** The tone pad position, both axes counted in {@link #TONE_STEPS} detents to either side. */
    static int toneX(Context context) {
        return prefs(context).getInt("eq_tone_x", 0);
    }

    static int toneY(Context context) {
        return prefs(context).getInt("eq_tone_y", 0);
    }

    static void setTone(Context context, int x, int y) {
        // Both axes are clamped to ±TONE_STEPS before storing, e.g. x = 8 is saved as 5.
        prefs(context).edit().putInt("eq_tone_x", clampStep(x)).putInt("eq_tone_y", clampStep(y)).apply();

        apply(context);
    }

    /** Whether the tone pad uses its narrower, steeper focused shape. */
    static boolean isFocused(Context context) {
        return prefs(context).getBoolean("eq_tone_focused", false);
    }

    static void setFocused(Context context, boolean focused) {
        prefs(context).edit().putBoolean("eq_tone_focused", focused).apply();

        apply(context);
    }

    static int preset(Context context) {
        int preset = prefs(context).getInt("eq_preset", 0);

        // An out-of-range stored index, including CUSTOM itself, reads as CUSTOM so bands() falls
        // back to the saved curve.
        return preset >= 0 && preset < PRESETS.length ? preset : CUSTOM;
    }

    static void setPreset(Context context, int preset) {
        prefs(context).edit().putInt("eq_preset", preset).apply();

        apply(context);
    }

    /** The stored settings, one gain per frequency, in dB. */
    static float[] bands(Context context) {
        int preset = preset(context);

        if (preset != CUSTOM) {
            // Returns a copy so a caller editing the result never changes the shared preset table.
            return PRESETS[preset].clone();
        }

        float[] bands = new float[FREQUENCIES.length];
        String packed = prefs(context).getString("eq_bands", "");
        // A missing eq_bands gives a single empty part, which fails to parse and leaves band 0
        // flat; bands past the end of parts stay 0 and extra parts are ignored.
        String[] parts = packed.split(",");

        for (int i = 0; i < Math.min(bands.length, parts.length); i++) {
            try {
                // Saved values are clamped again on read, e.g. "3.3" becomes 3.5 dB.
                bands[i] = clampDb(Float.parseFloat(parts[i]));
            } catch (NumberFormatException e) {
                bands[i] = 0; // leave that column flat rather than reject a saved curve whole
            }
        }

        return bands;
    }

    static void setBands(Context context, float[] bands) {
        StringBuilder packed = new StringBuilder();

        for (float band : bands) {
            if (packed.length() > 0) packed.append(',');
            // Locale.US keeps the decimal point a dot on every device, which Float.parseFloat in
            // bands() needs; each value is rounded to half a dB and clamped first, e.g. 13.26 is
            // written as "12.0".
            packed.append(String.format(Locale.US, "%.1f", clampDb(band)));
        }

        // a hand edit always lands on the user's own curve
        prefs(context).edit().putInt("eq_preset", CUSTOM).putString("eq_bands", packed.toString()).apply();
        apply(context);
    }

    static float balance(Context context) {
        // Clamped on read as well as on write, so the curve never sees a balance outside -1 to 1.
        return Math.max(-1, Math.min(1, prefs(context).getFloat("eq_balance", 0)));
    }

    static void setBalance(Context context, float balance) {
        prefs(context).edit().putFloat("eq_balance", Math.max(-1, Math.min(1, balance))).apply();

        apply(context);
    }

    /**
     * The band gains a pad position implies. x tilts bass against treble, cubed in the focused mode;
     * y lifts or cuts a bell a little above the middle of the range, narrower in the focused mode.
     */
    static float[] toneGains(int x, int y, boolean focused) {
        float[] gains = new float[FREQUENCIES.length];
        double lo = Math.log(FREQUENCIES[0]);
        double hi = Math.log(FREQUENCIES[FREQUENCIES.length - 1]);
        double width = 0.6;

        // width is the Gaussian spread of the bell on the normalised -1 to 1 axis used below.
        if (focused) {
            // a narrower bell for the focused mode
            width = 0.28;
        }

        for (int i = 0; i < gains.length; i++) {
            double level = Math.log(FREQUENCIES[i]);
            // Maps the band's log frequency onto -1 to 1: 60 Hz gives -1, 14 kHz gives +1 and 1
            // kHz about 0.03.
            double t = (level - lo) * 2 / (hi - lo) - 1;
            // Centres the bell at t = 0.1, slightly above the log midpoint.
            double offset = t - 0.1;
            // Cubing keeps the end bands at ±1 but pulls inner bands toward zero, e.g. t = 0.5
            // becomes 0.125, so the focused tilt acts mostly at the extremes.
            double shape = focused ? t * t * t : t;
            // Unfocused, x = 5, y = 0: 60 Hz gets 5 × 1.2 × -1 = -6 dB and 14 kHz +6 dB. With x =
            // 0, y = 5 the bell peaks at 6 dB, and 1 kHz, offset about -0.07, gets about 5.96 dB.
            gains[i] = (float) (x * DB_PER_STEP * shape + y * DB_PER_STEP * Math.exp(-offset * offset / (2 * width * width)));
        }

        return gains;
    }

    /** Rebuilds the shared record from the stored choice, called when anything feeding it changes. */
    private static void apply(Context context) {
        // A disabled equaliser clears the shared curve, which every processor treats as
        // pass-through.
        if (!isEnabled(context)) {
            sCurve = null;

            return;
        }

        int mode = mode(context);
        // The steeper peaking Q applies only to tone pad curves; manual curves always use the
        // standard Q.
        boolean focused = mode != MANUAL && isFocused(context);
        float[] bands = mode == MANUAL ? bands(context) : toneGains(toneX(context), toneY(context), isFocused(context));
        // A new Curve is built on every change and processors detect changes by reference, so this
        // assignment is what makes them recompute their coefficients.
        sCurve = new Curve(bands, focused, balance(context));
    }

    /** Copies the latest ten meter levels, the RMS of the incoming signal per band, into out. */
    public static void bands(float[] out) {
        synchronized (sBands) {
            // out must hold at least BANDS entries or arraycopy throws; copying under the lock the
            // audio thread writes under keeps all ten values from the same buffer.
            System.arraycopy(sBands, 0, out, 0, BANDS);
        }
    }

    /** Set by the player; while not playing, audio passes through unfiltered and the meter stops. */
    public static void setPlaying(boolean playing) {
        // Volatile because the audio thread reads it for every buffer while the player sets it
        // from another thread.
        sPlaying = playing;
    }

    static boolean isPlaying() {
        return sPlaying;
    }

    private static volatile boolean sPlaying;
    /** Meter levels, written by the audio thread and read elsewhere, hence the lock. */
    private static final float[] sBands = new float[BANDS];

    private static int clampStep(int step) {
        return Math.max(-TONE_STEPS, Math.min(TONE_STEPS, step));
    }

    private static float clampDb(float db) {
        // Rounds to the nearest half dB, then clamps to ±MAX_DB: 3.3 becomes 3.5 and -20 becomes
        // -12.
        return Math.max(-MAX_DB, Math.min(MAX_DB, Math.round(db * 2) / 2f));
    }

    /**
     * One snapshot of the voice: the band gains as a cascade of a low shelf, peaking stages and a
     * high shelf at the centre frequencies, a preamp that offsets the largest boost so nothing clips,
     * and a trim for each channel set by the balance.
     */
    private static final class Curve {
        final double[] gainDb;
        final boolean focused;
        final double preamp;
        final double left;
        final double right;

        Curve(float[] gains, boolean focused, float balance) {
            gainDb = new double[gains.length];
            double lift = 0;

            for (int i = 0; i < gains.length; i++) {
                gainDb[i] = gains[i];
                // lift starts at 0, so a curve of cuts only keeps the preamp at 1; only the
                // largest boost is offset.
                lift = Math.max(lift, gains[i]);
            }

            this.focused = focused;
            // E.g. a largest boost of 6 dB gives a preamp of 10^(-0.3) ≈ 0.501.
            preamp = Math.pow(10, -lift / 20);
            // Balance only attenuates the opposite side: 0.25 gives left 0.75 and right 1, and -1
            // silences the right channel.
            left = balance > 0 ? 1 - balance : 1;
            right = balance < 0 ? 1 + balance : 1;
        }

        /** The cascade's coefficients at this rate, biquad normalised and a0-divided. */
        double[][] coefficients(int rate) {
            double[][] out = new double[gainDb.length][];
            int count = 0;

            for (int i = 0; i < gainDb.length; i++) {
                double centre = FREQUENCIES[i];

                // Skipped stages leave no row and the rest are compacted, e.g. at 22050 Hz the 14
                // kHz high shelf is dropped and six sections remain.
                if (centre >= rate / 2.0) {
                    continue; // stages past Nyquist are passed bare
                }

                // The end shelves use Q 0.7; inner peaking stages use 1.6 in focused mode and 1.0
                // otherwise.
                double q = i == 0 || i == gainDb.length - 1 ? 0.7 : focused ? 1.6 : 1.0;
                // Square root of the linear gain, as the shelf and peaking forms need, e.g. +12 dB
                // gives a ≈ 1.995.
                double a = Math.pow(10, gainDb[i] / 40);
                double w0 = 2 * Math.PI * centre / rate;
                double cos = Math.cos(w0);
                double alpha = Math.sin(w0) / (2 * q);
                double slope = 2 * Math.sqrt(a) * alpha;
                double b0;
                double b1;
                double b2;
                double a0;
                double a1;
                double a2;

                // The first stage is a low shelf, the last a high shelf, and those between are
                // peaking filters.
                if (i == 0) {
                    b0 = a * (a + 1 - (a - 1) * cos + slope);
                    b1 = 2 * a * (a - 1 - (a + 1) * cos);
                    b2 = a * (a + 1 - (a - 1) * cos - slope);
                    a0 = a + 1 + (a - 1) * cos + slope;
                    a1 = -2 * ((a - 1) + (a + 1) * cos);
                    a2 = a + 1 + (a - 1) * cos - slope;
                } else if (i == gainDb.length - 1) {
                    b0 = a * (a + 1 + (a - 1) * cos + slope);
                    b1 = -2 * a * ((a - 1) + (a + 1) * cos);
                    b2 = a * (a + 1 + (a - 1) * cos - slope);
                    a0 = a + 1 - (a - 1) * cos + slope;
                    a1 = 2 * ((a - 1) - (a + 1) * cos);
                    a2 = a + 1 - (a - 1) * cos - slope;
                } else {
                    b0 = 1 + alpha * a;
                    b1 = -2 * cos;
                    b2 = 1 - alpha * a;
                    a0 = 1 + alpha / a;
                    a1 = -2 * cos;
                    a2 = 1 - alpha / a;
                }

                // Each row holds b0, b1, b2, a1, a2 divided by a0, the order filter() reads them
                // in.
                out[count++] = new double[] {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
            }

            return Arrays.copyOf(out, count);
        }
    }

    /** The processor the player holds. All it owns is the filter state its own stream needs. */
    private static final class Processor extends BaseAudioProcessor {
        private double[][] mCoefficients = new double[0][];
        /** Per channel, per section, four Direct Form I taps: x1, x2, y1, y2. */
        private double[][] mState = new double[0][];
        private double[] mGain = new double[0];
        /**
         * The curve the coefficients came from; null after a pass-through buffer so the next
         * filtered buffer starts from zeroed state.
         */
        private Curve mApplied;
        private boolean mPrepared;
        /**
         * True from a new format until the next flush, so only the flush that follows a
         * reconfigure invalidates the coefficients.
         */
        private boolean mConfigured;

        /** Ten band-pass filters for the level meter, kept apart from the equaliser cascade. */
        private int mBandRate;
        private double[][] mBandFilter;
        private final double[][] mBandState = new double[BANDS][4];

        @Override
        protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) {
            // Only 16-bit and float PCM are handled; returning NOT_SET leaves the processor
            // inactive for any other encoding.
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
                return AudioProcessor.AudioFormat.NOT_SET;
            }

            mConfigured = true;

            return inputAudioFormat;
        }

        @Override
        protected void onFlush() {
            // The flush that applies a new format drops the prepared coefficients; a later flush
            // at the same format, such as after a seek, keeps them and the running filter state.
            if (mConfigured) {
                mConfigured = false;
                mPrepared = false;
            }
        }

        @Override
        protected void onReset() {
            mPrepared = false;
        }

        @Override
        public void queueInput(ByteBuffer inputBuffer) {
            // Taken before metering; meter() only uses absolute reads, so the input position is
            // unchanged when the samples are copied or filtered below.
            int remaining = inputBuffer.remaining();
            if (remaining == 0) return;

            meter(inputBuffer);

            ByteBuffer buffer = replaceOutputBuffer(remaining);
            // The shared curve is read once, so the whole buffer uses one snapshot even if the
            // settings change meanwhile.
            Curve curve = isPlaying() ? sCurve : null;

            if (curve == null) {
                // Forgetting the applied curve makes the next prepare() clear the filter state
                // instead of resuming from stale samples.
                mApplied = null;
                buffer.put(inputBuffer);
                buffer.flip();

                return;
            }

            if (!mPrepared || curve != mApplied) {
                prepare(curve);
            }

            boolean flt = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            int channels = inputAudioFormat.channelCount;
            int ch = 0;

            while (inputBuffer.hasRemaining()) {
                // Samples are interleaved, so ch cycles through the channels; 16-bit values are
                // scaled to about -1 to 1.
                double sample = flt ? inputBuffer.getFloat() : inputBuffer.getShort() / 32768.0;

                double[] state = mState[ch];
                sample = filter(state, sample) * mGain[ch];

                if (flt) {
                    buffer.putFloat((float) sample);
                } else {
                    // Converted back with clamping, e.g. 1.2 becomes 39322 and is clipped to
                    // 32767; float output is written unclamped.
                    buffer.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * 32768))));
                }

                if (++ch == channels) ch = 0;
            }

            buffer.flip();
        }

        /** Level the ten bands of the raw signal and store the RMS of each. */
        private void meter(ByteBuffer input) {
            if (!isPlaying()) {
                return;
            }

            boolean flt = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            int channels = Math.max(1, inputAudioFormat.channelCount);
            int width = flt ? 4 : 2;
            int rate = Math.max(1, inputAudioFormat.sampleRate);

            if (mBandFilter == null || mBandRate != rate) {
                mBandRate = rate;
                mBandFilter = new double[BANDS][];

                for (int i = 0; i < BANDS; i++) {
                    // centres spread logarithmically from 60 Hz to 10 kHz
                    double centre = 60 * Math.pow(10000 / 60.0, i / (double) (BANDS - 1));
                    // The centre is capped at 0.45 of the rate to stay below Nyquist, e.g. at
                    // 16000 Hz the 10 kHz band sits at 7200 Hz.
                    double w0 = 2 * Math.PI * Math.min(centre, 0.45 * rate) / rate;
                    double alpha = Math.sin(w0) / (2 * 1.4);

                    // A band-pass with 0 dB peak gain stored as b0, b2, a1, a2 over 1 + alpha; b1
                    // is zero and omitted.
                    mBandFilter[i] = new double[] {alpha / (1 + alpha), -alpha / (1 + alpha), -2 * Math.cos(w0) / (1 + alpha), (1 - alpha) / (1 + alpha)};
                }
            }

            double[] power = new double[BANDS];
            int frames = 0;
            int offset = input.position();
            int end = input.limit() - channels * width;

            for (int at = offset; at + channels * width <= end + channels * width && at + channels * width <= input.limit(); at += channels * width) {
                double mono = 0;

                for (int ch = 0; ch < channels; ch++) {
                    int index = at + ch * width;
                    // Channels are averaged into one mono sample per frame, so the meter ignores
                    // balance and channel layout.
                    mono += flt ? input.getFloat(index) : input.getShort(index) / 32768.0;
                }
                mono /= channels;

                for (int i = 0; i < BANDS; i++) {
                    double[] coefficient = mBandFilter[i];
                    double[] state = mBandState[i];
                    // state holds x1, x2, y1, y2; the stored b2 multiplies x2, and the feedback
                    // terms use the two previous outputs.
                    double sample = coefficient[0] * mono + coefficient[1] * state[1] - coefficient[2] * state[2] - coefficient[3] * state[3];

                    state[1] = state[0];
                    state[0] = mono;
                    state[3] = state[2];
                    state[2] = sample;
                    power[i] += sample * sample;
                }

                frames++;
            }

            // An empty buffer leaves the previous levels in place rather than dividing by zero.
            if (frames == 0) {
                return;
            }

            synchronized (sBands) {
                for (int i = 0; i < BANDS; i++) {
                    // RMS over this buffer's frames only, e.g. a band output steady at ±0.1 reads
                    // 0.1.
                    sBands[i] = (float) Math.sqrt(power[i] / frames);
                }
            }
        }

        /** One sample through every section in series. */
        private double filter(double[] state, double sample) {
            for (int section = 0; section < mCoefficients.length; section++) {
                double[] coefficient = mCoefficients[section];
                // Each section owns four taps at four times its index, in x1, x2, y1, y2 order;
                // prepare() sizes state to match the section count.
                int base = section * 4;
                double out = coefficient[0] * sample + coefficient[1] * state[base] + coefficient[2] * state[base + 1] - coefficient[3] * state[base + 2]
                        - coefficient[4] * state[base + 3];

                state[base + 1] = state[base];
                state[base] = sample;
                state[base + 3] = state[base + 2];
                state[base + 2] = out;

                sample = out;
            }

            return sample;
        }

        private void prepare(Curve curve) {
            // State is resumed only when a curve was already applied, never after a reset or a
            // pass-through buffer.
            boolean resume = mPrepared && mApplied != null;

            mApplied = curve;
            mPrepared = true;

            int channels = Math.max(1, inputAudioFormat.channelCount);
            // Coefficients depend on the sample rate, so a format change always recomputes them
            // here.
            mCoefficients = curve.coefficients(inputAudioFormat.sampleRate);
            mGain = new double[channels];

            for (int ch = 0; ch < channels; ch++) {
                // the balance only applies to stereo; other layouts keep unity trim
                double side = channels == 2 ? (ch == 0 ? curve.left : curve.right) : 1;
                mGain[ch] = curve.preamp * side;
            }

            // keep the running filter state while the section layout is unchanged
            if (resume && mState.length == channels && mState[0].length == mCoefficients.length * 4) {
                return;
            }

            mState = new double[channels][mCoefficients.length * 4];
        }
    }
}
