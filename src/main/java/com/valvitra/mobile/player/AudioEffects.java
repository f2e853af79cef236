/*
 * Drives Android audio effects for the current player: an Equalizer and a LoudnessEnhancer bound
 * to one audio session, plus separate copies for short-lived tail players. The player builds one
 * instance, which becomes the static sCurrent. It then calls attach with each new session id,
 * setVolume on volume changes and release at the end. Static entry points (reapplyEqualizer,
 * applyPlayerVolume, bands, tailSessionId, attachTail) reach that instance through sCurrent.
 * Settings are read from AudioPreferences on every apply, and each effect constructor or call is
 * wrapped, so an unsupported device only logs a warning and leaves that effect null.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.dortevo.sharedutils.mylogger.Log;

import java.util.function.Consumer;

/**
 * Post-decoder audio effects for the player: sound equalizer and a loudness-enhancer volume
 * boost, both attached to the playback stream's audio session. Temporary tail players get
 * the current settings via {@link #attachTail}.
 */
public final class AudioEffects {
    private static final String TAG = "AudioEffects";

    /** Most recently created instance; null once released. */
    private static AudioEffects sCurrent;

    private final Context mContext;
    /**
     * Callback into the owning player's volume setter; applyPlayerVolume forwards to it.
     */
    private final Consumer<Float> mSetPlayerVolume;
    private Equalizer mEqualizer;
    private LoudnessEnhancer mEnhancer;
    /**
     * Last requested volume, where 1 means 100%. It is kept even when no enhancer exists, so
     * attach and attachTail can reapply it later.
     */
    private float mVolume = 1f;
    /**
     * Session the effects are bound to, or 0 when there is none.
     */
    private int mSessionId;

    AudioEffects(Context context, Consumer<Float> setPlayerVolume) {
        mContext = context.getApplicationContext();
        mSetPlayerVolume = setPlayerVolume;
        // A new instance replaces the previous one as the static target without releasing it.
        sCurrent = this;
    }

    /** Attaches effects to a newly created stream's session and applies the current settings. */
    void attach(int sessionId) {
        // Same session as before: the effects are already bound, so nothing is redone.
        if (mSessionId == sessionId) return;

        releaseEffects();
        // Announces the close of the old session before switching. announce ignores ids <= 0, so
        // the first attach sends nothing here.
        announce(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, mSessionId);
        mSessionId = sessionId;
        // A non-positive id leaves the instance with no effects until the next attach.
        if (sessionId <= 0) return;

        announce(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, sessionId);
        try {
            // Creates the equalizer at priority 0 on this session.
            mEqualizer = new Equalizer(0, sessionId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Equalizer unavailable: " + e);
        }
        try {
            mEnhancer = new LoudnessEnhancer(sessionId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Volume boost unavailable: " + e);
        }
        // Runs after both constructors, so either effect may be null here; applyEqualizer and
        // setVolume both skip a null effect.
        applyEqualizer(mContext, mEqualizer, AudioPreferences.isEqualizerEnabled(mContext));
        setVolume(mVolume);
    }

    /** Applies the volume boost for volumes above 100%. */
    void setVolume(float volume) {
        mVolume = volume;
        if (mEnhancer == null) return;

        try {
            // boostMb returns 0 at or below 100%, so lowering the volume resets the gain as well
            // as disabling the enhancer.
            mEnhancer.setTargetGain(boostMb(volume));
            // Enabled only when there is something to boost.
            mEnhancer.setEnabled(volume > 1f);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't apply volume boost: " + e);
        }
    }

    /** Millibel gain for the enhancer so 100% is unity and each doubling adds 1000 mB. */
    private static int boostMb(float volume) {
        // Example: volume 2.0 gives round(1000 * log2 2) = 1000 mB, 1.5 gives 585 and 4.0 gives
        // 2000; 1.0 and below give 0.
        return volume > 1f ? (int) Math.round(1000 * Math.log(volume) / Math.log(2)) : 0;
    }

    /**
     * Applies the current settings to a temporary tail player's session with effects of its
     * own, and releases them when that player is released.
     */
    static void attachTail(Context context, ExoPlayer tail) {
        AudioEffects current = sCurrent;
        int sessionId = tail.getAudioSessionId();
        // No instance is current, or the tail has no valid session, so nothing is attached.
        if (current == null || sessionId <= 0) return;

        Equalizer equalizer = null;
        // Unlike attach, a tail gets only the effects that change its audio: no equalizer while
        // correction is off, and no enhancer at or below 100%.
        if (AudioPreferences.isEqualizerEnabled(context)) {
            try {
                equalizer = new Equalizer(0, sessionId);
                applyEqualizer(context, equalizer, true);
            } catch (RuntimeException e) {
                Log.w(TAG, "Tail equalizer unavailable: " + e);
            }
        }
        LoudnessEnhancer enhancer = null;
        if (current.mVolume > 1f) {
            try {
                enhancer = new LoudnessEnhancer(sessionId);
                enhancer.setTargetGain(boostMb(current.mVolume));
                enhancer.setEnabled(true);
            } catch (RuntimeException e) {
                Log.w(TAG, "Tail volume boost unavailable: " + e);
            }
        }

        // Effectively-final captures for the anonymous listener.
        Equalizer eq = equalizer;
        LoudnessEnhancer boost = enhancer;
        // Only this listener holds the tail's effects, so the player's release callback is the one
        // place they are released.
        tail.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                releaseEqualizer(eq);
                if (boost != null) {
                    try {
                        boost.release();
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Can't release tail volume boost: " + e);
                    }
                }
            }
        });
    }

    /** Passes a volume change to the current player. */
    public static void applyPlayerVolume(float volume) {
        // Ignored when no instance is current.
        if (sCurrent != null) sCurrent.mSetPlayerVolume.accept(volume);
    }

    /** Re-applies saved settings after a preference change. */
    public static void reapplyEqualizer() {
        AudioEffects current = sCurrent;
        if (current != null) {
            // mEqualizer may be null, in which case applyEqualizer returns at once. Tail effects
            // created by attachTail are not updated.
            applyEqualizer(current.mContext, current.mEqualizer, AudioPreferences.isEqualizerEnabled(current.mContext));
        }
    }

    private static void applyEqualizer(Context context, Equalizer equalizer, boolean enabled) {
        if (equalizer == null) return;

        try {
            int preset = AudioPreferences.getPreset(context);
            if (!enabled) {
                // Flat — the user disabled sound correction but keeps their bands.
                for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                    equalizer.setBandLevel(band, (short) 0);
                }
            } else if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset((short) preset);
            } else if (preset == AudioPreferences.BASS_BOOST) {
                short[] range = equalizer.getBandLevelRange();
                for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                    // getCenterFreq reports milliHertz, hence the division by 1000 to get Hz for
                    // bassBoost. The result is clamped into the device's band level range.
                    int gain = bassBoost(equalizer.getCenterFreq(band) / 1000f);
                    equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], gain)));
                }
            } else {
                short[] range = equalizer.getBandLevelRange();
                // levels has exactly one value per band, so the loop covers every band; bands with
                // no saved value stay at 0.
                short[] levels = AudioPreferences.getCustomLevels(context, equalizer.getNumberOfBands());
                for (short band = 0; band < levels.length; band++) {
                    equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], levels[band])));
                }
            }
            // Keep the equalizer engaged.
            if (!equalizer.getEnabled()) equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't apply equalizer: " + e);
        }
    }

    /** Millibel boost picked by frequency for the preset: deep for lows, gentle for mids. */
    static int bassBoost(float freqHz) {
        // Anchor points: 60 Hz and below get +600 mB, 150 Hz +400, 400 Hz +100, and 1000 Hz 0.
        float[] freqs = {60, 150, 400, 1000};
        int[] gains = {600, 400, 100, 0};
        if (freqHz <= freqs[0]) return gains[0];
        for (int i = 1; i < freqs.length; i++) {
            if (freqHz <= freqs[i]) {
                // Interpolate on a log-frequency scale for a smooth curve.
                double t = Math.log(freqHz / freqs[i - 1]) / Math.log(freqs[i] / freqs[i - 1]);
                // Example at 250 Hz: t = ln(250/150)/ln(400/150) ≈ 0.521, so the gain is 400 +
                // 0.521 * (100 - 400) ≈ 244 mB.
                return (int) Math.round(gains[i - 1] + t * (gains[i] - gains[i - 1]));
            }
        }
        // Above 1000 Hz no boost is applied.
        return 0;
    }

    /** Snapshot of the equalizer state for building the settings UI. */
    public static final class Bands {
        /**
         * Band level limits in millibels, taken from getBandLevelRange.
         */
        public final int minLevel, maxLevel;
        /**
         * Center frequencies as reported by getCenterFreq, in milliHertz.
         */
        public final int[] frequencies;
        public final short[] levels;
        /**
         * Preset names, indexed by the same numbers usePreset accepts.
         */
        public final String[] presets;

        private Bands(short[] range, int[] frequencies, short[] levels, String[] presets) {
            this.minLevel = range[0];
            this.maxLevel = range[1];
            this.frequencies = frequencies;
            this.levels = levels;
            this.presets = presets;
        }
    }

    /** Queries the current equalizer's bands; null when unsupported or effects unavailable. */
    public static Bands bands(Context context) {
        AudioEffects current = sCurrent;
        // While correction is on, the live equalizer is attached to the playing session already.
        if (current != null && current.mEqualizer != null && AudioPreferences.isEqualizerEnabled(context)) {
            // Reads the live levels, which already reflect the saved settings.
            return readBands(current.mEqualizer);
        }
        // Otherwise query a scratch equalizer on a session nobody plays — querying
        // must not hijack the player's live effects.
        Equalizer scratch = null;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Uses a freshly generated session id. The method returns null when AudioManager is
            // missing or the id is not positive.
            int sessionId = am != null ? am.generateAudioSessionId() : 0;
            if (sessionId <= 0) return null;

            scratch = new Equalizer(0, sessionId);
            // Applied with enabled=true, so the snapshot shows the saved preset or curve rather
            // than flat levels.
            applyEqualizer(context, scratch, true);
            return readBands(scratch);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't query equalizer: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null return and after readBands has copied
            // the values out.
            releaseEqualizer(scratch);
        }
    }

    private static Bands readBands(Equalizer equalizer) {
        try {
            short[] range = equalizer.getBandLevelRange();
            short bands = equalizer.getNumberOfBands();
            // The arrays are filled with values read from the equalizer, so the snapshot stays
            // usable after a scratch equalizer is released.
            int[] frequencies = new int[bands];
            // No usable bands or level range.
            if (bands == 0 || range.length < 2 || range[0] >= range[1]) return null;
            short[] levels = new short[bands];
            for (short band = 0; band < bands; band++) {
                frequencies[band] = equalizer.getCenterFreq(band);
                levels[band] = equalizer.getBandLevel(band);
            }
            // The preset count comes from this equalizer, so the names line up with the indexes
            // applyEqualizer checks against.
            short presetCount = equalizer.getNumberOfPresets();
            String[] presets = new String[presetCount];
            for (short preset = 0; preset < presetCount; preset++) {
                presets[preset] = equalizer.getPresetName(preset);
            }
            return new Bands(range, frequencies, levels, presets);
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't read equalizer bands: " + e);
            return null;
        }
    }

    /** Session id a tail player may share; 0 when effects are active or nothing is attached. */
    static int tailSessionId(Context context) {
        AudioEffects current = sCurrent;
        // The test reads the equalizer preference, not whether mEqualizer actually exists on this
        // device.
        return current != null
                && !AudioPreferences.isEqualizerEnabled(context)
                && !(current.mVolume > 1f)
                ? current.mSessionId
                : 0;
    }

    void release() {
        // Clears the static reference only if no newer instance has replaced it, so releasing an
        // old instance cannot detach the current one.
        if (sCurrent == this) sCurrent = null;
        releaseEffects();
        // The close announcement uses the old id before it is zeroed, and a later attach with that
        // same id then counts as a new session.
        announce(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, mSessionId);
        mSessionId = 0;
    }

    private void announce(String action, int sessionId) {
        // Ids <= 0 are never announced.
        if (sessionId <= 0) return;

        try {
            // Broadcasts the standard audio-effect session intent, naming this package and the
            // music content type.
            mContext.sendBroadcast(new Intent(action)
                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mContext.getPackageName())
                    .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC));
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't announce audio session: " + e);
        }
    }

    /**
     * Nulls both fields, so setVolume and applyEqualizer skip them until attach creates new
     * effects.
     */
    private void releaseEffects() {
        releaseEqualizer(mEqualizer);
        mEqualizer = null;
        if (mEnhancer != null) {
            try {
                mEnhancer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Can't release volume boost: " + e);
            }
            mEnhancer = null;
        }
    }

    private static void releaseEqualizer(Equalizer equalizer) {
        if (equalizer != null) {
            try {
                equalizer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Can't release equalizer: " + e);
            }
        }
    }

}
