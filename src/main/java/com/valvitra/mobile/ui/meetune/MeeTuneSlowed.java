/*
 * Keeps the Slowed settings in preferences and passes them to every Processor through two shared
 * volatile levels, sReverb and sBass. set(), load() and processor(float, float) overwrite these,
 * and each processor reads them once per buffer, so changes reach playing audio without a pipeline
 * rebuild. Listeners registered here are told of each set() on the main thread. Inside Processor,
 * onConfigure accepts a format, onFlush sizes the delay lines for its sample rate, and queueInput
 * runs each stereo frame through bass boost, reverb and the limiter in that order.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import com.dortevo.smartyoutubetv2.tv.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

// Slowed + reverb + bass boost. A Media3 AudioProcessor with a Freeverb style reverb, a one
// pole low shelf bass add and a soft limiter; level changes glide instead of cutting. The
// slowdown itself comes from the playback speed; "keep pitch" holds the pitch at natural
// level while the speed stays slowed.
public final class MeeTuneSlowed {
    private static final String PREF_ON = "slowed_on";
    private static final String PREF_REVERB = "slowed_reverb";
    private static final String PREF_BASS = "slowed_bass";
    private static final String PREF_KEEP = "slowed_keep_pitch";

    // Default speed, reverb wet mix 0..1 and bass add 0..1.
    static final float[] SLOWED = {0.85f, 0.40f, 0.20f};
    // Nightcore: faster, no reverb, no bass.
    static final float[] NIGHTCORE = {1.25f, 0.0f, 0.0f};

    /**
     * -1 means not loaded yet; queueInput clamps it to 0, so a processor made before any load adds
     * no reverb.
     */
    private static volatile float sReverb = -1f;
    private static volatile float sBass;

    /**
     * Copy-on-write lets set() iterate without locking while listeners are added or removed.
     */
    private static final CopyOnWriteArrayList<Runnable> sListeners = new CopyOnWriteArrayList<>();

    private MeeTuneSlowed() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("meetune", Context.MODE_PRIVATE);
    }

    // The processor for a new audio pipeline, filled from the preferences.
    public static AudioProcessor processor(Context context) {
        // Loads first, so a new processor starts from the stored levels rather than whatever a
        // previous call left.
        load(context);
        return new Processor();
    }

    // Refreshes the processor's live values from the preferences.
    private static void load(Context context) {
        boolean on = isOn(context);
        // Off forces both live levels to 0 while the stored levels stay, so switching on again
        // restores them.
        sReverb = on ? reverb(context) : 0f;
        sBass = on ? bass(context) : 0f;
    }

    public static boolean isOn(Context context) {
        return prefs(context).getBoolean(PREF_ON, false);
    }

    // On with an audible setting: speed off 1.0, reverb or bass engaged.
    public static boolean isActive(Context context) {
        // Exact float compare: only a stored speed of exactly 1 counts as unchanged.
        return isOn(context) && (MeeTune.speed(context) != 1f || reverb(context) > 0f
                || bass(context) > 0f);
    }

    static float reverb(Context context) {
        // An unset level falls back to the SLOWED preset.
        return prefs(context).getFloat(PREF_REVERB, SLOWED[1]);
    }

    static float bass(Context context) {
        return prefs(context).getFloat(PREF_BASS, SLOWED[2]);
    }

    // Opt out of the slowdown's pitch drop: the player holds its natural pitch instead.
    static boolean keepPitch(Context context) {
        return prefs(context).getBoolean(PREF_KEEP, false);
    }

    // Persists the enabled state and levels, updates the live processor values and notifies
    // every listener on the main thread.
    static void set(Context context, boolean on, float reverb, float bass, boolean keepPitch) {
        prefs(context).edit().putBoolean(PREF_ON, on).putFloat(PREF_REVERB, reverb)
                .putFloat(PREF_BASS, bass).putBoolean(PREF_KEEP, keepPitch).apply();
        // The live levels change at once, while apply() writes the preferences asynchronously.
        sReverb = on ? reverb : 0f;
        sBass = on ? bass : 0f;
        // Listeners run later on the main thread, never inside set(), whichever thread called it.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable listener : sListeners) {
                listener.run();
            }
        });
    }

    // The pitch the backend should apply for a chosen speed: with Slowed on, keep pitch
    // pins it at 1.0, otherwise the stored speed drives the pitch.
    public static float pitch(Context context, float speed) {
        // With Slowed off the pitch follows the speed argument; with it on, the stored speed
        // replaces the argument.
        if (!isOn(context)) {
            return speed;
        }
        // Example: on, stored speed 0.85, keep pitch off gives 0.85, the pitch drop; keep pitch on
        // gives 1.
        return keepPitch(context) ? 1f : MeeTune.speed(context);
    }

    // Summary of the active effects: speed, reverb, bass, each only when set.
    static String label(Context context) {
        StringBuilder out = new StringBuilder();
        float speed = MeeTune.speed(context);
        if (speed != 1f) {
            // Two decimals in the default locale, e.g. "0.85x"; where the locale writes a dot, 2
            // becomes "2.00x" and then "2x".
            out.append(String.format(Locale.getDefault(), "%.2fx", speed).replace(".00x", "x"));
        }
        if (reverb(context) > 0f) {
            join(out).append(context.getString(R.string.meetune_slowed_reverb));
        }
        if (bass(context) > 0f) {
            join(out).append(context.getString(R.string.meetune_slowed_bass));
        }
        return out.toString();
    }

    private static StringBuilder join(StringBuilder out) {
        // Adds the middle-dot separator before every part except the first.
        return out.length() > 0 ? out.append(" \u00b7 ") : out;
    }

    static void addListener(Runnable listener) {
        // addIfAbsent keeps one entry per listener, so registering twice does not run it twice.
        sListeners.addIfAbsent(listener);
    }

    static void removeListener(Runnable listener) {
        sListeners.remove(listener);
    }

    // Sets the live effect levels directly, without preferences, and hands out the processor.
    static AudioProcessor processor(float reverb, float bass) {
        // Unlike set(), nothing is stored, and the next load() or set() overwrites these levels
        // for every processor.
        sReverb = reverb;
        sBass = bass;
        return new Processor();
    }

    // Bass shelf and reverb on stereo 16-bit or float PCM; passes audio through untouched
    // while both effects are off.
    static final class Processor extends BaseAudioProcessor {
        // Freeverb delay lengths, tuned at 44.1kHz and scaled to the real rate.
        private static final int[] COMBS = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
        private static final int[] ALLPASSES = {556, 441, 341, 225};
        private static final int SPREAD = 23;
        private static final float FEEDBACK = 0.86f; // large room
        private static final float DAMP = 0.3f;
        private static final float BASS_GAIN = 1.1f; // sub shelf boost at level 1
        private static final float LOWPASS_HZ = 120f; // the bass bus split
        private static final float GLIDE = 0.05f; // level glide, ~50ms

        /**
         * True for 32-bit float PCM, false for 16-bit; fixed in onFlush from the accepted format.
         */
        boolean mFloat;
        /**
         * Set by an accepted onConfigure and cleared by the next onFlush, so delay lines are
         * rebuilt only after a new format; a flush without one keeps the lines and their contents.
         */
        private boolean mConfigured;
        /**
         * Current levels, moved toward the targets by mGlide every frame; onReset zeroes them so
         * playback starts dry and fades in.
         */
        private float mWet; // smoothed toward the live levels
        private float mBassWet;
        private float mGlide;
        private float mLowCoef;
        private float mLowL, mLowR; // the one pole lowpass state
        private float[][] mCombL = new float[0][], mCombR = new float[0][];
        private float[] mDampL, mDampR;
        private int[] mCombPosL, mCombPosR;
        private float[][] mApL = new float[0][], mApR = new float[0][];
        private int[] mApPosL, mApPosR;

        Processor() {
            mDampL = new float[COMBS.length];
            mDampR = new float[COMBS.length];
            mCombPosL = new int[COMBS.length];
            mCombPosR = new int[COMBS.length];
            mApPosL = new int[ALLPASSES.length];
            mApPosR = new int[ALLPASSES.length];
        }

        @Override
        protected AudioFormat onConfigure(AudioFormat format) {
            if (format.channelCount != 2 || (format.encoding != C.ENCODING_PCM_FLOAT
                    && format.encoding != C.ENCODING_PCM_16BIT)) {
                // A NOT_SET output makes a Media3 processor inactive, so mono, surround and other
                // encodings skip the effects entirely.
                return AudioFormat.NOT_SET; // only stereo 16-bit or float PCM, anything else is bypassed
            }
            mConfigured = true;
            return format;
        }

        @Override
        protected void onFlush() {
            if (!mConfigured) {
                return;
            }
            mConfigured = false;
            // inputAudioFormat here is the format onConfigure just accepted.
            int rate = inputAudioFormat.sampleRate;
            mFloat = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
            // Per-frame step for a 50 ms time constant: at 44100 Hz, 1 − e^(−1/2205) ≈ 0.00045.
            mGlide = 1f - (float) Math.exp(-1.0 / (GLIDE * (double) rate));
            // Lowpass pole for 120 Hz: e^(−2π·120/44100) ≈ 0.983 at 44.1 kHz.
            mLowCoef = (float) Math.exp(-2 * Math.PI * LOWPASS_HZ / rate);
            mLowL = mLowR = 0f;
            // At 48 kHz the scale is about 1.088, so the first comb is 1215 samples on the left
            // and (1116 + 23) × 1.088 ≈ 1240 on the right; the offset makes the channels differ.
            float scale = rate / 44100f;
            mCombL = lines(COMBS, 0, scale);
            mCombR = lines(COMBS, SPREAD, scale);
            mApL = lines(ALLPASSES, 0, scale);
            mApR = lines(ALLPASSES, SPREAD, scale);
            // Positions and damping state restart alongside the fresh, zero-filled lines.
            Arrays.fill(mDampL, 0f);
            Arrays.fill(mDampR, 0f);
            Arrays.fill(mCombPosL, 0);
            Arrays.fill(mCombPosR, 0);
            Arrays.fill(mApPosL, 0);
            Arrays.fill(mApPosR, 0);
        }

        @Override
        protected void onReset() {
            mWet = 0f;
            mBassWet = 0f;
        }

        private static float[][] lines(int[] tuning, int spread, float scale) {
            float[][] out = new float[tuning.length][];
            for (int i = 0; i < tuning.length; i++) {
                // At least one sample, so the modulo in comb() and allpass() never divides by
                // zero.
                out[i] = new float[Math.max(1, Math.round((tuning[i] + spread) * scale))];
            }
            return out;
        }

        @Override
        public void queueInput(ByteBuffer input) {
            int remaining = input.remaining();
            if (remaining == 0) {
                return;
            }
            // The output gets the same byte count as the input, since every frame is written back
            // in the same format.
            ByteBuffer out = replaceOutputBuffer(remaining);
            // While paused the effects fade to zero.
            boolean live = MeeTuneEq.isPlaying();

            // Paused playback targets zero, so effects glide out rather than stop abruptly; the
            // max clamps the not-loaded -1.
            float reverbTarget = live ? Math.max(0f, sReverb) : 0f;
            float bassTarget = live ? sBass : 0f;
            // Bypass needs both targets at 0 and both smoothed levels near 0, so a fade-out
            // finishes before audio is copied unchanged.
            if (reverbTarget == 0f && mWet < 1.0e-4f && bassTarget == 0f && mBassWet < 1.0e-4f) {
                // fully off: copy the input straight through
                mWet = 0f;
                mBassWet = 0f;
                out.put(input);
                ((Buffer) out).flip();
                return;
            }

            // Bytes per stereo frame: two 4-byte floats or two 2-byte shorts.
            int frame = mFloat ? 8 : 4;

            while (input.remaining() >= frame) {
                mWet += (reverbTarget - mWet) * mGlide; // levels glide, never a step
                mBassWet += (bassTarget - mBassWet) * mGlide;
                float inL = read(input);
                float inR = read(input);
                float dryL = inL;
                float dryR = inR;

                // a one pole lowpass splits off the bass band, which is added back with gain
                mLowL = (mLowL - inL) * mLowCoef + inL;
                mLowR = (mLowR - inR) * mLowCoef + inR;
                inL = dryL + BASS_GAIN * mLowL * mBassWet;
                inR = dryR + BASS_GAIN * mLowR * mBassWet;

                // A small mono sum feeds both reverbs; left and right differ only through their
                // delay lengths.
                float send = (inL + inR) * 0.015f;

                float l = 0f, r = 0f;
                for (int i = 0; i < COMBS.length; i++) {
                    l += comb(mCombL[i], mCombPosL, mDampL, i, send);
                    r += comb(mCombR[i], mCombPosR, mDampR, i, send);
                }
                for (int i = 0; i < ALLPASSES.length; i++) {
                    l = allpass(mApL[i], mApPosL, i, l);
                    r = allpass(mApR[i], mApPosR, i, r);
                }

                // the dry level dips as the reverb rises; the bass boost is scaled back down
                float makeup = 1f / (1f + 0.35f * mBassWet);
                float dry = 1f - 0.4f * mWet;
                put(out, soft((dry * inL + mWet * l * 1.6f) * makeup));
                put(out, soft((dry * inR + mWet * r * 1.6f) * makeup));
            }
            ((Buffer) out).flip();
        }

        private static float comb(float[] line, int[] pos, float[] damp, int i, float input) {
            // Feedback comb with a lowpass in the loop: it returns the sample from one line length
            // ago, smooths it into damp, and stores input plus 0.86 of that.
            float out = line[pos[i]];
            damp[i] = out * (1f - DAMP) + damp[i] * DAMP;
            line[pos[i]] = input + damp[i] * FEEDBACK;
            pos[i] = (pos[i] + 1) % line.length;
            return out;
        }

        private static float allpass(float[] line, int[] pos, int i, float input) {
            // Allpass stage with 0.5 feedback, applied in series to diffuse the summed comb
            // output.
            float buf = line[pos[i]];
            float out = -input + buf;
            line[pos[i]] = input + buf * 0.5f;
            pos[i] = (pos[i] + 1) % line.length;
            return out;
        }

        // Identity up to 0.9, beyond it a soft knee that approaches but never reaches 1.0.
        static float soft(float s) {
            float a = Math.abs(s);
            if (a <= 0.9f) {
                return s;
            }
            // Example: 1.0 gives 0.9 + 0.1/2 = 0.95, and 2.0 gives 0.9 + 1.1/12 ≈ 0.992; the sign
            // is restored afterwards.
            float glide = 0.9f + (a - 0.9f) / (1f + (a - 0.9f) * 10f);
            return s < 0f ? -glide : glide;
        }

        private float read(ByteBuffer input) {
            // Shorts are divided by 32768, which maps them into [-1, 1).
            return mFloat ? input.getFloat() : input.getShort() / 32768f;
        }

        private void put(ByteBuffer out, float s) {
            if (mFloat) {
                out.putFloat(s);
            } else {
                // soft() keeps |s| below 1, so s × 32767 rounds to a value within the short range.
                out.putShort((short) Math.round(s * 32767f));
            }
        }
    }
}
