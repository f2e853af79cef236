/*
 * Turns the state of the current player into a JSON activity string and publishes it through a
 * reflectively created add-on presence object. update() chooses which player owns the presence,
 * builds the activity and debounces send() on the main thread. send() skips unchanged activities,
 * opens the presence object on demand, and clears it when nothing plays, closing it after five
 * idle minutes. All static state is read and written from main-thread callbacks, and restart() and
 * refresh() let DiscordAddon push sign-in and setting changes.
 */
package com.valvitra.mobile.discord;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.ui.meetune.MeeTune;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Discord Rich Presence bridge.
 *
 * Turns playback state into a JSON activity and hands it to the add-on to publish or clear.
 */
public final class DiscordPresence {
    private static final String TAG = "DiscordPresence";
    static final String MEETUBE_APP_ID = "YOUR_MEETUBE_DISCORD_APP_ID";
    static final String MEETUNE_APP_ID = "YOUR_MEETUNE_DISCORD_APP_ID";
    private static final long DEBOUNCE_MS = 1000;
    private static final long IDLE_CLOSE_MS = 300_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable SEND = DiscordPresence::send;
    private static final Runnable IDLE_CLOSE = DiscordPresence::close;
    /**
     * Held weakly so a released player controller is not kept alive by this class.
     */
    private static WeakReference<Media3PlayerController> sPlayer = new WeakReference<>(null);
    private static Context sContext;
    private static Object sPresence;
    private static String sPending;
    private static String sSent;
    private static String sLiveId;
    private static long sLiveStart;

    private DiscordPresence() {
    }

    public static void update(Context context, Media3PlayerController player) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        Media3PlayerController owner = sPlayer.get();
        // A different player takes over only if there is no owner, the owner is paused, or the new
        // player is playing; a paused second player cannot replace one that is playing.
        if (owner == null || owner == player || !owner.isPlaying() || player.isPlaying()) {
            sPlayer = new WeakReference<>(player);
            if (!DiscordAddon.signedIn(sContext)) {
                return;
            }
            sPending = activity(player);
            // Each call cancels the pending send and reposts it, so a burst of updates within a
            // second publishes only the last activity.
            MAIN.removeCallbacks(SEND);
            MAIN.postDelayed(SEND, DEBOUNCE_MS);
        }
    }

    static void refresh() {
        Media3PlayerController player = sPlayer.get();
        if (player != null && sContext != null) {
            update(sContext, player);
        }
    }

    static void restart() {
        // Runs on the main thread; closing first makes the next send create a new presence object
        // with the current token.
        MAIN.post(() -> {
            close();
            refresh();
        });
    }

    private static String activity(Media3PlayerController player) {
        Video video = player.getVideo();
        // A null activity means the presence should be cleared.
        if (video == null || video.videoId == null || !player.isPlaying()) {
            return null;
        }
        boolean isMusic = MeeTune.isMusic(video);
        if (isMusic ? !DiscordAddon.music(sContext) : !DiscordAddon.videos(sContext)) {
            return null;
        }
        // A non-positive speed is treated as 1 so the time math below never divides by zero or a
        // negative.
        float speed = player.getSpeed() > 0 ? player.getSpeed() : 1f;
        long now = System.currentTimeMillis();
        try {
            String title = video.title != null ? video.title : "";
            boolean regularSpeed = speed == 1f;
            String details = regularSpeed ? title : title + String.format(Locale.ROOT, " [%.2fx]", speed);
            JSONObject json = new JSONObject()
                    .put("type", isMusic ? "listening" : "watching")
                    .put("appId", isMusic ? MEETUNE_APP_ID : MEETUBE_APP_ID)
                    .put("name", isMusic ? "MeeTune" : "MeeTube")
                    .put("details", details)
                    .put("state", video.getAuthor() != null ? video.getAuthor() : "")
                    .put("image", video.cardImageUrl != null && video.cardImageUrl.startsWith("https://")
                            ? video.cardImageUrl
                            : "https://i.ytimg.com/vi/" + video.videoId + "/hqdefault.jpg")
                    .put("url", (isMusic ? "https://music.youtube.com/watch?v=" : "https://www.youtube.com/watch?v=")
                            + video.videoId)
                    .put("button", sContext.getString(isMusic ? R.string.discord_button_listen
                            : R.string.discord_button_watch));
            if (video.isLive) {
                // A live stream keeps the time it was first seen, so its start stays fixed until
                // the video id changes.
                if (!video.videoId.equals(sLiveId)) {
                    sLiveId = video.videoId;
                    sLiveStart = now;
                }
                json.put("start", sLiveStart);
            } else {
                // Rounded to whole seconds so position jitter leaves the JSON unchanged; for
                // example, now 1,000,000,500 ms, position 60,000 ms and speed 2 give 999,970,500,
                // which rounds to 999,971,000.
                long start = Math.round((now - (player.getPositionMs() / (double) speed)) / 1000.0) * 1000;
                json.put("start", start);
                long duration = player.getDurationMs();
                if (duration > 0) {
                    // Duration is also scaled by speed: 300,000 ms at speed 2 ends 150,000 ms
                    // after the start.
                    json.put("end", start + Math.round(duration / speed / 1000.0) * 1000);
                }
            }
            return json.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void send() {
        String activity = sPending;
        // Identical activities are skipped, which is why the timestamps are rounded.
        if (java.util.Objects.equals(activity, sSent)) {
            return;
        }
        if (activity == null) {
            sSent = null;
            if (sPresence != null) {
                invoke("clear");
            }
            MAIN.removeCallbacks(IDLE_CLOSE);
            // The presence object is closed only after five idle minutes, so a short pause does
            // not reopen the connection.
            MAIN.postDelayed(IDLE_CLOSE, IDLE_CLOSE_MS);
            return;
        }
        MAIN.removeCallbacks(IDLE_CLOSE);
        if (sPresence == null && !open()) {
            // sSent stays unchanged on failure, so the next non-empty activity tries to open
            // again.
            return;
        }
        sSent = activity;
        invoke("publish", activity);
    }

    private static boolean open() {
        Class<?> entry = DiscordAddon.entry(sContext);
        // Both an entry class and a readable token are needed; without either, nothing is
        // published.
        String token = entry != null ? DiscordAddon.token(sContext) : null;
        if (token == null) {
            return false;
        }
        try {
            sPresence = entry.getConstructor(String.class, String.class)
                    .newInstance(token, Build.DEVICE);
            return true;
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "could not start", e);
            return false;
        }
    }

    private static void close() {
        MAIN.removeCallbacks(IDLE_CLOSE);
        if (sPresence != null) {
            invoke("close");
        }
        sPresence = null;
        // Resetting sSent makes the next activity publish even if it equals the last one.
        sSent = null;
    }

    private static void invoke(String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            // Callers check sPresence for null first; all parameters are typed as String.
            sPresence.getClass().getMethod(name, types).invoke(sPresence, (Object[]) args);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, name + " failed", e);
        }
    }
}
