/*
 * Asks the platform for bit-perfect USB output each time the audio sink is configured, and reverts
 * to the normal mixer when the stream cannot be matched exactly. wrap returns a forwarding sink
 * whose configure runs request before the real configure. request either sets an exact bit-perfect
 * mixer offer or calls clear. Both methods share the static sRequested under the class lock.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioMixerAttributes;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

/**
 * Bit-perfect output request. On Android 14+ a track can bypass the mixer when the USB
 * DAC accepts the exact encoding + sample rate + channels of the stream. Nothing
 * resamples or applies EQ here; this only asks the OS for the bit-perfect mixer mode and
 * reverts it when that cannot be matched.
 */
public final class MeeTuneBitPerfect {

    private static final String TAG = "MeeTuneBitPerfect";
    /**
     * The same attributes must be passed to both setPreferredMixerAttributes and
     * clearPreferredMixerAttributes, so they are built once.
     */
    private static final AudioAttributes MEDIA = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .build();

    /** The device the mixer attributes were last requested for, so they can be cleared. */
    private static AudioDeviceInfo sRequested;

    private MeeTuneBitPerfect() {}

    /**
     * The mixer-bypass API is Android 14 (API 34). Below that {@link #wrap} still wraps
     * the sink but never requests anything.
     */
    public static boolean supported() {
        // request and clear are reached only on paths that check this, so the API 34 mixer classes
        // and AudioManager methods never run below it.
        return Build.VERSION.SDK_INT >= 34;
    }

    /** Opt-in switch, off by default. */
    public static boolean isEnabled(Context context) {
        // Below API 34 this returns false even when the stored preference is true.
        return supported() && MeeTune.prefs(context).getBoolean("bit_perfect", false);
    }

    static void setEnabled(Context context, boolean enabled) {
        MeeTune.prefs(context).edit().putBoolean("bit_perfect", enabled).apply();
        if (!enabled && supported()) {
            // Hand the device back to the system mixer now, not on the next track.
            clear(context);
        }
    }

    /**
     * Wrap the sink so every (re)configuration first negotiates the bit-perfect mode for
     * the stream it is about to carry.
     */
    public static AudioSink wrap(Context context, AudioSink sink) {
        // Only the application context is captured, so the sink does not keep the caller's context
        // alive.
        Context app = context.getApplicationContext();
        return new ForwardingAudioSink(sink) {
            @Override
            public void configure(Format inputFormat, int specifiedBufferSize,
                                  @Nullable int[] outputChannels) throws ConfigurationException {
                if (supported()) {
                    try {
                        // Runs before super.configure so the preferred mixer is already in place
                        // when the wrapped sink sets up output for this format.
                        request(app, inputFormat);
                    } catch (RuntimeException e) {
                        // A platform that fights this must never silence playback.
                        Log.w(TAG, "request failed: " + e);
                    }
                }
                super.configure(inputFormat, specifiedBufferSize, outputChannels);
            }
        };
    }

    /**
     * Ask the OS for bit-perfect output of this track, or revert to the mixer when it
     * cannot be honoured exactly. Requires the switch on, MeeTune playing, raw PCM and a
     * connected USB DAC.
     */
    private static synchronized void request(Context context, Format fmt) {
        AudioDeviceInfo dac = null;
        // If any of these conditions fails, dac stays null, the match stays null, and clear
        // releases any earlier request.
        if (isEnabled(context) && MeeTuneEq.isPlaying()
                && MimeTypes.AUDIO_RAW.equals(fmt.sampleMimeType)) {
            dac = usbDac(context);
        }
        final AudioManager am = context.getSystemService(AudioManager.class);
        AudioMixerAttributes match = null;
        if (dac != null) {
            // Exact match on encoding, sample rate and channel mask.
            final int wantMask = fmt.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                    : fmt.channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : 0;
            // A stream with more than two channels gets a wanted mask of 0. The first bit-perfect
            // offer that matches all three fields wins. pcmEncoding can be compared directly
            // because media3's PCM encoding constants share the platform AudioFormat values.
            // Example: 16-bit 48000 Hz stereo needs an offer of ENCODING_PCM_16BIT, 48000 and
            // CHANNEL_OUT_STEREO.
            for (AudioMixerAttributes offer : am.getSupportedMixerAttributes(dac)) {
                AudioFormat f = offer.getFormat();
                if (offer.getMixerBehavior() == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT
                        && f.getEncoding() == fmt.pcmEncoding
                        && f.getSampleRate() == fmt.sampleRate
                        && f.getChannelMask() == wantMask) {
                    match = offer;
                    break;
                }
            }
            if (match == null) {
                Log.i(TAG, "DAC " + dac.getProductName() + " offers no bit-perfect "
                        + fmt.pcmEncoding + "/" + fmt.sampleRate + "Hz/" + fmt.channelCount + "ch");
            }
        }
        // Covers both cases, no DAC and no exact offer. The device requested earlier is released
        // so the track plays through the normal mixer.
        if (match == null) {
            clear(context);
            return;
        }
        if (am.setPreferredMixerAttributes(MEDIA, dac, match)) {
            // Recorded only after the platform accepts, so clear only ever targets a device whose
            // attributes were actually set.
            sRequested = dac;
            Log.i(TAG, "bit-perfect " + fmt.sampleRate + "Hz enc=" + fmt.pcmEncoding
                    + " -> " + dac.getProductName());
        } else {
            Log.w(TAG, "bit-perfect refused by the platform");
            // A refusal also drops any earlier request instead of leaving it in place.
            clear(context);
        }
    }

    private static synchronized void clear(Context context) {
        if (sRequested != null) {
            try {
                context.getSystemService(AudioManager.class)
                        .clearPreferredMixerAttributes(MEDIA, sRequested);
            } catch (RuntimeException e) {
                Log.w(TAG, "clear failed: " + e);
            }
            // Reset even when the call throws, so a failing clear is not retried on every later
            // configure.
            sRequested = null;
        }
    }

    /** The first USB device or headset among the outputs, or null. */
    private static AudioDeviceInfo usbDac(Context context) {
        // Returns the first USB device or headset in the order getDevices lists them, so with two
        // DACs attached the earlier one is used.
        for (AudioDeviceInfo d : context.getSystemService(AudioManager.class)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = d.getType();
            if (type == AudioDeviceInfo.TYPE_USB_DEVICE
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return d;
            }
        }
        return null;
    }
}
