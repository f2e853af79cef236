/*
 * Applies a user-supplied parametric equalizer to playback audio. Set parses the profile text,
 * saves it to shared preferences and publishes it in a static volatile field, and load reads the
 * saved copy once per process. Every Processor created by processor reads that shared field on
 * each input buffer. When the field changes, the Processor rebuilds its filter sections for the
 * current sample rate and resets its per-channel history. Each sample then passes through all
 * sections in order and is scaled by the preamp gain.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeadphoneEq {
    private static final String PREFS = "meetube_audio";
    private static final String KEY_PROFILE = "autoeq_profile";
    private static final String KEY_NAME = "autoeq_name";

    /**
     * Null means no equalization. Processors read this field once per buffer, so a profile from
     * set or clear takes effect on the next buffer without reconfiguring the pipeline.
     */
    private static volatile Profile sProfile;
    /**
     * Set by load, set and clear. Once it is true, load never reads preferences again, so the
     * in-memory profile stays the one in use.
     */
    private static boolean sLoaded;

    private HeadphoneEq() {}

    public static AudioProcessor processor(Context context) {
        load(context);
        return new Processor();
    }

    public static String name(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    /**
     * Parsing happens before anything is written, so text that gives no usable band returns false
     * and leaves both the stored and the active profile unchanged.
     */
    public static boolean set(Context context, String name, String profileText) {
        Profile profile = Profile.parse(profileText);
        if (profile == null) return false;
        prefs(context).edit().putString(KEY_NAME, name).putString(KEY_PROFILE, profileText).apply();
        sLoaded = true;
        sProfile = profile;
        return true;
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_NAME).remove(KEY_PROFILE).apply();
        sLoaded = true;
        sProfile = null;
    }

    /**
     * Synchronized so that two processors created at the same time read and parse the stored text
     * only once.
     */
    private static synchronized void load(Context context) {
        if (sLoaded) return;
        sLoaded = true;
        String text = prefs(context).getString(KEY_PROFILE, null);
        sProfile = text != null ? Profile.parse(text) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static final class Processor extends BaseAudioProcessor {
        /**
         * One row per filter section, in the form b0, b1, b2, a1, a2, already divided by a0.
         */
        private double[][] mCoefficients = new double[0][];
        /**
         * One row per channel, holding four history values per section in the order x1, x2, y1,
         * y2.
         */
        private double[][] mState = new double[0][];
        private double mGain = 1;
        private Profile mApplied;
        private boolean mPrepared;
        private boolean mConfigured;

        @Override
        protected AudioFormat onConfigure(AudioFormat format) {
            // Returning NOT_SET for any other encoding leaves the processor inactive, so that
            // audio never reaches queueInput.
            if (format.encoding != C.ENCODING_PCM_16BIT && format.encoding != C.ENCODING_PCM_FLOAT) {
                return AudioFormat.NOT_SET;
            }
            mConfigured = true;
            return format;
        }

        @Override
        protected void onFlush() {
            // Clearing mPrepared makes the next buffer rebuild the sections, because a new input
            // format may carry a different sample rate or channel count.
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
        public void queueInput(ByteBuffer input) {
            // Output is the same size as input, because each 16-bit or float sample is written
            // back in its own format.
            int size = input.remaining();
            if (size == 0) return;
            ByteBuffer output = replaceOutputBuffer(size);
            Profile profile = sProfile;
            // Comparing by reference means any set or clear, even one with identical text,
            // recomputes the coefficients and zeroes the filter history.
            if (!mPrepared || profile != mApplied) prepare(profile);
            // Passes the buffer through unchanged when no profile is active. It also does so when
            // every band was dropped for the sample rate and the preamp gain is exactly 1.
            if (profile == null || (mCoefficients.length == 0 && mGain == 1)) {
                output.put(input);
                output.flip();
                return;
            }
            boolean floatPcm = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            int channels = inputAudioFormat.channelCount;
            int channel = 0;
            while (input.hasRemaining()) {
                double x = floatPcm
                        ? input.getFloat()
                        : input.getShort() / 32768.0;
                double y = filter(mState[channel], x) * mGain;
                if (floatPcm) {
                    output.putFloat((float) y);
                } else {
                    long scaled = Math.round(y * 32768.0);
                    // Clamps after gain and filtering. For example, y = 1.2 gives 39322, which is
                    // stored as 32767. Float output is not clamped.
                    int sample = (int) Math.max(-32768, Math.min(32767, scaled));
                    output.putShort((short) sample);
                }
                // Samples are interleaved, so the channel index cycles to pick that channel's own
                // filter history.
                channel = (channel + 1) % channels;
            }
            output.flip();
        }

        /**
         * Runs a cascade of direct-form-I biquads, feeding each section's output into the next.
         * The history slots are shifted after each section so the next sample sees this one as x1
         * and y1.
         */
        private double filter(double[] state, double x) {
            for (int i = 0; i < mCoefficients.length; i++) {
                double[] coefficients = mCoefficients[i];
                int offset = i * 4;
                double y = coefficients[0] * x
                        + coefficients[1] * state[offset]
                        + coefficients[2] * state[offset + 1]
                        - coefficients[3] * state[offset + 2]
                        - coefficients[4] * state[offset + 3];
                state[offset + 1] = state[offset];
                state[offset] = x;
                state[offset + 3] = state[offset + 2];
                state[offset + 2] = y;
                x = y;
            }
            return x;
        }

        private void prepare(Profile profile) {
            mApplied = profile;
            mPrepared = true;
            mCoefficients = profile != null
                    ? profile.coefficients(inputAudioFormat.sampleRate)
                    : new double[0][];
            // Converts the preamp from dB to a linear factor. For example, -6 dB gives about
            // 0.501.
            mGain = profile != null ? Math.pow(10.0, profile.preampDb / 20.0) : 1;
            // At least one history row, so a zero channel count still has state to index.
            int channels = Math.max(1, inputAudioFormat.channelCount);
            mState = new double[channels][mCoefficients.length * 4];
        }
    }

    static final class Profile {
        /**
         * Only the first Preamp line is used. If none is found, the preamp defaults to 0 dB.
         */
        private static final Pattern PREAMP = Pattern.compile(
                "Preamp:\\s*(-?[\\d.]+)\\s*dB");
        /**
         * Matches only enabled filter lines of type PK, LSC, HSC, LS or HS. Fc and Q cannot be
         * negative here, and Gain can be.
         */
        private static final Pattern FILTER = Pattern.compile(
                "Filter\\s*\\d+:\\s*ON\\s+(PK|LSC|HSC|LS|HS)\\s+Fc\\s+([\\d.]+)\\s*Hz"
                        + "\\s+Gain\\s+(-?[\\d.]+)\\s*dB\\s+Q\\s+([\\d.]+)");

        final double preampDb;
        final String[] types;
        final double[] fc;
        final double[] gainDb;
        final double[] q;

        private Profile(double preampDb, List<String> types, List<double[]> bands) {
            this.preampDb = preampDb;
            this.types = types.toArray(new String[0]);
            fc = new double[bands.size()];
            gainDb = new double[bands.size()];
            q = new double[bands.size()];
            for (int i = 0; i < bands.size(); i++) {
                fc[i] = bands.get(i)[0];
                gainDb[i] = bands.get(i)[1];
                q[i] = bands.get(i)[2];
            }
        }

        static Profile parse(String profileText) {
            // Text the patterns accept, such as a lone dot, may still not be a valid number.
            try {
                return parseText(profileText);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static Profile parseText(String profileText) {
            Matcher preamp = PREAMP.matcher(profileText);
            double value = preamp.find() ? Double.parseDouble(preamp.group(1)) : 0;
            List<String> types = new ArrayList<>();
            List<double[]> bands = new ArrayList<>();
            Matcher filter = FILTER.matcher(profileText);
            while (filter.find()) {
                double q = Double.parseDouble(filter.group(4));
                // A Q of zero would divide by zero in the bandwidth term, so that band is dropped.
                if (q <= 0) continue;
                types.add(filter.group(1).toUpperCase(Locale.US));
                bands.add(new double[] {
                        Double.parseDouble(filter.group(2)),
                        Double.parseDouble(filter.group(3)),
                        q});
            }
            // Null when no band survives, which set treats as rejected text.
            return bands.isEmpty() ? null : new Profile(value, types, bands);
        }

        double[][] coefficients(int rate) {
            List<double[]> sections = new ArrayList<>();
            for (int i = 0; i < fc.length; i++) {
                // Bands at or above half the sample rate are skipped. At 48000 Hz, a band at 24000
                // Hz or higher is left out.
                if (fc[i] <= 0 || fc[i] >= rate / 2.0) continue;
                // Amplitude term for shelf and peak formulas. For example, +6 dB gives about
                // 1.413.
                double a = Math.pow(10.0, gainDb[i] / 40.0);
                // Normalized angular frequency. For example, 1000 Hz at 48000 Hz gives about
                // 0.1309 rad.
                double w = 2.0 * Math.PI * fc[i] / rate;
                double cos = Math.cos(w);
                double alpha = Math.sin(w) / (2.0 * q[i]);
                double beta = 2.0 * Math.sqrt(a) * alpha;
                double b0, b1, b2, a0, a1, a2;
                switch (types[i]) {
                    case "LS", "LSC" -> {
                        b0 = a * (a + 1 - (a - 1) * cos + beta);
                        b1 = 2 * a * (a - 1 - (a + 1) * cos);
                        b2 = a * (a + 1 - (a - 1) * cos - beta);
                        a0 = a + 1 + (a - 1) * cos + beta;
                        a1 = -2 * (a - 1 + (a + 1) * cos);
                        a2 = a + 1 + (a - 1) * cos - beta;
                    }
                    case "HS", "HSC" -> {
                        b0 = a * (a + 1 + (a - 1) * cos + beta);
                        b1 = -2 * a * (a - 1 + (a + 1) * cos);
                        b2 = a * (a + 1 + (a - 1) * cos - beta);
                        a0 = a + 1 - (a - 1) * cos + beta;
                        a1 = 2 * (a - 1 - (a + 1) * cos);
                        a2 = a + 1 - (a - 1) * cos - beta;
                    }
                    // Every other type, which here means PK, uses the peaking formula.
                    default -> {
                        b0 = 1 + alpha * a;
                        b1 = -2 * cos;
                        b2 = 1 - alpha * a;
                        a0 = 1 + alpha / a;
                        a1 = b1;
                        a2 = 1 - alpha / a;
                    }
                }
                // Dividing by a0 normalizes each section so filter can treat the leading feedback
                // coefficient as 1.
                sections.add(new double[] {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0});
            }
            return sections.toArray(new double[0][]);
        }
    }
}
