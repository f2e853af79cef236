/*
 * Drives the now-playing home screen widget from static state that the player pushes in. show
 * binds the title, author, artwork and play/pause icon, while idle binds a placeholder that only
 * opens the app. Both remember what they last bound in sShown and return early when the new state
 * equals it or no widget is placed, so refresh must clear sShown to force a redraw. The previous,
 * play/pause and next buttons send broadcasts back to this provider, and onReceive turns them into
 * transport controls on sSession.
 */
package com.valvitra.mobile.ui.playback;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.WidgetGlass;

import java.util.Arrays;
import java.util.Objects;

/**
 * The playback home widget.
 *
 * The player pushes its state through show() and idle(); the views are only
 * rebound when what they display has changed. The buttons drive the current
 * MediaSession.
 */
public class NowPlayingWidget extends AppWidgetProvider {
    private static final String ACTION_PREVIOUS = "io.example.meetube.widget.PREVIOUS";
    private static final String ACTION_PLAY_PAUSE = "io.example.meetube.widget.PLAY_PAUSE";
    private static final String ACTION_NEXT = "io.example.meetube.widget.NEXT";

    /** The live session of the playing item, or null when nothing is playing. */
    @Nullable
    static MediaSessionCompat sSession;
    /** Title, author, art bitmap, playing flag - what is on the views now. */
    @Nullable
    private static Object[] sShown;
    /**
     * The last pushed playing flag, kept even when show skips the rebind, so the play/pause button
     * acts on the current state.
     */
    private static boolean sPlaying;
    /** Tap target for the widget body, or null to open the app. */
    @Nullable
    private static PendingIntent sOpen;

    public static MediaSessionCompat session() {
        return sSession;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Without a session the remembered state is stale; forget it.
        if (sSession == null) {
            sShown = null;
        }
        refresh(context);
    }

    /** Redraws from the current state, or the idle state when there is none. */
    public static void refresh(Context context) {
        Object[] state = sShown;
        // Clear first so the redraw is not skipped as unchanged.
        sShown = null;
        // A length of 1 is the idle marker written by idle.
        if (state == null || state.length == 1) {
            idle(context);
        } else {
            show(context, (String) state[0], (String) state[1],
                    (Bitmap) state[2], (Boolean) state[3], sOpen);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts, such as updates to
        // onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!ACTION_PREVIOUS.equals(action) && !ACTION_PLAY_PAUSE.equals(action)
                && !ACTION_NEXT.equals(action)) {
            return;
        }

        MediaSessionCompat session = sSession;
        if (session == null) {
            // With no session the buttons have nothing to control, so the widget falls back to
            // idle.
            idle(context);
            return;
        }
        // The play/pause button toggles based on the last pushed playing flag.
        MediaControllerCompat.TransportControls controls =
                session.getController().getTransportControls();
        if (ACTION_PREVIOUS.equals(action)) {
            controls.skipToPrevious();
        } else if (ACTION_NEXT.equals(action)) {
            controls.skipToNext();
        } else if (sPlaying) {
            controls.pause();
        } else {
            controls.play();
        }
    }

    /**
     * Pushes the playing item onto the widget. A missing artwork becomes the
     * app mark, a missing author an empty line.
     */
    static void show(Context context, String title, String author, @Nullable Bitmap art,
                     boolean isPlaying, @Nullable PendingIntent open) {
        // These are set before the change check below, so a skipped redraw still updates them.
        sPlaying = isPlaying;
        sOpen = open;

        // Skip the rebind when nothing visible changed or no widget exists.
        Object[] state = new Object[]{title, author, art, isPlaying};
        // Arrays.equals compares element by element with equals, including the autoboxed flag, so
        // a pause alone triggers a rebind.
        if (Arrays.equals(state, sShown) || !hasWidgets(context)) {
            return;
        }
        sShown = state;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_now_playing);
        views.setTextViewText(R.id.widget_title, title);
        views.setTextViewText(R.id.widget_author, author == null ? "" : author);
        if (art != null) {
            views.setImageViewBitmap(R.id.widget_art,
                    Bitmap.createScaledBitmap(art, 192,
                            Math.max(1, art.getHeight() * 192 / art.getWidth()), true));
        } else {
            views.setImageViewResource(R.id.widget_art, AppIcon.mark(context));
        }
        views.setImageViewResource(R.id.widget_play,
                isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play);

        // Without a caller-supplied target, a tap on the body launches the app.
        views.setOnClickPendingIntent(R.id.widget_root, open != null ? open : openApp(context));
        views.setOnClickPendingIntent(R.id.widget_previous, button(context, ACTION_PREVIOUS));
        views.setOnClickPendingIntent(R.id.widget_play, button(context, ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.widget_next, button(context, ACTION_NEXT));

        push(context, views);
    }

    /** Shows the idle state: app name, "nothing playing", every tap opens the app. */
    static void idle(Context context) {
        sPlaying = false;
        Object[] state = new Object[]{null};
        if (Arrays.equals(state, sShown) || !hasWidgets(context)) {
            return;
        }
        sShown = state;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_now_playing);
        views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
        views.setTextViewText(R.id.widget_author, context.getString(R.string.widget_nothing_playing));
        views.setImageViewResource(R.id.widget_art, AppIcon.mark(context));
        views.setImageViewResource(R.id.widget_play, R.drawable.ic_player_play);

        PendingIntent open = openApp(context);
        for (int id : new int[]{R.id.widget_root, R.id.widget_previous, R.id.widget_play, R.id.widget_next}) {
            views.setOnClickPendingIntent(id, open);
        }
        push(context, views);
    }

    private static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // This is false when no manager is available or none of this provider's widgets is placed,
        // which lets show and idle skip the work.
        return manager != null && manager.getAppWidgetIds(new ComponentName(context, NowPlayingWidget.class)).length > 0;
    }

    private static void push(Context context, RemoteViews views) {
        // WidgetGlass.apply runs on the views before they are sent, and the update replaces the
        // views of every instance of this provider.
        WidgetGlass.apply(context, views);
        AppWidgetManager.getInstance(context)
                .updateAppWidget(new ComponentName(context, NowPlayingWidget.class), views);
    }

    private static PendingIntent button(Context context, String action) {
        Intent intent = new Intent(context, NowPlayingWidget.class).setAction(action);
        // Using each action's hashCode as the request code gives each button its own
        // PendingIntent.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openApp(Context context) {
        // This throws if the package has no launch intent, rather than binding a null tap target.
        Intent launch = Objects.requireNonNull(
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        return PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
