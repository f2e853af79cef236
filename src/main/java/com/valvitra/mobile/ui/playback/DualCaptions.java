/*
 * Fetches the selected caption track as json3 timed text, keeps each line's start and end times
 * beside a parallel array of translated texts, and answers currentText from the playhead.
 * setTracks and onTracksChanged supply the track list and the player's chosen text format, and
 * both end in reload. reload builds a key from the source URL and the target language, and
 * restarts work only when that key changes. The fetch runs on Lyrics.POOL, the arrays are swapped
 * in on the main handler, and translate then fills mTexts batch by batch. Every stage re-checks
 * mKey, so results for a superseded track or language are dropped.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies a translated second caption line for the selected caption track. The track's timed text is fetched
 * as json3 (without any `tlang`), and its lines are translated {@link #BATCH} at a time, starting at the
 * playhead and then wrapping around to the beginning.
 */
public final class DualCaptions implements Player.Listener {

    static final int BATCH = 40;

    /**
     * Process-wide store of translated batches, keyed by target language plus the joined source
     * lines. Access order (the true flag) together with removeEldestEntry makes it an LRU capped
     * at 64 entries; worker threads share it, so every access is synchronized.
     */
    private static final Map<String, String[]> BATCHES = new LinkedHashMap<String, String[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String[]> entry) {
            return size() > 64;
        }
    };
    private static final String PREF = "dual_caption_language";
    /**
     * currentText looks this far past the playhead, so at 9800 ms a line starting at 10000 ms
     * already shows.
     */
    private static final long LOOKAHEAD_MS = 250;

    private final Context mContext;
    private final Player mPlayer;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private List<MediaSubtitle> mTracks;
    private Format mSelected;
    /**
     * Identity of the data held in the arrays (URL|target) or null; volatile because worker
     * threads compare against it to abandon stale work.
     */
    private volatile String mKey;
    /**
     * Parallel arrays indexed by caption line. An mTexts entry stays null until its batch arrives,
     * and lastStartedBy binary-searches mStarts, which parse fills in event order.
     */
    private long[] mStarts = {};
    private long[] mEnds = {};
    private String[] mTexts = {};

    public DualCaptions(Context context, Player player) {
        mContext = context.getApplicationContext();
        mPlayer = player;
    }

    public static String language(Context ctx) {
        return prefs(ctx).getString(PREF, "");
    }

    public static void setLanguage(Context ctx, String code) {
        prefs(ctx).edit().putString(PREF, code).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /**
     * Replaces the available tracks; reload then matches them against the format already selected.
     */
    public void setTracks(List<MediaSubtitle> tracks) {
        mTracks = tracks;
        reload();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Format selected = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSelected()) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) selected = group.getTrackFormat(i);
            }
        }
        mSelected = selected;
        reload();
    }

    /**
     * A live key that differs from mKey means the track or language changed without a reload
     * (setLanguage, for example), so this starts one and shows nothing rather than stale text.
     */
    public CharSequence currentText() {
        String key = key();
        if (key == null || !key.equals(mKey)) {
            reload();
            return null;
        }
        long now = mPlayer.getCurrentPosition();
        int index = lastStartedBy(now + LOOKAHEAD_MS);
        // The line must still be running at the real playhead, not at the lookahead time, so a gap
        // between lines yields null, as does an untranslated line.
        return index >= 0 && mEnds[index] > now ? mTexts[index] : null;
    }

    /**
     * Returns the last index whose start is at or before time, or -1 for none or an empty array.
     * With starts {0, 2000, 5000} and time 3000: mid 1 fits so lo becomes 2, then mid 2 fails, and
     * the result is 1.
     */
    private int lastStartedBy(long time) {
        int found = -1;
        for (int lo = 0, hi = mStarts.length - 1; lo <= hi; ) {
            int mid = (lo + hi) >>> 1;
            if (mStarts[mid] <= time) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    private void reload() {
        String key = key();
        // Null-safe equality: an unchanged key means the arrays are current or a fetch for them is
        // already running.
        if (key == null ? mKey == null : key.equals(mKey)) return;
        mKey = key;
        // Clearing before the fetch keeps currentText from showing the old track's lines while the
        // new one loads.
        mStarts = mEnds = new long[0];
        mTexts = new String[0];
        if (key == null) return;

        // Target, URL and position are captured on the calling thread; the worker uses only these
        // copies.
        String target = targetLanguage();
        String source = sourceUrl(selectedTrack());
        long position = mPlayer.getCurrentPosition();
        Lyrics.POOL.execute(() -> {
            List<long[]> spans = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            try {
                // On failure the arrays stay empty and mKey stays set, so there is no retry until
                // the key changes.
                parse(Lyrics.body(new Request.Builder().url(source).build()), spans, lines);
            } catch (Exception e) {
                Log.w(TAG, "fetch failed: " + e);
                return;
            }
            mMain.post(() -> {
                // Another reload replaced mKey during the fetch, so this result belongs to an old
                // selection.
                if (!key.equals(mKey)) return;
                mStarts = new long[spans.size()];
                mEnds = new long[spans.size()];
                for (int i = 0; i < spans.size(); i++) {
                    mStarts[i] = spans.get(i)[0];
                    mEnds[i] = spans.get(i)[1];
                }
                mTexts = new String[spans.size()];
                // Start at the batch containing the playhead, rounded down to a batch boundary.
                int start = Math.max(0, lastStartedBy(position));
                // lastStartedBy now searches the fresh mStarts using the position captured before
                // the fetch; -1, a playhead before the first line, is clamped to 0.
                Lyrics.POOL.execute(() -> translate(key, lines, start - start % BATCH, target));
            });
        });
    }

    /**
     * With 130 lines and startLine 80, the order is 80, 120, 0, 40. Batches run one after another
     * on this worker, and the loop stops at the first exception or null result, leaving later
     * lines untranslated.
     */
    private void translate(String key, List<String> lines, int startLine, String target) {
        List<Integer> order = new ArrayList<>();
        for (int s = startLine; s < lines.size(); s += BATCH) order.add(s); // ahead first...
        for (int s = 0; s < startLine; s += BATCH) order.add(s); // ...then the part we skipped
        for (int start : order) {
            if (!key.equals(mKey)) return;
            String[] result;
            try {
                result = translateBatch(lines.subList(start, Math.min(lines.size(), start + BATCH)), target);
            } catch (Exception e) {
                Log.w(TAG, "translate failed: " + e);
                return;
            }
            if (result == null) return;
            mMain.post(() -> {
                // Runs on the main thread. Along with the key check, the length check keeps a
                // batch out of arrays that a newer reload has resized.
                if (key.equals(mKey) && mTexts.length >= start + result.length) {
                    System.arraycopy(result, 0, mTexts, start, result.length);
                }
            });
        }
    }

    static String[] translateBatch(List<String> lines, String target) throws Exception {
        // The target is part of the key, so the same text in two languages is cached apart. The
        // lock is not held across the network call.
        String key = target + "\n" + join(lines);
        synchronized (BATCHES) {
            if (BATCHES.containsKey(key)) return BATCHES.get(key);
        }
        String[] result = translateLines(lines, target);
        synchronized (BATCHES) {
            BATCHES.put(key, result);
        }
        return result;
    }

    /**
     * Sends all lines as one newline-joined text and accepts the reply only if it splits back into
     * the same number of lines.
     */
    private static String[] translateLines(List<String> lines, String target) throws Exception {
        String out = CommentTranslator.translate(join(lines), target);
        if (out == null) return null;
        String[] parts = out.split("\n");
        if (parts.length == lines.size()) return parts;
        // The line count changed: translate each half separately until the lines match up.
        if (lines.size() == 1) return new String[]{out.replace('\n', ' ')};
        int half = lines.size() / 2;
        String[] a = translateLines(lines.subList(0, half), target);
        String[] b = translateLines(lines.subList(half, lines.size()), target);
        String[] merged = new String[lines.size()];
        for (int i = 0; i < merged.length; i++) {
            String[] part = i < half ? a : b;
            // A half that returned null falls back to its untranslated source lines, so merged
            // always has exactly lines.size() entries.
            merged[i] = part != null ? part[i < half ? i : i - half] : lines.get(i);
        }
        return merged;
    }

    private static String join(List<String> lines) {
        return TextUtils.join("\n", lines);
    }

    private String key() {
        String target = targetLanguage();
        String url = sourceUrl(selectedTrack());
        // URL|target, so changing either the track or the language yields a new key; null when
        // either is missing.
        return !target.isEmpty() && url != null ? url + "|" + target : null;
    }

    /**
     * When the selected track is itself a translation (its URL carries tlang), its own language is
     * the target. sourceUrl strips tlang, so the untranslated text is fetched and translated into
     * that language.
     */
    private String targetLanguage() {
        MediaSubtitle track = selectedTrack();
        String url = track != null ? track.getBaseUrl() : null;
        if (url != null && url.contains("&tlang=") && track.getLanguageCode() != null) {
            return track.getLanguageCode();
        }
        return language(mContext);
    }

    /**
     * Removes tlang and forces fmt=json3, keeping the ? or & before an existing fmt, or else
     * appends &fmt=json3. For example, ...?v=x&fmt=srv3&tlang=de becomes ...?v=x&fmt=json3.
     */
    private static String sourceUrl(MediaSubtitle track) {
        if (track == null || track.getBaseUrl() == null) return null;
        String url = track.getBaseUrl()
                .replaceAll("&tlang=[^&]*", "")
                .replaceAll("([?&])fmt=[^&]*", "$1fmt=json3");
        return url.contains("fmt=json3") ? url : url + "&fmt=json3";
    }

    /**
     * Matches case-insensitively by name against the format's language or label, then by format id
     * against the VSS id; the first match wins. Both fields are read once into locals.
     */
    private MediaSubtitle selectedTrack() {
        Format selected = mSelected;
        List<MediaSubtitle> tracks = mTracks;
        if (selected == null || tracks == null) return null;
        for (MediaSubtitle track : tracks) {
            String name = track != null ? track.getName() : null;
            if (name != null && (name.equalsIgnoreCase(selected.language) || name.equalsIgnoreCase(selected.label))) {
                return track;
            }
        }
        for (MediaSubtitle track : tracks) {
            if (track != null && selected.id != null && selected.id.equals(track.getVssId())) return track;
        }
        return null;
    }

    /**
     * Joins the utf8 text of each event's segs into one line, turning '>>' and newlines into
     * spaces, collapsing whitespace and trimming. Events without segs or with blank text are
     * skipped, so spans and lines stay the same length. A missing tStartMs or dDurationMs reads as
     * 0.
     */
    private static void parse(String body, List<long[]> spans, List<String> lines) throws Exception {
        JSONArray events = new JSONObject(body).optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            JSONArray segs = event != null ? event.optJSONArray("segs") : null;
            if (segs == null) continue;
            var line = new StringBuilder();
            for (int j = 0; j < segs.length(); j++) {
                JSONObject seg = segs.optJSONObject(j);
                if (seg != null) line.append(seg.optString("utf8"));
            }
            String text = line.toString().replace(">>", " ").replace('\n', ' ').replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) continue;
            long start = event.optLong("tStartMs");
            spans.add(new long[]{start, start + event.optLong("dDurationMs")});
            lines.add(text);
        }
    }

    private static final String TAG = "DualCaptions";
}
