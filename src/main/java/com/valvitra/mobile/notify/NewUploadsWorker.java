/*
 * Polls the subscriptions feed from a WorkManager periodic job and turns uploads it has not
 * recorded before into grouped notifications. Static helpers read and write one private
 * preferences file. It holds the on switch, the poll interval, the global Channels toggle, the
 * muted channels and the comma-joined seen ids. setEnabled and setEveryMinutes call schedule, so
 * the queued work follows those settings. doWork merges feed ids into the seen list, filters out
 * muted channels, records the rest in NotifyHistory, then posts one notification per upload and
 * finally a group summary.
 */
package com.valvitra.mobile.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.notifications.MobileNotificationsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Background "new upload" notifier: a periodic {@link Worker} that polls the YouTube subscriptions feed and notifies
 * for videos not yet seen. Remembers which video ids it has already seen (capped) so it never re-notifies one, and the
 * first run only primes that set instead of notifying the whole back-catalogue. Each upload is posted as its own
 * notification (with the video thumbnail) in a "New uploads" group under a summary. Preferences and state are
 * pref-backed; scheduling cancels the work when disabled.
 */
public class NewUploadsWorker extends Worker {
    private static final String TAG = "NewUploads";
    private static final String PREFS = "new_uploads";
    private static final String KEY_ON = "on";
    private static final String KEY_SEEN = "seen";
    private static final String WORK = "new_uploads";
    private static final String CHANNEL_ID = "meetube_new_uploads";
    private static final String GROUP = "new_uploads";
    private static final String KEY_EVERY = "every_minutes";   // user poll-interval choice (minutes)
    private static final String KEY_MUTED = "muted";           // muted/bell-off channels: "authorKey<US>shownName" entries
    private static final String KEY_CHANNELS = "channels_on";  // global Channels push toggle (default on)
    private static final String SEP = "\u001F";                // muted-entry separator (authorKey \x1F name)
    private static final int SUMMARY_ID = 1;           // id of the group summary notification
    private static final int MAX_POSTS = 20;           // cap per-run posts so a big backlog can't flood the shade

    public static final int[] EVERY_MINUTES = {15, 30, 60, 180, 360}; // Settings interval options (WorkManager floor = 15)
    /**
     * Only the newest 400 ids are kept. An id trimmed from the list that shows up in the feed
     * again is treated as new.
     */
    private static final int SEEN_MAX = 400;       // cap for the remembered ids

    public NewUploadsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Whether background upload-checking is on. Default ON — the first run just primes the seen-set, so no
     *  back-catalogue spam. */
    public static boolean isEnabled(Context c) { return prefs(c).getBoolean(KEY_ON, true); }
    public static void setEnabled(Context c, boolean on) {
        // When (re)enabling, prime from "now": drop the remembered seen-set so the first run records the CURRENT feed
        // as baseline (no notifications) and only genuinely NEW uploads after this point fire.
        prefs(c).edit().putBoolean(KEY_ON, on).remove(KEY_SEEN).apply();
        // Runs when disabling too, so the periodic work is cancelled at once.
        schedule(c);
    }

    /** Global Channels push toggle. When OFF, new uploads are still recorded as seen but not notified, while the
     *  per-channel bells are left untouched. Default ON. */
    public static boolean isChannelsOn(Context c) { return prefs(c).getBoolean(KEY_CHANNELS, true); }
    public static void setChannelsOn(Context c, boolean on) { prefs(c).edit().putBoolean(KEY_CHANNELS, on).apply(); }

    /**
     * 60 minutes until the user picks another value.
     */
    public static int everyMinutes(Context c) { return prefs(c).getInt(KEY_EVERY, 60); }
    public static void setEveryMinutes(Context c, int minutes) {
        prefs(c).edit().putInt(KEY_EVERY, minutes).apply();
        schedule(c); // re-enqueue at the new interval (schedule() cancels if disabled)
    }

    /** Muted/bell prefs: authorKey → last-known display name (so the Settings "Muted channels" section can LIST them
     *  without an API call). A channel is in this map iff its bell is OFF. */
    public static Map<String, String> muted(Context c) {
        final Map<String, String> out = new LinkedHashMap<>();
        // When nothing is stored, the default is a fresh empty set. The result is a new
        // LinkedHashMap the caller may change, which setBell relies on.
        for (final String entry : prefs(c).getStringSet(KEY_MUTED, new HashSet<>())) {
            // A limit of 2 splits at the first separator only. An entry with no separator maps to
            // an empty name.
            final String[] parts = entry.split(SEP, 2);
            out.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return out;
    }

    public static void setMuted(Context c, Map<String, String> map) {
        final Set<String> entries = new HashSet<>();
        // A null name is stored as an empty name, which muted() reads back as an empty string.
        for (final Map.Entry<String, String> e : map.entrySet()) entries.add(e.getKey() + SEP + (e.getValue() != null ? e.getValue() : ""));
        // Replaces the whole stored set, so the map passed in must be the complete muted list.
        prefs(c).edit().putStringSet(KEY_MUTED, entries).apply();
    }

    /**
     * Reads and parses the full stored set on every call.
     */
    public static boolean isBellOn(Context c, String authorKey) { return !muted(c).containsKey(authorKey); }

    /** Toggle a channel's bell; OFF mutes its uploads. {@code name} is the last-known display name (for the Settings
     *  list). */
    public static void setBell(Context c, String authorKey, String name, boolean on) {
        final Map<String, String> map = muted(c);
        if (on) map.remove(authorKey);
        else map.put(authorKey, name);
        // Reading, editing and writing back the whole map keeps every other muted entry intact.
        setMuted(c, map);
    }

    /** Enqueue the periodic check based on the current enabled flag, else cancel. */
    public static void schedule(Context c) {
        final WorkManager wm = WorkManager.getInstance(c);
        // cancelUniqueWork drops any queued or periodic run under the unique work name.
        if (!isEnabled(c)) {
            wm.cancelUniqueWork(WORK);
            return;
        }
        // The interval comes from the stored minutes. Runs wait for a connected network and a
        // battery that is not low.
        final PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NewUploadsWorker.class, everyMinutes(c), TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true).build())
                .build();
        // UPDATE re-applies the (possibly changed) request — interval / constraints — on Settings edits.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    @Override
    public Result doWork() {
        final Context c = getApplicationContext();
        // Checked again at run time, because a run may already be queued when the user switches
        // the feature off.
        if (!isEnabled(c)) return Result.success();

        final List<MediaItem> items;
        try {
            final MediaGroup feed = YouTubeServiceManager.instance().getContentService().getSubscriptions();
            items = feed != null ? feed.getMediaItems() : null;
        } catch (Exception e) {
            Log.w(TAG, "feed: " + e); // transient (auth/network) — retry next tick, don't fail the work
            // Returning success keeps the periodic schedule unchanged, and the next tick simply
            // tries again.
            return Result.success();
        }
        // An empty or missing feed leaves the seen list untouched, so priming waits for a run that
        // returns items.
        if (items == null || items.isEmpty()) return Result.success();

        final SharedPreferences sp = prefs(c);
        final String seenStr = sp.getString(KEY_SEEN, null);
        // Priming depends on the stored string being absent, not on it being empty. setEnabled
        // removes the key to force a new baseline.
        final boolean priming = seenStr == null; // first run: record the feed as baseline only
        // LinkedHashSet keeps the saved order and appends new ids in feed order, which the
        // trimming below depends on.
        final Set<String> seen = new LinkedHashSet<>(priming ? new ArrayList<String>() : Arrays.asList(
                TextUtils.split(seenStr, ",")));

        final List<MediaItem> fresh = new ArrayList<>();
        final Map<String, String> muted = muted(c);
        final boolean channelsOn = isChannelsOn(c);
        for (final MediaItem it : items) {
            final String vid = it.getVideoId();
            if (vid == null || it.isUpcoming()) continue; // upcoming rows aren't notifiable yet — don't stamp
            // seen.add runs before the priming check, so every id is still recorded during
            // priming. A false result means a duplicate, including a repeat within the same feed.
            if (!seen.add(vid) || priming) continue;      // already seen, or first-run baseline
            // Toggle off: the item is already recorded as seen, so re-enabling won't back-notify it.
            if (!channelsOn) continue;
            // Muted items are still recorded as seen, so unmuting a channel later never
            // back-notifies them.
            if (isMuted(muted, it)) continue;
            fresh.add(it);
        }
        // Keep only the last SEEN_MAX ids in insertion order (previously saved ids first, this run's additions last).
        final List<String> keep = new ArrayList<>(seen);
        // Example: 380 saved ids plus 30 new ones make 410, and subList(10, 410) drops the ten
        // oldest. The ids are written before anything is posted, so a failure while notifying
        // cannot repeat these uploads.
        sp.edit().putString(KEY_SEEN, TextUtils.join(",", keep.subList(Math.max(0, keep.size() - SEEN_MAX), keep.size()))).apply();

        // Always record the fresh items in the history (oldest first), even when notifications are off.
        for (int i = fresh.size() - 1; i >= 0; i--) {
            final MediaItem it = fresh.get(i);
            // History stores the channel name with any bullet suffix removed, the same form the
            // notifications show.
            NotifyHistory.add(c, it.getVideoId(), channelName(it.getAuthor()), it.getTitle());
        }
        // With the app's notifications blocked, uploads are still marked seen and recorded, just
        // never posted.
        if (fresh.isEmpty() || !NotificationManagerCompat.from(c).areNotificationsEnabled()) return Result.success();

        // Creating a channel that already exists only refreshes its name and description, so this
        // runs on each posting run.
        createChannel(c);
        // Post oldest-first so the newest lands on top, with a brief gap between posts; then the summary.
        for (int i = Math.min(MAX_POSTS, fresh.size()) - 1; i >= 0; i--) {
            post(c, fresh.get(i));
            // The sleep blocks the worker thread; with 20 posts it adds under six seconds in
            // total.
            if (i > 0) SystemClock.sleep(300);
        }
        postSummary(c, fresh);
        return Result.success();
    }

    /** The group summary: the count of all recorded uploads as title, up to five recent lines, and a tap into the
     *  notification history. */
    private static void postSummary(Context c, List<MediaItem> fresh) {
        // The title counts every history entry, not just this run's uploads.
        final int total = NotifyHistory.all(c).size();
        // total is passed twice: once to choose the plural form and once as the format argument.
        final String caption = c.getResources().getQuantityString(R.plurals.mobile_new_uploads_summary, total, total);
        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setSummaryText(caption);
        // Up to five lines, taken from the start of fresh.
        for (int i = 0; i < Math.min(5, fresh.size()); i++) {
            final MediaItem it = fresh.get(i);
            style.addLine(channelName(it.getAuthor()) + ": " + it.getTitle());
        }
        final Intent routed = MobileNotificationsActivity.historyIntent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed SUMMARY_ID request code plus FLAG_UPDATE_CURRENT makes each summary reuse one
        // PendingIntent with refreshed contents.
        final PendingIntent open = PendingIntent.getActivity(c, SUMMARY_ID, routed,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // fresh.get(0) is non-empty here because doWork returns earlier when fresh is empty.
        // GROUP_ALERT_CHILDREN keeps the summary silent, so only the uploads themselves alert.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(AppIcon.notificationIcon(c))
                .setContentTitle(caption)
                .setContentText(channelName(fresh.get(0).getAuthor()) + ": " + fresh.get(0).getTitle())
                .setStyle(style)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(open)
                .setAutoCancel(true);
        // The fixed tag and id pair makes each run's summary replace the previous one.
        NotificationManagerCompat.from(c).notify(TAG, SUMMARY_ID, builder.build());
    }

    /** Creates the "New uploads" channel (default importance) on API 26+. */
    private static void createChannel(Context c) {
        // Notification channels exist only from API 26. On older releases NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    c.getString(R.string.mobile_new_uploads_channel), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(c.getString(R.string.mobile_new_uploads_channel_desc));
            c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /** Per-channel mute gate: matched by channel id when the item has one, otherwise by its shown channel name. */
    private static boolean isMuted(Map<String, String> mutedMap, MediaItem it) {
        final String key = it.getChannelId();
        // When the item has a channel id, that id alone decides; name matching is only a fallback.
        if (key != null) return mutedMap.containsKey(key);
        final String shown = channelName(it.getAuthor()); // null when the item has no author
        // containsValue scans every muted entry, so any muted channel with the same shown name
        // matches.
        return shown != null && mutedMap.containsValue(shown);
    }

    /** The channel display name — the shown author with any trailing " • …" part stripped; null for a null author. */
    private static String channelName(String author) {
        // Example: "Chan • 1K views" becomes "Chan". Requiring bullet > 0 returns an author that
        // starts with the separator unchanged.
        final int bullet = author != null ? author.indexOf(" \u2022 ") : -1;
        return bullet > 0 ? author.substring(0, bullet) : author;
    }

    /** Post ONE new upload as its own notification: title = channel, text = video name, big expanded thumbnail. All
     *  uploads share the {@link #GROUP} key so they are bundled under the summary. */
    private static void post(Context c, MediaItem it) {
        final String vid = it.getVideoId();
        Log.d(TAG, "new upload " + vid);

        // Tap → this video in the app: IntentRouterActivity routes the YouTube URL into the player. The request code
        // is the video id's hash so different uploads get different PendingIntents.
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + vid))
                .setComponent(new ComponentName(c, "com.dortevo.smartyoutubetv2.tv.ui.main.IntentRouterActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same hash is used as the notification id, so posting the same video again replaces
        // its notification instead of adding one.
        final int requestCode = vid.hashCode();
        final PendingIntent open = PendingIntent.getActivity(c, requestCode, view,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(AppIcon.notificationIcon(c))
                .setContentTitle(channelName(it.getAuthor()))              // line 1: who posted
                .setContentText(it.getTitle())                             // line 2: what
                .setGroup(GROUP)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        // Blocks for up to 15 seconds per upload.
        final Bitmap thumb = thumbnail(c, vid);
        if (thumb != null) {
            builder.setLargeIcon(thumb)
                   .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(thumb).bigLargeIcon((Bitmap) null)
                           .setSummaryText(it.getTitle())); // expanded: hides the large icon, shows the thumbnail + name
        }
        NotificationManagerCompat.from(c).notify(TAG, requestCode, builder.build());
    }

    /** The video's medium thumbnail, fetched SYNCHRONOUSLY via Glide's submit().get() — we're already on the worker's
     *  background thread, so blocking briefly is fine. Null on any failure (offline, decode) → post() degrades to a
     *  text-only notification. */
    private static Bitmap thumbnail(Context c, String videoId) {
        try {
            // Requests a 320 by 180 bitmap. A timeout, an interruption or a load failure all end
            // in the catch.
            return Glide.with(c).asBitmap()
                    .load("https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg")
                    .submit(320, 180)
                    .get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context c) {
        // Going through the application context means every helper and the worker share this one
        // file without holding the caller's context.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
