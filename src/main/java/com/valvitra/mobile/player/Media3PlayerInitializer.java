/*
 * Builds the app's ExoPlayers with their audio chain: every decoded sample passes the headphone
 * equalizer (HeadphoneEq, the AutoEq profile), the player's own bass shelf (BassSwap) and then
 * MeeTune's karaoke, equalizer, Slowed and, last as it may widen to six channels, spatial sound
 * (each passes a sample through unless a MeeTune song plays) before the output, whose sink asks
 * for bit-perfect output first (MeeTuneBitPerfect); an FFmpeg audio renderer is preferred when
 * one is built in. Track choice follows AudioPreferences (audio language, auto-dubs, Dolby). The
 * shared player that the watch screen plays with holds audio focus; a tail player that plays out
 * a song under the next one (MeeTuneCrossfade) doesn't, and gets the current effects through
 * AudioEffects. Holds no state of its own; each call makes a new player that its caller owns and
 * releases.
 */
package com.valvitra.mobile.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import com.valvitra.mobile.ui.meetune.MeeTuneBitPerfect;
import com.valvitra.mobile.ui.meetune.MeeTuneEq;
import com.valvitra.mobile.ui.meetune.MeeTuneKaraoke;
import com.valvitra.mobile.ui.meetune.MeeTuneSlowed;
import com.valvitra.mobile.ui.meetune.MeeTuneSpatial;

public final class Media3PlayerInitializer {
    private static final AudioAttributes MEDIA = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();

    private Media3PlayerInitializer() {
    }

    /** The shared player, holding audio focus for media; bass is its low shelf. */
    static ExoPlayer createPlayer(Context context, BassSwap bass) {
        ExoPlayer player = builder(context, bass)
                .setAudioAttributes(MEDIA, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        applyAudioPreferences(context, player);
        return player;
    }

    /**
     * A player for the end of a song while the shared player moves on: sound only, at most
     * maxAudioBitrate, on the shared session when no effects need copies, else with copies of them.
     */
    public static ExoPlayer createTailPlayer(Context context, int maxAudioBitrate, BassSwap bass) {
        ExoPlayer tail = builder(context, bass).setAudioAttributes(MEDIA, false).build();
        int session = AudioEffects.tailSessionId(context);
        if (session != 0) {
            tail.setAudioSessionId(session);
        }
        AudioEffects.attachTail(context, tail);
        applyAudioPreferences(context, tail);
        tail.setTrackSelectionParameters(tail.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                .setMaxAudioBitrate(maxAudioBitrate).build());
        return tail;
    }

    /** The audio language, auto-dub and Dolby settings as the player's track choice. */
    static void applyAudioPreferences(Context context, ExoPlayer player) {
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages(AudioPreferences.preferredAudioLanguages(context).toArray(new String[0]))
                // Without auto-dubs the original (main) track is preferred over dubbed ones.
                .setPreferredAudioRoleFlags(AudioPreferences.isAutoDubAllowed(context) ? 0 : C.ROLE_FLAG_MAIN);
        if (AudioPreferences.isDolbyEnabled(context) && AudioPreferences.decodesDolby()) {
            params.setPreferredAudioMimeTypes(MimeTypes.AUDIO_E_AC3_JOC, MimeTypes.AUDIO_E_AC3);
        } else {
            params.setPreferredAudioMimeTypes(MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_AAC);
        }
        player.setTrackSelectionParameters(params.build());
    }

    private static ExoPlayer.Builder builder(Context context, BassSwap bass) {
        Context app = context.getApplicationContext();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(app) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                return MeeTuneBitPerfect.wrap(context, new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(new AudioProcessor[]{HeadphoneEq.processor(context), bass.processor(),
                                MeeTuneKaraoke.processor(context), MeeTuneEq.processor(context),
                                MeeTuneSlowed.processor(context), MeeTuneSpatial.processor(context)})
                        .build());
            }
        }.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        return new ExoPlayer.Builder(app, renderers);
    }
}
