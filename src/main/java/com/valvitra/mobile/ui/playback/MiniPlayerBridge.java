/*
 * Ties the app's one shared player to the screens around the watch screen. The watch screen hands
 * its player's controller (Media3PlayerController, which made the player through
 * Media3PlayerInitializer) and video here, and takes the controller back when it opens again; when it is left, the screen that hosts the mini player (the last one
 * that registered as MiniHost) may take the player over as its mini card, else the player is
 * closed. Everyone else reads the player, the video, whether the mini player is what shows it
 * (isActive) and whether it is being closed. The sleep timer pauses the shared player while it
 * lives (SleepTimer), and its first play marks that playback has started (BackgroundPlay). All
 * state is static and used on the main thread.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.ui.meetune.MeeTune;

public final class MiniPlayerBridge {
    /** A screen that can show the shared player as a mini card. */
    public interface MiniHost {
        /**
         * Gets the mini card ready to take the player; runs onReady once it is. False when the
         * screen can't take it (then onReady never runs).
         */
        boolean prepareMiniPlayerForHandoff(Runnable onReady);

        /** Shows, updates or hides the mini card to match the bridge. */
        void syncMiniCard();

        /** The screen's class, to bring it back to the front. */
        Class<?> getMiniHostViewClass();

        /** How far above the bottom edge the mini card sits. */
        int getMiniCardBottomOffsetPx();
    }

    private static Media3PlayerController sController;
    private static Video sVideo;
    private static Context sContext;
    private static MiniHost sHost;
    /** The watch screen is showing the player. */
    private static boolean sExpanded;
    private static boolean sClosing;

    private MiniPlayerBridge() {
    }

    public static ExoPlayer getPlayer() {
        return sController != null ? sController.getExoPlayer() : null;
    }

    static Media3PlayerController getController() {
        return sController;
    }

    public static Video getVideo() {
        return sVideo;
    }

    public static boolean isClosing() {
        return sClosing;
    }

    /** A player lives on while the watch screen is not showing it: the mini player has it. */
    public static boolean isActive() {
        return sController != null && !sExpanded;
    }

    public static MiniHost getMiniHost() {
        return sHost;
    }

    public static void registerMiniHost(MiniHost host) {
        sHost = host;
    }

    public static void unregisterMiniHost(MiniHost host) {
        if (sHost == host) {
            sHost = null;
        }
    }

    /**
     * Caps the shared player's audio bitrate at MeeTune's stream quality for the network in use
     * while a song plays, and lifts the cap for other videos.
     */
    public static void applyMusicQuality() {
        ExoPlayer player = getPlayer();
        if (player == null || sContext == null) {
            return;
        }
        int cap = MeeTune.isMusic(sVideo) ? MeeTune.maxAudioBitrate(sContext) : Integer.MAX_VALUE;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setMaxAudioBitrate(cap).build());
    }

    /** The watch screen's player and the video it now plays. */
    static void attach(Context context, Media3PlayerController controller, Video video) {
        sContext = context.getApplicationContext();
        if (sController != controller) {
            ExoPlayer player = controller.getExoPlayer();
            SleepTimer.attach(player, player::pause);
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean playing) {
                    if (playing) {
                        BackgroundPlay.sPlayed = true;
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                        SleepTimer.onPausedAtEnd();
                    }
                }
            });
        }
        sController = controller;
        sVideo = video;
        applyMusicQuality();
    }

    /** The watch screen shows the player (true) or has gone (false); the host's card follows. */
    static void setExpanded(boolean expanded) {
        sExpanded = expanded;
        syncHost();
    }

    /** Stops and releases the shared player; the host's card goes with it. */
    static void close() {
        Media3PlayerController controller = sController;
        if (controller == null) {
            return;
        }
        // Listeners of the stopping player see it closing.
        sClosing = true;
        controller.getExoPlayer().stop();
        SleepTimer.detach(controller.getExoPlayer());
        sController = null;
        sVideo = null;
        MobilePlaybackService.refreshNotification(); // its session goes before the player
        controller.release();
        syncHost();
        sClosing = false;
    }

    private static void syncHost() {
        if (sHost != null) {
            sHost.syncMiniCard();
        }
    }
}
