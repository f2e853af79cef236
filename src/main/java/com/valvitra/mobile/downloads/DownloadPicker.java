/*
 * The download dialog of a video: looks up the video's streams through the service layer, lists
 * what it can be downloaded as (DownloadOptions) with the option nearest the asked quality checked,
 * and on Download adds the item to DownloadRegistry and starts its DownloadJob; Clip asks for a
 * range (like 1:00-1:30) and downloads only that part of the checked DASH stream. Quality is a
 * height, 0 to leave the choice to the user, -1 for the best audio or -2 for the smallest audio.
 * Keeps no state; the lookup is dropped when the screen has gone by the time it answers.
 */
package com.valvitra.mobile.downloads;

import android.app.Activity;
import android.widget.EditText;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public final class DownloadPicker {
    private DownloadPicker() {
    }

    public static void show(Activity activity, Video video, int quality) {
        if (video == null || video.videoId == null) {
            return;
        }
        YouTubeMediaItemService.instance().getFormatInfoObserve(video.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> pick(activity, video, info, quality),
                        error -> {
                            if (!activity.isFinishing()) {
                                MobileSnackbar.show(activity, R.string.core_download_unavailable);
                            }
                        });
    }

    private static void pick(Activity activity, Video video, MediaItemFormatInfo info, int quality) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        List<DownloadOption> options = info.isUnplayable() || info.isLive() ? Collections.emptyList()
                : DownloadOptions.build(info.getAdaptiveFormats(), info.getUrlFormats());
        if (options.isEmpty()) {
            MobileSnackbar.show(activity, R.string.core_download_unavailable);
            return;
        }
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = DownloadOptions.label(activity, options.get(i));
        }
        int[] checked = {preselect(options, quality)};
        Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.core_download_title)
                .setSingleChoiceItems(labels, checked[0], (dialog, which) -> checked[0] = which)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.core_download_clip,
                        (dialog, which) -> askClip(activity, video, info, options.get(checked[0])))
                .setPositiveButton(R.string.core_download_start,
                        (dialog, which) -> start(activity, video, info, options.get(checked[0]), 0, 0))
                .show());
    }

    private static void askClip(Activity activity, Video video, MediaItemFormatInfo info, DownloadOption option) {
        if (!option.clippable) {
            MobileSnackbar.show(activity, R.string.core_download_clip_unavailable);
            return;
        }
        EditText range = new EditText(activity);
        range.setId(R.id.download_clip_range);
        range.setHint(R.string.core_download_clip_hint);
        range.setSingleLine();
        Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.core_download_clip)
                .setView(range)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.core_download_start, (dialog, which) -> {
                    long[] ms = clipRange(range.getText().toString());
                    if (ms == null) {
                        MobileSnackbar.show(activity, R.string.core_download_clip_bad);
                    } else {
                        start(activity, video, info, option, ms[0], ms[1]);
                    }
                })
                .show());
    }

    /** "1:00-1:30" (or seconds, "60-90") as {start, end} in ms; null unless it reads so and start < end. */
    static long[] clipRange(String text) {
        String[] ends = text.trim().split("\\s*-\\s*");
        long start = ends.length == 2 ? ms(ends[0]) : -1;
        long end = ends.length == 2 ? ms(ends[1]) : -1;
        return start >= 0 && end > start ? new long[]{start, end} : null;
    }

    /** "m:ss", "h:mm:ss" or seconds in ms; -1 when it isn't a time. */
    private static long ms(String time) {
        long seconds = 0;
        try {
            for (String part : time.split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return seconds * 1000;
    }

    private static void start(Activity activity, Video video, MediaItemFormatInfo info, DownloadOption option,
                              long clipStartMs, long clipEndMs) {
        DownloadItem item = DownloadItem.create(video.videoId,
                video.title != null ? video.title : info.getTitle(),
                video.author != null ? video.author : info.getAuthor(),
                video.cardImageUrl != null ? video.cardImageUrl
                        : "https://i.ytimg.com/vi/" + video.videoId + "/hqdefault.jpg",
                option, clipStartMs, clipEndMs);
        item.durationMs = video.getDurationMs() > 0 ? video.getDurationMs() : seconds(info.getLengthSeconds()) * 1000;
        DownloadRegistry.instance(activity).add(item);
        DownloadJob.start(activity, item);
        MobileSnackbar.show(activity, R.string.core_download_started);
    }

    /**
     * The option to check: for -1 the last (best) audio, for -2 the first (smallest) audio, for a
     * height the tallest video not above it, else the smallest video; the first option otherwise.
     */
    private static int preselect(List<DownloadOption> options, int quality) {
        int firstAudio = -1, lastAudio = -1, best = -1, smallest = -1;
        for (int i = 0; i < options.size(); i++) {
            DownloadOption option = options.get(i);
            if (option.isAudioOnly()) {
                if (firstAudio < 0) firstAudio = i;
                lastAudio = i;
            } else {
                if (option.height <= quality && (best < 0 || option.height > options.get(best).height)) best = i;
                smallest = i; // videos come tallest first
            }
        }
        int pick = quality == -1 ? lastAudio : quality == -2 ? firstAudio
                : quality > 0 ? (best >= 0 ? best : smallest) : 0;
        return Math.max(0, pick);
    }

    private static long seconds(String value) {
        try {
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
