/*
 * Builds the app's ExoPlayers: the shared player that the watch screen plays with and the mini
 * player keeps (media audio attributes, audio focus, pausing when headphones come out). Holds no
 * state of its own; each call makes a new player that its caller owns and releases.
 */
package com.valvitra.mobile.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

public final class Media3PlayerInitializer {
    private Media3PlayerInitializer() {
    }

    /** The shared player, holding audio focus for media. */
    static ExoPlayer createPlayer(Context context) {
        return new ExoPlayer.Builder(context.getApplicationContext())
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
    }
}
