/*
 * Reads and writes audio settings in a private SharedPreferences file, one key per setting, with a
 * default for each unset key. The equalizer setters call AudioEffects.reapplyEqualizer right after
 * their edit; apply() updates the in-memory values immediately, so that call already sees the new
 * setting. preferredAudioLanguages combines the stored language mode with either the app language
 * preference or the device locales. decodesDolby probes the device's decoders once.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.LocaleList;

import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Audio preferences of the player: stable volume, audio language, Dolby and the
 * post-decoder equalizer state.
 */
public final class AudioPreferences {
    private static final String PREFS = "meetube_audio";

    /** Preset index values. */
    public static final int CUSTOM = -1;
    /** Bass boost curve computed from the band frequencies. */
    public static final int BASS_BOOST = -2;

    private AudioPreferences() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable volume setting. */
    public static boolean isStableVolumeEnabled(Context context) {
        return prefs(context).getBoolean("stable_volume", false);
    }

    public static void setStableVolumeEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("stable_volume", value).apply();
    }

    /** Preferred audio language: the original track, the application language or the system languages. */
    public static final int LANGUAGE_ORIGINAL = 0, LANGUAGE_APP = 1, LANGUAGE_SYSTEM = 2;

    /**
     * preferredAudioLanguages treats any stored value other than 0 and 1 like LANGUAGE_SYSTEM,
     * because every mode except the original one reaches the device-locale branch.
     */
    public static int getAudioLanguageMode(Context context) {
        return prefs(context).getInt("audio_language", LANGUAGE_ORIGINAL);
    }

    public static void setAudioLanguageMode(Context context, int mode) {
        prefs(context).edit().putInt("audio_language", mode).apply();
    }

    /** Whether translated (auto-dubbed) tracks are allowed — off by default. */
    public static boolean isAutoDubAllowed(Context context) {
        return prefs(context).getBoolean("audio_auto_dubs", false);
    }

    public static void setAutoDubAllowed(Context context, boolean value) {
        prefs(context).edit().putBoolean("audio_auto_dubs", value).apply();
    }

    /**
     * Preferred audio languages for stream selection: the application language alone when
     * that mode is chosen and set, otherwise the device languages; empty for the original track.
     */
    public static List<String> preferredAudioLanguages(Context context) {
        List<String> tags = new ArrayList<>();
        int mode = getAudioLanguageMode(context);
        if (mode == LANGUAGE_APP) {
            String app = GlobalPreferences.instance(context).getPreferredLanguage();
            if (app != null && !app.isEmpty()) {
                // The underscore form is normalized to a BCP 47 tag; for example, "pt_BR" becomes
                // "pt-BR".
                tags.add(Locale.forLanguageTag(app.replace('_', '-')).toLanguageTag());
                // Returns the application language alone, with no device languages appended.
                return tags;
            }
        }
        if (mode != LANGUAGE_ORIGINAL) {
            // "System" mode and the app-language fallback: the device languages.
            LocaleList device = Resources.getSystem().getConfiguration().getLocales();
            // Resources.getSystem() gives the device configuration rather than the app's own
            // locale, and the tags follow the device's preference order.
            for (int i = 0; i < device.size(); i++) {
                tags.add(device.get(i).toLanguageTag());
            }
        }
        return tags;
    }

    /** Whether Dolby Atmos (E-AC-3 JOC) tracks are preferred. */
    public static boolean isDolbyEnabled(Context context) {
        // Defaults to true, so the preference is on until the user turns it off.
        return prefs(context).getBoolean("dolby_atmos", true);
    }

    public static void setDolbyEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("dolby_atmos", value).apply();
    }

    /**
     * Whether E-AC-3 can be decoded on this device: by a MediaCodec decoder or by the
     * FFmpeg decoder. Cached after the first check.
     */
    private static Boolean sDecodesDolby;

    public static boolean decodesDolby() {
        if (sDecodesDolby == null) {
            // FFmpeg support alone is enough; the MediaCodec scan below only ORs in platform
            // decoders.
            boolean ok = FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_E_AC3);
            for (MediaCodecInfo info : new MediaCodecList(
                    MediaCodecList.ALL_CODECS).getCodecInfos()) {
                // Only decoders count.
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    ok |= type.equalsIgnoreCase(MimeTypes.AUDIO_E_AC3)
                            || type.equalsIgnoreCase(MimeTypes.AUDIO_E_AC3_JOC);
                }
            }
            // Cached for the lifetime of the process, so later calls skip the codec scan.
            sDecodesDolby = ok;
        }
        return sDecodesDolby;
    }

    public static boolean isEqualizerEnabled(Context context) {
        return prefs(context).getBoolean("equalizer_enabled", false);
    }

    public static void setEqualizerEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("equalizer_enabled", value).apply();
        // Written before reapplying, so the effect reads the new value.
        AudioEffects.reapplyEqualizer();
    }

    /** System preset index, {@link #CUSTOM} for a saved custom curve, or {@link #BASS_BOOST}. */
    public static int getPreset(Context context) {
        // Defaults to CUSTOM; with no saved levels, the custom branch produces a flat curve.
        return prefs(context).getInt("equalizer_preset", CUSTOM);
    }

    /** Name saved with the selected preset. */
    public static String getPresetName(Context context) {
        return prefs(context).getString("equalizer_preset_name", "");
    }

    /**
     * englishName is stored as given, and only getPresetName reads it back.
     */
    public static void setPreset(Context context, int preset, String englishName) {
        prefs(context).edit()
                .putInt("equalizer_preset", preset)
                .putString("equalizer_preset_name", englishName)
                .apply();
        AudioEffects.reapplyEqualizer();
    }

    /** Saved custom band levels (millibels), sized to the device's band count. */
    public static short[] getCustomLevels(Context context, int bands) {
        short[] levels = new short[bands];
        // Levels are stored as comma-separated millibels. An unset key splits into one empty
        // string, which fails to parse and leaves band 0 flat.
        String[] parts = prefs(context).getString("equalizer_levels", "").split(",");
        // Example: stored "300,-200" with 5 bands gives [300, -200, 0, 0, 0]; stored values beyond
        // the band count are ignored.
        for (int i = 0; i < Math.min(bands, parts.length); i++) {
            try {
                levels[i] = Short.parseShort(parts[i]);
            } catch (NumberFormatException ignored) {
                // Leave the band flat.
            }
        }
        return levels;
    }

    public static void setCustomLevels(Context context, short[] levels) {
        StringBuilder joined = new StringBuilder();
        for (short level : levels) {
            if (joined.length() > 0) joined.append(',');
            joined.append(level);
        }
        // Saving a curve also switches the preset to CUSTOM and clears its name, so applyEqualizer
        // uses these levels.
        prefs(context).edit()
                .putInt("equalizer_preset", CUSTOM)
                .putString("equalizer_preset_name", "")
                .putString("equalizer_levels", joined.toString())
                .apply();
        AudioEffects.reapplyEqualizer();
    }
}
