/*
 * Shows the system's media controls (notification, lock screen, headset buttons) for the app's
 * shared player, the one the watch screen plays with and the mini player keeps, through a media3
 * MediaSession over it. Only one screen's session owns the notification: while MeeTune Discover
 * publishes its reel session (MeeTuneDiscoverService), this service steps back and holds none;
 * refreshNotification re-picks after either side changes. The watch screen starts the service
 * when it opens a video; it stops itself once the shared player is closed. The running instance is
 * kept in a static field for refreshNotification; all on the main thread.
 */
package com.valvitra.mobile.ui.playback;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.valvitra.mobile.ui.meetune.MeeTuneDiscoverService;

public class MobilePlaybackService extends MediaSessionService {
    private static MobilePlaybackService sService;

    /** The session over the shared player; null while the reel owns the notification or no player lives. */
    private MediaSession mSession;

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
        super.onDestroy();
    }

    private void pick() {
        ExoPlayer player = MiniPlayerBridge.getPlayer();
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
            PendingIntent watch = PendingIntent.getActivity(this, 0,
                    new Intent(this, MobilePlaybackActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mSession = new MediaSession.Builder(this, player).setId("watch").setSessionActivity(watch).build();
            addSession(mSession);
        }
    }

    private void dropSession() {
        if (mSession != null) {
            removeSession(mSession);
            mSession.release();
            mSession = null;
        }
    }
}
