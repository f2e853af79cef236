/*
 * Holds the auto-download settings in one shared-preferences file and turns them into WorkManager
 * jobs. Each setter writes its preference and then, where it matters, calls schedule, checkNow or
 * the download service. As a result, whether the periodic worker exists and which network it may
 * use always follow the stored sources and Wi-Fi flags. Sources are kept as separator-joined
 * strings in a single string set, which sources and setSources filter by kind. The worker reads
 * these together with the seen and primed id sets and writes both back after each discovery pass,
 * and pick turns a stored quality value into one concrete DownloadOption.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Auto-download configuration & state: the sources to download from per
 * kind (channel / playlist), the quality to fetch at, and the
 * already-seen ids the worker diffs against. Persisted in the download
 * prefs.
 */
public final class AutoDownload {
    private AutoDownload() {}

    // Source kinds & stored item format: "kind<US>id<US>title", in a
    // string set.
    public static final String CHANNEL = "c";
    /**
     * Each kind is the first field of a source entry; setSources drops a whole kind by matching
     * entries that start with the kind followed by the separator.
     */
    public static final String PLAYLIST = "p";
    public static final String WATCH_LATER = "WL";

    /** Quality value for audio-only (MP3) downloads. */
    public static final int AUDIO = -1;
    /** Quality value selecting the highest available height. */
    public static final int BEST = Integer.MAX_VALUE;
    /** Quality value: choose the quality for every video. */
    public static final int ASK = 0;

    /** The heights offered in the quality selectors, high to low. */
    public static final int[] HEIGHTS = {2160, 1440, 1080, 720, 480, 360};

    /**
     * DownloadFolder opens the same preferences file name, so keys here must stay distinct from
     * its keys.
     */
    private static final String PREFS = "meetube_downloads";
    private static final String WORK = "meetube_auto_download";
    private static final String KEY_QUALITY = "default_quality";
    private static final String KEY_AUTO_QUALITY = "auto_quality";
    private static final String KEY_SOURCES = "auto_sources";
    private static final String KEY_SEEN = "auto_seen";
    private static final String KEY_PRIMED = "auto_primed";
    private static final String KEY_WIFI = "auto_wifi_only";
    private static final String KEY_WIFI_ALL = "wifi_only_all";
    /**
     * Upper bound applied by setSeen on save; for example, 2,300 seen ids are cut to 2,000.
     */
    private static final int SEEN_MAX = 2000;
    /**
     * Field separator inside a source entry. sources splits with a limit of three, so a title that
     * itself contains this character still lands whole in the third field.
     */
    private static final String SEP = "\u001F";

    /** Quality picked when the user taps download; a value from
     * {@link #HEIGHTS}, {@link #AUDIO}, {@link #BEST} or {@link #ASK}.
     * Defaults to {@link #ASK}. */
    public static int defaultQuality(Context context) {
        // When passed straight to pick, ASK (0) matches no height and falls through to the
        // smallest video track.
        return prefs(context).getInt(KEY_QUALITY, ASK);
    }

    public static void setDefaultQuality(Context context, int quality) {
        prefs(context).edit().putInt(KEY_QUALITY, quality).apply();
    }

    /** Quality for videos auto-downloaded by the worker. Default 720p. */
    public static int autoQuality(Context context) {
        // The worker reads this once per discovery pass. AUDIO here makes pick return the
        // audio-only option and makes the registry lookup check audio downloads.
        return prefs(context).getInt(KEY_AUTO_QUALITY, 720);
    }

    public static void setAutoQuality(Context context, int quality) {
        prefs(context).edit().putInt(KEY_AUTO_QUALITY, quality).apply();
    }

    /** Auto-downloads only run on an unmetered (Wi-Fi) connection. */
    public static boolean wifiOnly(Context context) {
        return prefs(context).getBoolean(KEY_WIFI, true);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        prefs(context).edit().putBoolean(KEY_WIFI, wifiOnly).apply();
        // Rescheduling rebuilds the constraints, so the periodic job switches between UNMETERED
        // and CONNECTED straight away; UPDATE changes the existing job in place.
        schedule(context);
    }

    /** Every download (manual and auto) pauses on metered connections. */
    public static boolean wifiOnlyAll(Context context) {
        return prefs(context).getBoolean(KEY_WIFI_ALL, false);
    }

    public static void setWifiOnlyAll(Context context, boolean wifiOnlyAll) {
        prefs(context).edit().putBoolean(KEY_WIFI_ALL, wifiOnlyAll).apply();
        schedule(context); // the work constraints depend on this
        // Only the switch-off path kicks the service. mustWait reads this preference on every
        // call, so switching it on takes effect wherever it is next checked.
        if (!wifiOnlyAll) {
            MobileDownloadService.kick(context); // unpause immediately
        }
    }

    /** True while the Wi-Fi-only-all preference is on and the active
     * network is metered (or unknown). */
    public static boolean mustWait(Context context) {
        if (!wifiOnlyAll(context)) return false;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as metered, so mustWait answers wait whenever the
        // network can't be inspected.
        return cm == null || cm.isActiveNetworkMetered();
    }

    /**
     * The option to fetch for a chosen quality value: the highest video
     * at or below that height, else the smallest available video; the
     * audio-only option for {@link #AUDIO} or when there is no video.
     * Null if nothing fits.
     */
    public static DownloadOption pick(List<DownloadOption> options, int quality) {
        // This is a single pass. audio keeps the last audio-only entry, best the tallest video at
        // or under quality, and closestLower the shortest video overall. For example, with 1080,
        // 720 and 360 tracks: quality 720 gives 720, BEST gives 1080, and 240 gives 360.
        DownloadOption best = null;
        DownloadOption audio = null;
        DownloadOption closestLower = null;
        for (DownloadOption option : options) {
            if (option.isAudioOnly()) {
                audio = option;
                continue;
            }
            if (option.height <= quality
                    && (best == null || option.height > best.height)) {
                best = option;
            }
            if (closestLower == null || option.height < closestLower.height) {
                closestLower = option;
            }
        }
        // Checked after the loop, so AUDIO returns null when no audio-only option exists, even if
        // video tracks do.
        if (quality == AUDIO) {
            return audio;
        }
        if (best != null) {
            return best;
        }
        // No track at/below the asked height: take the smallest available
        // rather than failing.
        if (closestLower != null) {
            return closestLower;
        }
        return audio; // no video options at all
    }

    /** Stored sources of one kind: id -> title. */
    public static Map<String, String> sources(Context ctx, String kind) {
        Map<String, String> map = new LinkedHashMap<>();
        // Entries with fewer than three fields, or of another kind, are skipped. The map follows
        // the stored set's iteration order, which is not insertion order.
        for (String entry : prefs(ctx).getStringSet(KEY_SOURCES, new HashSet<>())) {
            String[] parts = entry.split(SEP, 3);
            if (parts.length == 3 && parts[0].equals(kind)) {
                map.put(parts[1], parts[2]);
            }
        }
        return map;
    }

    /** Replaces all sources of one kind with the given id -> title map. */
    public static void setSources(Context ctx, String kind, Map<String, String> entries) {
        // A new set is built rather than editing the one getStringSet returned, because
        // SharedPreferences does not allow changes to that returned set.
        Set<String> all = new HashSet<>();
        for (String entry : prefs(ctx).getStringSet(KEY_SOURCES, new HashSet<>())) {
            // Every entry of this kind is dropped, so an empty map clears the kind; entries of
            // other kinds carry over unchanged.
            if (!entry.startsWith(kind + SEP)) {
                all.add(entry);
            }
        }
        for (Map.Entry<String, String> e : entries.entrySet()) {
            all.add(kind + SEP + e.getKey() + SEP + e.getValue());
        }
        prefs(ctx).edit().putStringSet(KEY_SOURCES, all).apply();
        schedule(ctx);   // also (un)schedules the worker
        // This runs even when the last source was just removed: schedule has then cancelled the
        // periodic job, but this one-shot run is still enqueued.
        checkNow(ctx);   // catch up immediately
    }

    /** Ids already checked, to be diffed as "new" against freshly polled
     * content. */
    static Set<String> seen(Context ctx) {
        return new HashSet<>(prefs(ctx).getStringSet(KEY_SEEN, new HashSet<>()));
    }

    static void setSeen(Context ctx, Set<String> ids) {
        // Cap the stored ids at SEEN_MAX (set iteration has no order, so
        // which ids are dropped is arbitrary).
        List<String> list = new ArrayList<>(ids);
        // Keeps the last SEEN_MAX elements of the list. For example, 2,300 ids keep positions 300
        // to 2,299; a set of SEEN_MAX or fewer is kept whole.
        Set<String> trimmed = new HashSet<>(
                list.subList(Math.max(0, list.size() - SEEN_MAX), list.size()));
        prefs(ctx).edit().putStringSet(KEY_SEEN, trimmed).apply();
    }

    /** Channel ids already seeded: a channel's first poll only fills
     * {@link #seen}, so its existing videos are not downloaded. */
    static Set<String> primed(Context ctx) {
        return new HashSet<>(prefs(ctx).getStringSet(KEY_PRIMED, new HashSet<>()));
    }

    static void setPrimed(Context ctx, Set<String> ids) {
        // Stored as given with no cap; the worker trims the set to current channel ids before
        // saving it.
        prefs(ctx).edit().putStringSet(KEY_PRIMED, ids).apply();
    }

    /**
     * Keeps the periodic worker in sync with the configuration: scheduled
     * every 3 hours (UPDATE, so constraint changes apply) while at least
     * one source exists, cancelled otherwise.
     */
    public static void schedule(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        // No source of any kind cancels the periodic job; a single channel or playlist keeps it
        // scheduled.
        if (prefs(ctx).getStringSet(KEY_SOURCES, new HashSet<>()).isEmpty()) {
            wm.cancelUniqueWork(WORK);
            return;
        }
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE,
                new PeriodicWorkRequest.Builder(AutoDownloadWorker.class,
                        3, TimeUnit.HOURS)
                        .setConstraints(constraints(ctx))
                        .build());
    }

    /** One-shot catch-up check, enqueued uniquely (REPLACE) so rapid
     * changes don't stack redundant runs. */
    public static void checkNow(Context ctx) {
        // Uses a name separate from the periodic job, so a catch-up run sits alongside the
        // scheduled one instead of replacing it.
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK + "_now",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(AutoDownloadWorker.class)
                        .setConstraints(constraints(ctx))
                        .build());
    }

    /**
     * KEEP-enqueues a drain-only run: it drains the queue via
     * {@link MobileDownloadService#startOrDrain} but never runs discovery.
     */
    static void resumeQueue(Context ctx) {
        // KEEP leaves an already enqueued or running resume run untouched, so repeated calls lead
        // to one drain.
        try {
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK + "_resume",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(AutoDownloadWorker.class)
                        .setInputData(new Data.Builder()
                                .putBoolean(AutoDownloadWorker.DRAIN_ONLY, true).build())
                        .setConstraints(constraints(ctx))
                        .build());
        } catch (IllegalStateException e) {
            // WorkManager not initialized; the resume is best-effort.
            Log.w("AutoDownload", "resume not scheduled: " + e);
        }
    }

    private static Constraints constraints(Context ctx) {
        // Either Wi-Fi flag forces UNMETERED. Battery and storage must not be low for all three
        // job types built in this class.
        return new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly(ctx) || wifiOnlyAll(ctx)
                        ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
