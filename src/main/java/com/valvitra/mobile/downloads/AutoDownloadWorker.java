/*
 * Runs one WorkManager pass of auto-download. Unless the input data marks it drain-only, it polls
 * every stored channel and playlist, filters the results against the seen set and the download
 * registry, and adds a DownloadItem at the configured quality for each new video. Afterwards,
 * whatever happened in discovery, it drains the download queue through MobileDownloadService until
 * WorkManager stops the work. The seen and primed sets are loaded at the start of discovery and
 * written back only at its end.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Periodic discovery for the auto-download sources (channels and
 * playlists): polls the content service (RSS for channels, groups for
 * playlists), diffs against the seen-set, and enqueues DownloadItems for
 * the new videos, then drains the download queue. Constraints come from
 * {@link AutoDownload#schedule} (network, battery, storage).
 */
public final class AutoDownloadWorker extends Worker {
    private static final String TAG = "AutoDownload";

    // Input flag for the "resume drain" run (AutoDownload.resumeQueue):
    // the work drains the queue but skips discovery.
    static final String DRAIN_ONLY = "drain_only";

    public AutoDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        // A DRAIN_ONLY run does not discover.
        if (!getInputData().getBoolean(DRAIN_ONLY, false)) {
            discover(context);
        }
        // Drain the queue until this work is stopped.
        com.valvitra.mobile.downloads.MobileDownloadService.startOrDrain(context, this::isStopped);
        // Always reports success, even when discovery logged failures; missed items are picked up
        // by a later run rather than by WorkManager backoff.
        return ListenableWorker.Result.success();
    }

    private void discover(Context context) {
        ContentService service = YouTubeServiceManager.instance().getContentService();
        Set<String> seen = AutoDownload.seen(context);
        List<MediaItem> fresh = new ArrayList<>();

        // Channels: batched RSS calls. Channels polled before ("primed")
        // contribute new videos; newly added ones only fill the seen-set.
        Map<String, String> channels = AutoDownload.sources(context, AutoDownload.CHANNEL);
        Set<String> primed = AutoDownload.primed(context);
        List<String> known = new ArrayList<>();
        List<String> added = new ArrayList<>();
        // A channel counts as known only if an earlier pass stored it in primed; every other
        // stored channel is treated as newly added.
        for (String id : channels.keySet()) {
            (primed.contains(id) ? known : added).add(id);
        }
        try {
            // Newly added ids: put their existing feed into the seen-set so
            // only later uploads count as new.
            if (!added.isEmpty()) {
                // All added channels go into one RSS call. Because both feed calls share one try,
                // an error here also skips the known-channel call for this pass.
                for (MediaItem item : items(service.getRssFeed(added.toArray(new String[0])))) {
                    seen.add(item.getVideoId());
                }
                // Ids are primed only after the seeding call returned. The later retainAll drops
                // ids that are no longer sources, so a removed and re-added channel is seeded
                // again instead of downloading its existing videos.
                primed.addAll(added);
            }
            if (!known.isEmpty()) {
                fresh.addAll(items(service.getRssFeed(known.toArray(new String[0]))));
            }
        } catch (Exception e) {
            // A failing source must not sink the whole discovery.
            Log.w(TAG, "channels: " + e);
        }
        // Ids that left the sources re-prime on their next appearance.
        primed.retainAll(channels.keySet());

        // Playlists: the first few items of each.
        for (Map.Entry<String, String> playlist
                : AutoDownload.sources(context, AutoDownload.PLAYLIST).entrySet()) {
            Video group = new Video();
            group.playlistId = playlist.getKey();
            group.title = playlist.getValue();
            try {
                // Playlists are never primed: on the first pass their first PER_PLAYLIST items can
                // be downloaded unless already seen.
                List<MediaItem> items = items(service.getGroup(group.toMediaItem()));
                fresh.addAll(items.subList(0, Math.min(PER_PLAYLIST, items.size())));
            } catch (Exception e) {
                Log.w(TAG, "playlist " + playlist.getKey() + ": " + e);
            }
        }

        DownloadRegistry registry = DownloadRegistry.instance(context);
        int defaultHeight = AutoDownload.autoQuality(context);
        boolean audioOnly = defaultHeight == AutoDownload.AUDIO;
        for (MediaItem item : fresh) {
            String videoId = item.getVideoId();
            // seen.add also removes duplicates when a video appears in both a channel feed and a
            // playlist. It runs before the registry checks, so a video skipped for being done or
            // active is still marked seen.
            if (videoId == null || item.isLive() || item.isUpcoming() || !seen.add(videoId)
                    || registry.findDone(videoId, audioOnly) != null
                    || registry.findActive(videoId) != null) {
                continue;
            }
            try {
                MediaItemFormatInfo formatInfo =
                        YouTubeMediaItemService.instance().getFormatInfo(videoId);
                if (formatInfo == null || formatInfo.isUnplayable()) {
                    // A missing or unplayable format info leaves the id in seen, so that video is
                    // not retried.
                    continue;
                }
                DownloadOption option = AutoDownload.pick(DownloadOptions.build(
                        formatInfo.getAdaptiveFormats(), formatInfo.getUrlFormats()), defaultHeight);
                if (option == null) {
                    continue; // nothing available for the auto quality
                }
                String title = item.getTitle() != null ? item.getTitle()
                        : (formatInfo.getTitle() != null ? formatInfo.getTitle() : videoId);
                registry.add(DownloadItem.create(videoId, title,
                        item.getAuthor() != null ? item.getAuthor() : formatInfo.getAuthor(),
                        "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg", option));
                // Saved from the format info already fetched.
                DownloadDescription.save(getApplicationContext(), videoId,
                        formatInfo.getDescription());
            } catch (Exception e) {
                seen.remove(videoId); // retry next run
                Log.w(TAG, videoId + ": " + e);
            }
        }
        // Saved once at the end. setSeen may drop old ids, and a dropped id that a source still
        // lists would count as new again.
        AutoDownload.setSeen(context, seen);
        AutoDownload.setPrimed(context, primed);
    }

    /**
     * Turns a null group or a null item list into an empty list, so callers can iterate without
     * null checks.
     */
    private static List<MediaItem> items(MediaGroup group) {
        List<MediaItem> items = group != null ? group.getMediaItems() : null;
        return items != null ? items : new ArrayList<>();
    }

    // Items taken from the start of each playlist per poll.
    private static final int PER_PLAYLIST = 10;
}
