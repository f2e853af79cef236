/*
 * Serves the static sSession to media controllers through a MediaSessionService. The service never
 * writes sSession; it only reads it when started and when a controller connects.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Serves the reel {@code MediaSession} held in {@link #sSession} to media controllers.
 * The session is looked up at connection time in {@link #onGetSession}, so a session set
 * after the service started is still served.
 */
public final class MeeTuneDiscoverService extends MediaSessionService {

    /** The live session, or null when there is none. */
    @Nullable static MediaSession sSession;

    /** The session's activity, or null without a session. */
    @Nullable public static PendingIntent reelActivity() {
        MediaSession session = sSession;
        return session != null ? session.getSessionActivity() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaSession session = sSession;
        if (session == null) {
            stopSelf();   // started with nothing to serve
            return START_NOT_STICKY;
        }
        // Registers the session on the first start after it is set. isSessionAdded prevents a
        // second add on later starts.
        if (!isSessionAdded(session)) {
            addSession(session);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) {
        // Returning null here makes media3 reject the controller's connection.
        return sSession;
    }
}
