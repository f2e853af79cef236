/*
 * Resolves channel avatar URLs in the background and caches them, and draws a pulsing coloured
 * disc for channels whose avatar is still unknown. fetch collects waiters per key in sPending,
 * then hands one lookup to the LIFO worker pool, optionally after a delay. The worker runs lookup,
 * which posts a search and walks the JSON with find and avatarIfMatch. The result goes back to the
 * main thread, which clears the pending entry, records definite misses in sMissing or stores hits
 * through put, and then calls every waiter. get reads the same id-then-name keys that put writes.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel icons looked up by channel id or name through an InnerTube search,
 * cached in shared preferences, with a generated placeholder for channels
 * whose avatar is not known.
 */
public final class ChannelAvatars {
    /** Tells whether a caller still wants its avatar when the lookup runs. */
    public interface Wanted {
        /**
         * Called on a fetcher thread just before the network call, not on the main thread.
         */
        boolean wanted();
    }

    private static final String PREFS = "meetube_channel_avatars";
    /**
     * Only requests with viewport false wait this long before being queued.
     */
    private static final long FETCH_DELAY_MS = 150;
    /**
     * Six fixed threads at background priority; execute queues work only when all six are busy,
     * and the unbounded deque never rejects it.
     */
    private static final ExecutorService sFetcher =
            new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS,
                    new LinkedBlockingDeque<Runnable>() {
                        // Newest requests are queued at the head and run first.
                        @Override public boolean offer(Runnable r) { return offerFirst(r); }
                    },
                    r -> {
                        Thread t = new Thread(() -> {
                            android.os.Process.setThreadPriority(
                                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            r.run();
                        }, "ChannelAvatars");
                        t.setDaemon(true);
                        return t;
                    });
    /** Keys with a fetch pending or in flight; callbacks piggyback on them. */
    private static final Map<String, List<Object[]>> sPending = new HashMap<>();
    /** Keys already proven to have no avatar: never look those up again. */
    private static final Set<String> sMissing = new HashSet<>();
    /**
     * Delayed scheduling and result delivery both go through this, so the sPending and sMissing
     * updates after a lookup run on the main thread.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Built lazily by the first lookup on a worker thread and reused after that.
     */
    private static OkHttpClient sHttp;

    /**
     * Filled lazily from the application context by prefs().
     */
    private static SharedPreferences sPrefs;

    /**
     * Resolve a channel's icon by id (when it is a UC… id) or else by name and
     * deliver it via {@code cb} on the main thread. The lookup is skipped if no
     * waiter is still {@code wanted}. A hit is stored under both the id and the
     * name key; concurrent requests for a key piggyback on one queued lookup.
     */
    public static void fetch(Context ctx, String channelId, String channelName,
            Wanted wanted, Callback cb, boolean viewport) {
        // Only a value starting with "UC" counts as an id, so "UCabc" is used as the key but
        // "@foo" falls back to the trimmed name.
        String id = channelId != null && channelId.startsWith("UC") ? channelId : null;
        String key = id != null ? id : (channelName != null ? channelName.trim() : "");
        // A blank key can't be searched, and a key in sMissing already got an answer with no
        // match, so neither gets a callback.
        if (key.isEmpty() || sMissing.contains(key)) return;
        // sPending holds a list only while a lookup for that key is scheduled or running, so a
        // second caller just joins it.
        List<Object[]> waiters = sPending.get(key);
        if (waiters != null) {
            synchronized (waiters) {
                waiters.add(new Object[] { wanted, cb });
            }
            return;
        }
        List<Object[]> mine = new ArrayList<>();
        mine.add(new Object[] { wanted, cb });
        sPending.put(key, mine);
        // The application context is captured so the delayed work doesn't hold the caller's
        // context.
        Context app = ctx.getApplicationContext();
        // Requests outside the viewport are delayed before being queued.
        sMain.postDelayed(() -> sFetcher.execute(() -> {
            // Only spend a lookup when some waiter still wants the avatar.
            boolean wantAny = false;
            // Iterates a copy because more waiters can be appended to mine on the main thread
            // while this check runs.
            List<Object[]> snapshot;
            synchronized (mine) {
                snapshot = new ArrayList<>(mine);
            }
            for (Object[] w : snapshot) {
                wantAny |= ((Wanted) w[0]).wanted();
            }
            // When nobody wants the avatar, url stays null, which is treated like a transient
            // failure, so a later fetch can try again.
            String url = wantAny ? lookup(key, id, channelName) : null;
            Log.d("ChannelAvatars", "lookup " + key + ": " +
                    (!wantAny ? "not wanted"
                    : url == null ? "no answer" : url.isEmpty() ? "no match" : "found " + url));

            // Delivery on the main thread keeps every change to sPending and sMissing on one
            // thread.
            sMain.post(() -> {
                // Removed before any outcome is handled, so the next fetch for this key starts a
                // new lookup instead of joining a finished list.
                sPending.remove(key);
                if (url == null) return; // transient: a later request may retry
                if (url.isEmpty()) {
                    sMissing.add(key);
                    return;
                }
                // Stored under the raw channelId, which can be non-UC, and under the name, so get
                // finds it either way.
                put(app, channelId, channelName, url);
                // Waiters that joined after the wanted check still get the URL, because the list
                // is read here on the main thread.
                for (Object[] w : mine) {
                    ((Callback) w[1]).onAvatar(url);
                }
            });
        }), viewport ? 0 : FETCH_DELAY_MS);
    }

    /** One MWEB InnerTube search for the key; returns the avatar of the matching
     *  channel renderer. "" = answered but no match, null = transient error. */
    private static String lookup(String key, String id, String name) {
        // Every exception, including JSON and network errors, ends up in the catch and counts as
        // transient.
        try {
            if (sHttp == null) {
                sHttp = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();
            }
            // The query is the key, so it is the UC id when one is known and otherwise the trimmed
            // name.
            JSONObject body = new JSONObject()
                    .put("context", new JSONObject()
                            .put("client",
                                 new JSONObject()
                                    .put("clientName", "MWEB")
                                    .put("clientVersion", "2.20251015.01.00")
                                    .put("hl", "en")))
                    .put("query", key)
                    .put("params", "EgIQAg==");
            Request req = new Request.Builder()
                    .url("https://www.youtube.com/youtubei/v1/search?prettyPrint=false")
                    .post(RequestBody.create(body.toString(),
                            MediaType.get("application/json")))
                    .build();
            // try-with-resources closes the response body on every path.
            try (Response resp = sHttp.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    Log.w("ChannelAvatars", "lookup " + key + ": HTTP " + resp.code());
                    return null;
                }
                // A body that isn't JSON throws and returns null below; valid JSON with no
                // matching renderer gives "".
                String hit = find(new JSONObject(resp.body().string()), id, name);
                if (hit != null) return hit;
                return "";
            }
        } catch (Exception e) {
            Log.w("ChannelAvatars", "lookup " + key + ": " + e);
            return null;
        }
    }

    /** The avatar of the first channel renderer matching the id — or, with no
     *  id, whose display name matches. Renderers whose key ends in
     *  "hannelRenderer" are checked and not searched further. */
    private static String find(Object node, String id, String name) {
        // Depth-first search in key order; the first matching renderer wins.
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.opt(k);
                // A renderer is only tested, never descended into, so a non-matching renderer
                // can't yield an avatar from its children.
                if (k.endsWith("hannelRenderer") && v instanceof JSONObject) {
                    String hit = avatarIfMatch((JSONObject) v, id, name);
                    if (hit != null) return hit;
                } else {
                    String hit = find(v, id, name);
                    if (hit != null) return hit;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                String hit = find(a.opt(i), id, name);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Returns the renderer's thumbnail URL only when the renderer matches by id, or by title when
     * no id is given.
     */
    private static String avatarIfMatch(JSONObject cr, String id, String name) {
        boolean match;
        if (id != null) {
            match = id.equals(cr.optString("channelId"));
        } else {
            JSONObject titleObj = cr.optJSONObject("title");
            // The title is simpleText followed by all runs texts, e.g. runs "Foo" and " Bar" give
            // "Foo Bar", which then matches the name " foo bar" after trimming and case folding.
            String title = titleObj == null ? "" : titleObj.optString("simpleText", "");
            JSONArray runs = titleObj != null ? titleObj.optJSONArray("runs") : null;
            for (int i = 0; runs != null && i < runs.length(); i++) {
                title += (runs.optJSONObject(i) != null) ? runs.optJSONObject(i).optString("text") : "";
            }
            match = name != null && title.trim().equalsIgnoreCase(name.trim());
        }
        JSONObject thumbObj = cr.optJSONObject("thumbnail");
        JSONArray thumbs = thumbObj != null ? thumbObj.optJSONArray("thumbnails") : null;
        if (match && thumbs != null && thumbs.length() != 0) {
            // Takes the last entry in the thumbnails array.
            String url = thumbs.optJSONObject(thumbs.length() - 1).optString("url", "");
            if (url.startsWith("//")) return "https:" + url;
            if (url.startsWith("http")) return url;
        }
        return null;
    }

    /**
     * Invoked on the main thread once for each waiter, and only with a non-empty URL.
     */
    public interface Callback {
        void onAvatar(String url);
    }

    private ChannelAvatars() {}

    /**
     * The first caller's application context fixes the preferences instance for the whole process.
     */
    private static SharedPreferences prefs(Context ctx) {
        if (sPrefs == null) {
            sPrefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    /** Remember a freshly learned avatar under both the channel id and the name. */
    public static void put(Context ctx, String channelId, String channelName, String url) {
        // Ignores anything that isn't an http(s) URL, so "" or "//x" is never stored.
        if (ctx == null || TextUtils.isEmpty(url) || !url.startsWith("http")) return;
        String idKey = idKey(channelId), nameKey = nameKey(channelName);
        SharedPreferences.Editor ed = null;
        for (String key : new String[] { idKey, nameKey }) {
            // Skips a key that already holds this URL, so an unchanged avatar opens no editor and
            // causes no write.
            if (key != null && !url.equals(prefs(ctx).getString(key, null))) {
                if (ed == null) ed = prefs(ctx).edit();
                ed.putString(key, url);
            }
        }
        // apply() writes asynchronously; at most one commit per call, covering both keys.
        if (ed != null) ed.apply();
    }

    /** The cached avatar for a channel (by id, then by name), or null. */
    public static String get(Context ctx, String channelId, String channelName) {
        // The id key is tried first; the name key is only a fallback when there is no id or no
        // entry for it.
        String idKey = idKey(channelId);
        String url = idKey != null ? prefs(ctx).getString(idKey, null) : null;
        if (url == null) {
            String nameKey = nameKey(channelName);
            if (nameKey != null) url = prefs(ctx).getString(nameKey, null);
        }
        return url;
    }

    /** The namespaced id key, or null for a missing/blank id. */
    private static String idKey(String id) {
        // "id:" and "name:" prefixes keep the two key spaces from colliding in one preferences
        // file.
        return TextUtils.isEmpty(id) ? null : "id:" + id;
    }

    /** The namespaced name key (trimmed, lower-cased), or null for blank. */
    private static String nameKey(String name) {
        // " My Channel " and "my channel" both map to "name:my channel", so case and surrounding
        // spaces don't split the cache.
        return TextUtils.isEmpty(name) ? null : "name:" + name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A generated orb for channels with no known avatar: the seed picks a hue;
     * the orb pulses for a few seconds and then stays still, so a scrolled grid
     * does not keep redrawing.
     */
    public static Drawable placeholder(String seed) {
        // Each call returns a new drawable whose pulse starts now.
        return new OrbDrawable(seed);
    }

    private static final class OrbDrawable extends Drawable {
        private static final long PERIOD_MS = 1400; // full in/out cycle
        private static final long PULSE_MS = 6000; // pulse for this long, then rest
        private final Paint mBlur = new Paint(Paint.ANTI_ALIAS_FLAG); // the colour field
        private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG); // the glow pass
        private final Paint mShine = new Paint(Paint.ANTI_ALIAS_FLAG); // top-left surface glare
        private final Paint mRim = new Paint(Paint.ANTI_ALIAS_FLAG); // crisp translucent rim
        private final float mHue;
        private final long mStart;
        private int mAlpha = 255;

        OrbDrawable(String seed) {
            String name = seed != null ? seed.trim() : "";
            int h = name.hashCode();
            // h % 360 lies between -359 and 359, so abs gives a hue from 0 to 359; e.g. h = -725
            // gives -5, then 5.
            mHue = Math.abs(h % 360);
            // The pulse clock starts at construction, not at first draw.
            mStart = SystemClock.uptimeMillis();
            mRim.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onBoundsChange(Rect b) {
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f;
            // HSVToColor's first argument is the alpha, so the main colour is mostly opaque and
            // the second colour, shifted 50°, is about half transparent.
            int primary = Color.HSVToColor(230, new float[] { mHue, 0.60f, 1.0f });
            int secondary = Color.HSVToColor(120, new float[] { (mHue + 50) % 360, 0.55f, 0.60f });
            mBlur.setShader(new RadialGradient(cx - r * 0.30f, cy + r * 0.25f,
                    r * 1.20f, primary, secondary, Shader.TileMode.CLAMP));
            int glow = Color.HSVToColor(170, new float[] { (mHue + 70) % 360, 0.50f, 1.0f });
            mGlow.setShader(new RadialGradient(cx + r * 0.40f, cy - r * 0.20f,
                    r * 0.80f, glow, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            mShine.setShader(new RadialGradient(cx - r * 0.35f, cy - r * 0.45f, r * 0.70f,
                    0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            // Shaders depend on centre and radius, so they are rebuilt here for every bounds
            // change; with r = 40 the rim is 2.4 px.
            mRim.setStrokeWidth(Math.max(1f, r * 0.06f));
            // Translucent highlight.
            mRim.setColor(0x40FFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f;
            // k runs from 0.75 to 1: at t = 0 cos is 1, so k = 0.75, and at t = 700 (half a
            // period) cos is -1, so k = 1.0.
            long t = SystemClock.uptimeMillis() - mStart;
            float k = 1f;                                  // resting: full, still
            if (t < PULSE_MS) {
                double phase = t * 2 * Math.PI / PERIOD_MS;
                k = 0.75f + 0.25f * (float) (0.5 - 0.5 * Math.cos(phase));
            }
            mBlur.setAlpha(Math.round(mAlpha * k));
            mGlow.setAlpha(Math.round(mAlpha * k));
            mShine.setAlpha(Math.round(mAlpha * k));
            // Paint.setAlpha replaces the 0x40 from onBoundsChange, so this rebuilds it scaled by
            // k and mAlpha: 64 at full alpha with k = 1.
            mRim.setAlpha(Math.round(k * 64f * mAlpha / 255f));
            canvas.drawCircle(cx, cy, r, mBlur);           // colour field
            canvas.save();                                 // glow pass, clipped to the disc
            Path p = new Path();
            p.addCircle(cx, cy, r, Path.Direction.CW);
            canvas.clipPath(p);
            canvas.drawCircle(cx, cy, r, mGlow);
            canvas.restore();
            canvas.drawCircle(cx, cy, r, mShine);          // top-left surface glare
            // Inset by half the stroke so the outer edge of the rim lies exactly on radius r,
            // inside the bounds.
            canvas.drawCircle(cx, cy, r - mRim.getStrokeWidth() / 2f, mRim); // crisp rim
            // Keep animating only while pulsing.
            if (t < PULSE_MS && getCallback() != null) invalidateSelf();
        }

        /**
         * Stored and applied through the paints on the next draw rather than kept on the paints
         * directly.
         */
        @Override public void setAlpha(int alpha) { mAlpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { mBlur.setColorFilter(cf); }
        /**
         * Translucent because every layer, including the main colour, is partly transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** A 280 ms crossfade for image loads. */
    public static final DrawableTransitionOptions FADE =
            DrawableTransitionOptions.withCrossFade(
                    new DrawableCrossFadeFactory
                            .Builder(280).setCrossFadeEnabled(true).build());
}
