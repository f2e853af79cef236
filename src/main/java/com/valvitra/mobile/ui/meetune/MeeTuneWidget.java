/*
 * Keeps one static snapshot of what the MeeTune home-screen widgets show and repaints both the
 * square and the pill flavor from it. Live playback comes in through show(). idle() rebuilds a
 * frame from the saved resume state, loads its cover on a background thread and redraws once the
 * cover arrives. draw() skips a repaint when the snapshot has not changed, then push() builds a
 * RemoteViews for each flavor that has instances placed. Button taps come back as broadcasts to
 * onReceive, which either toggles shuffle or forwards to the transport controls of the
 * NowPlayingWidget session, picking play or pause from sPlaying.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.playback.NowPlayingWidget;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

/** Two widgets served by one provider: a square card and a pill. Transport buttons are routed to the
 *  media session exposed by {@link NowPlayingWidget}. */
public class MeeTuneWidget extends AppWidgetProvider {

    /** what to draw. {@code [title, artist, cover, playing, online]}, or {@code {null}} for the blank frame. */
    private static Object[] sShown;
    /**
     * Root click target while a live track is shown; show() sets it, and refresh() and push()
     * reuse it only for snapshots whose fifth element is true.
     */
    private static PendingIntent sOpen;

    /** whether the live session is playing; decides between pause and play */
    private static boolean sPlaying;

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // The ids are not used: refresh() repaints every instance of both flavors through their
        // component names.
        refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call lets AppWidgetProvider route its standard broadcasts, such as the
        // update that reaches onUpdate, before the custom actions are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_SHUFFLE.equals(action)) {
            // Shuffle is not part of the snapshot, so refresh() has to clear sShown to force the
            // repaint that changes the shuffle tint.
            MeeTune.setShuffle(context, !MeeTune.shuffle(context));
            refresh(context);
            return;
        }
        if (!ACTION_PREVIOUS.equals(action) && !ACTION_PLAY_PAUSE.equals(action) && !ACTION_NEXT.equals(action))
            return;

        MediaSessionCompat session = NowPlayingWidget.session();
        // no session to control - fall back to the idle frame
        if (session == null) {
            idle(context);
            return;
        }
        // Play or pause is chosen from sPlaying, the flag last passed to show(), not from the
        // controller's state; idle() resets it to false, so a tap after idling always sends play.
        MediaControllerCompat.TransportControls t = session.getController().getTransportControls();
        if (ACTION_PREVIOUS.equals(action)) t.skipToPrevious();
        else if (ACTION_NEXT.equals(action)) t.skipToNext();
        else if (sPlaying) t.pause();
        else t.play();
    }

    /** repaint whatever was last on screen */
    public static void refresh(Context ctx) {
        Object[] s = sShown;
        sShown = null; // so draw() doesn't skip it as unchanged
        // A blank frame (length 1) and a resume frame (s[4] false) both go back through idle(),
        // which rereads the saved state rather than reusing the old array.
        if (s == null || s.length == 1 || !(boolean) s[4]) idle(ctx);
        else show(ctx, (String) s[0], (String) s[1], (Bitmap) s[2], (boolean) s[3], sOpen);
    }

    /** something's playing */
    public static void show(Context ctx, String title, String artist, Bitmap art, boolean playing,
                            PendingIntent open) {
        // Both fields are stored before draw(), so onReceive and refresh() see them even when
        // draw() returns early because nothing changed or no widget is placed.
        sPlaying = playing;
        sOpen = open;
        draw(ctx, new Object[]{title, artist, art, playing, true});
    }

    /** nothing live - show the saved resume state, if any */
    public static void idle(Context ctx) {
        sPlaying = false;
        // With no widget on the desktop this returns before reading prefs or starting a cover
        // load.
        if (!hasWidgets(ctx)) return;
        JSONObject resume = MeeTune.resumeState(ctx);
        if (resume == null) {
            draw(ctx, new Object[]{null});
            return;
        }

        String art = resume.optString("art", null);
        // The cached cover is reused only for the same URL; otherwise the first frame draws
        // without a cover and shows the placeholder until the load below lands.
        Bitmap cached = Objects.equals(art, sIdleArtUrl) ? sIdleArt : null;
        draw(ctx, new Object[]{resume.optString("t"), resume.optString("a"),
                cached, false, false});
        // load the cover off the main thread, then redraw if the widget is still idle
        if (cached == null && art != null) {
            final Context app = ctx.getApplicationContext();
            final String url = art;
            new Thread(() -> {
                try {
                    // submit(...).get() blocks until the bitmap is decoded, which is why it runs
                    // on its own thread; 360 matches the width the square scales covers to.
                    Bitmap cover = Glide.with(app).asBitmap().load(url).submit(360, 360).get();
                    // The cache fields and sShown are only touched on the main thread, where every
                    // other caller of draw() runs.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        sIdleArtUrl = url;
                        sIdleArt = cover;
                        // a live track can have taken over while the cover was in flight
                        Object[] shown = sShown;
                        // idle() now finds the URL in the cache and draws with the cover; a live
                        // snapshot (s[4] true) or a blank frame is left alone.
                        if (shown != null && shown.length > 1 && !(boolean) shown[4]) idle(app);
                    });
                } catch (Exception e) {
                    // The cache stays unchanged, so the next idle() call starts the load again.
                    Log.w("MeeTuneWidget", "cover: " + e);
                }
            }, "MeeTuneWidget").start();
        }
    }

    private static void draw(Context ctx, Object[] s) {
        // Arrays.equals compares element by element with equals, so pushing the same title,
        // artist, cover and flags again costs nothing; sShown changes only when a repaint happens.
        if (Arrays.equals(s, sShown) || !hasWidgets(ctx)) return;
        sShown = s;

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        push(ctx, mgr, Square.class, R.layout.widget_meetune_square, s);
        push(ctx, mgr, Pill.class, R.layout.widget_meetune_pill, s);
    }

    private static void push(Context ctx, AppWidgetManager mgr, Class<?> provider, int layout, Object[] s) {
        ComponentName name = new ComponentName(ctx, provider);
        if (mgr.getAppWidgetIds(name).length == 0) return; // nobody of this flavor on the desktop

        RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
        boolean square = provider == Square.class;
        // live means any track frame, live or resumed, and live2 only a live session; a resume
        // frame {t, a, cover, false, false} gives live true, live2 false and playing false, so it
        // draws the play icon and its buttons open the resume shortcut.
        boolean live = s.length > 1;
        boolean live2 = live && (boolean) s[4];
        boolean playing = live && (boolean) s[3];

        views.setTextViewText(R.id.mt_widget_title,
                live ? (String) s[0] : ctx.getString(R.string.meetune_name));
        views.setTextViewText(R.id.mt_widget_artist,
                live ? Objects.toString(s[1], "") : ctx.getString(R.string.widget_nothing_playing));

        // the square shows the cover scaled, the pill a round crop; without a cover each shows its placeholder
        Bitmap art = live ? (Bitmap) s[2] : null;
        if (art != null)
            views.setImageViewBitmap(R.id.mt_widget_art, square ? scaled(art, 360) : round(art, 160));
        else views.setImageViewResource(R.id.mt_widget_art,
                square ? android.R.color.transparent : R.drawable.bg_meetune_widget_art);

        views.setImageViewResource(R.id.mt_widget_play,
                playing ? R.drawable.ic_meetune_pause : R.drawable.ic_meetune_play);
        // shuffle is tinted with the link color while on
        views.setInt(R.id.mt_widget_shuffle, "setColorFilter", ContextCompat.getColor(ctx,
                MeeTune.shuffle(ctx) ? R.color.mobile_color_link : R.color.mobile_color_on_surface));

        // glass percentage mapped to a 0..255 image alpha
        int s255 = Math.round(glass(ctx) * 2.55f);
        views.setInt(R.id.mt_widget_glass, "setImageAlpha", s255);
        // On the square the cover and the scrim fade with the glass as well; the pill applies it
        // to the glass layer only.
        if (square) {
            views.setInt(R.id.mt_widget_art, "setImageAlpha", s255);
            views.setInt(R.id.mt_widget_scrim, "setImageAlpha", s255);
        }

        PendingIntent open = live2 && sOpen != null ? sOpen : AppShortcuts.open(ctx, "meetune");
        views.setOnClickPendingIntent(R.id.mt_widget_root, open);
        if (live2) {
            views.setOnClickPendingIntent(R.id.mt_widget_previous, button(ctx, ACTION_PREVIOUS));
            views.setOnClickPendingIntent(R.id.mt_widget_play, button(ctx, ACTION_PLAY_PAUSE));
            views.setOnClickPendingIntent(R.id.mt_widget_next, button(ctx, ACTION_NEXT));
        } else {
            // no live session - the buttons open the app, resuming the last track when one is known
            PendingIntent resume = live ? AppShortcuts.open(ctx, "meetune_resume") : open;
            views.setOnClickPendingIntent(R.id.mt_widget_previous, resume);
            views.setOnClickPendingIntent(R.id.mt_widget_play, resume);
            views.setOnClickPendingIntent(R.id.mt_widget_next, resume);
        }
        // Shuffle always broadcasts, so it works even with no live session.
        views.setOnClickPendingIntent(R.id.mt_widget_shuffle, button(ctx, ACTION_SHUFFLE));
        // Updating by component name replaces the views on every placed instance of this flavor at
        // once.
        mgr.updateAppWidget(name, views);
    }

    /** 0..100 = the user's glass */
    static final int DEFAULT_GLASS = 63;

    static int glass(Context ctx) {
        return MeeTune.prefs(ctx).getInt("widget_glass", DEFAULT_GLASS);
    }

    static void setGlass(Context ctx, int pct) {
        MeeTune.prefs(ctx).edit().putInt("widget_glass", pct).apply();

        // SharedPreferences updates its in-memory value before apply() writes to disk, so the
        // glass() call inside refresh() already reads the new percentage.
        refresh(ctx.getApplicationContext());
    }

    private static boolean hasWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        return mgr != null && (mgr.getAppWidgetIds(new ComponentName(ctx, Square.class)).length > 0
                || mgr.getAppWidgetIds(new ComponentName(ctx, Pill.class)).length > 0);
    }

    /** scales to the given width, keeping the aspect ratio */
    private static Bitmap scaled(Bitmap src, int size) {
        // A 640x480 cover becomes 360x270 (480 * 360 / 640); Math.max(1, ...) keeps a very wide
        // source from getting a zero height.
        return Bitmap.createScaledBitmap(src, size, Math.max(1, src.getHeight() * size / src.getWidth()), true);
    }

    /** center-cropped square clipped to a circle of the given size on a transparent bitmap */
    static Bitmap round(Bitmap src, int size) {
        // A 300x200 source gives edge 200 and a crop starting at x 50, y 0; it is then scaled to
        // size and drawn as a circle of radius size / 2.
        int edge = Math.min(src.getWidth(), src.getHeight());
        Bitmap sq = Bitmap.createBitmap(src, (src.getWidth() - edge) / 2, (src.getHeight() - edge) / 2,
                edge, edge);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setShader(new BitmapShader(Bitmap.createScaledBitmap(sq, size, size, true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, p);
        return out;
    }

    /** one broadcast shape serves both flavors; the request code differs per action */
    private static PendingIntent button(Context ctx, String action) {
        // Every flavor's buttons target Square, so a tap on either flavor reaches the same
        // onReceive; each action gets its own request code, and FLAG_UPDATE_CURRENT refreshes an
        // intent that already exists.
        Intent i = new Intent(ctx, Square.class).setAction(action);
        return PendingIntent.getBroadcast(ctx, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The empty subclasses give each flavor its own component name, which push() and hasWidgets()
     * use to find and update its instances.
     */
    public static class Square extends MeeTuneWidget {}
    public static class Pill extends MeeTuneWidget {}

    private static final String ACTION_PLAY_PAUSE = "io.example.meetube.meetune.widget.PLAY_PAUSE";
    private static final String ACTION_PREVIOUS = "io.example.meetube.meetune.widget.PREVIOUS";
    private static final String ACTION_NEXT = "io.example.meetube.meetune.widget.NEXT";
    private static final String ACTION_SHUFFLE = "io.example.meetube.meetune.widget.SHUFFLE";

    private static String sIdleArtUrl;
    private static Bitmap sIdleArt;
}
