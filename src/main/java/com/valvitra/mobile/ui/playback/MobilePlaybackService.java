/*
 * Shows the system's media controls (notification, lock screen, headset buttons) for the app's
 * shared player, the one the watch screen plays with and the mini player keeps, through a media3
 * MediaSession over it. Only one screen's session owns the notification: while MeeTune Discover
 * publishes its reel session (MeeTuneDiscoverService), this service steps back and holds none;
 * refreshNotification re-picks after either side changes. The now-playing widget follows the
 * shared player all along: its buttons drive the player through a MediaSessionCompat of this
 * service (NowPlayingWidget.sSession, whose playback state follows the player), and it shows the
 * video, its art and play/pause, or idles once the player is closed; so do MeeTune's widgets
 * (MeeTuneWidget) for a song, idling on its resume song otherwise. The watch screen starts the
 * service when it opens a video; it stops itself once the shared player is closed. The running
 * instance is kept in a static field for refreshNotification; all on the main thread.
 */
package com.valvitra.mobile.ui.playback;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneDiscoverService;
import com.valvitra.mobile.ui.meetune.MeeTuneWidget;

public class MobilePlaybackService extends MediaSessionService {
    private static MobilePlaybackService sService;

    /** The session over the shared player; null while the reel owns the notification or no player lives. */
    private MediaSession mSession;
    /** The widget's session and the player it follows; the art shown and whose it is. */
    private MediaSessionCompat mWidgetSession;
    private ExoPlayer mWidgetPlayer;
    private Bitmap mArt;
    private String mArtFor;
    private final Player.Listener mWidgetListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            showWidget();
        }
    };

    /** Re-picks the session that owns the notification: the reel's while it lives, else the shared player's. */
    public static void refreshNotification() {
        MobilePlaybackService service = sService;
        if (service != null) {
            service.pick();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pick();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return mSession;
    }

    @Override
    public void onDestroy() {
        sService = null;
        dropSession();
        dropWidget();
        super.onDestroy();
    }

    private void pick() {
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        followWidget(player);
        // The reel session always has an activity, so one is there exactly while the reel lives.
        if (player == null || MeeTuneDiscoverService.reelActivity() != null) {
            dropSession();
            if (player == null) {
                stopSelf();
            }
            return;
        }
        if (mSession != null && mSession.getPlayer() != player) {
            dropSession(); // the shared player was closed and made anew
        }
        if (mSession == null) {
            mSession = new MediaSession.Builder(this, player).setId("watch").setSessionActivity(watchIntent()).build();
            addSession(mSession);
        }
    }

    /** The widget's buttons on the shared player: play, pause, the next video, the start of this one. */
    private void followWidget(ExoPlayer player) {
        if (player == mWidgetPlayer) {
            showWidget();
            return;
        }
        dropWidget();
        if (player == null) {
            NowPlayingWidget.idle(this);
            MeeTuneWidget.idle(this);
            return;
        }
        mWidgetPlayer = player;
        mWidgetSession = new MediaSessionCompat(this, "watch");
        mWidgetSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                player.play();
            }

            @Override
            public void onPause() {
                player.pause();
            }

            @Override
            public void onSkipToNext() {
                PlaybackPresenter presenter = PlaybackPresenter.instance(MobilePlaybackService.this);
                Video next = presenter.getController(SuggestionsController.class).getNext();
                if (next != null) {
                    presenter.openVideo(next);
                }
            }

            @Override
            public void onSkipToPrevious() {
                player.seekTo(0);
            }
        });
        mWidgetSession.setActive(true);
        NowPlayingWidget.sSession = mWidgetSession;
        player.addListener(mWidgetListener);
        showWidget();
    }

    private void showWidget() {
        Video video = MiniPlayerBridge.getVideo();
        if (mWidgetSession == null || video == null) {
            return;
        }
        ExoPlayer player = mWidgetPlayer;
        mWidgetSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        player.getCurrentPosition(), player.getPlaybackParameters().speed)
                .build());
        if (video.videoId != null && !video.videoId.equals(mArtFor)) {
            String artFor = video.videoId;
            mArtFor = artFor;
            mArt = null;
            Glide.with(this).asBitmap().load(MeeTune.art(video)).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap art, @Nullable Transition<? super Bitmap> transition) {
                    if (artFor.equals(mArtFor)) {
                        mArt = art;
                        showWidget();
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
        NowPlayingWidget.show(this, video.getTitle(), video.getAuthor(), mArt, player.getPlayWhenReady(), watchIntent());
        if (MeeTune.isMusic(video)) {
            MeeTuneWidget.show(this, video.getTitle(), video.getAuthor(), mArt, player.getPlayWhenReady(), watchIntent());
        } else {
            MeeTuneWidget.idle(this);
        }
    }

    private void dropWidget() {
        if (mWidgetSession == null) {
            return;
        }
        mWidgetPlayer.removeListener(mWidgetListener);
        NowPlayingWidget.sSession = null;
        mWidgetSession.release();
        mWidgetSession = null;
        mWidgetPlayer = null;
        mArtFor = null;
        mArt = null;
    }

    private PendingIntent watchIntent() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MobilePlaybackActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void dropSession() {
        if (mSession != null) {
            removeSession(mSession);
            mSession.release();
            mSession = null;
        }
    }
}
