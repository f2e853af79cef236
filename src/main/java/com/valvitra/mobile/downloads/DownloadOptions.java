/*
 * Lists what a video can be downloaded as, from its format info's streams, and words options and
 * sizes for the screens. Videos (single files with sound) come first, tallest first, then audio
 * streams from the smallest bitrate to the largest, so the last audio option is the best one.
 * Stable-volume copies of an audio stream are left out: the plain stream is the one to keep.
 * Keeps no state.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DownloadOptions {
    private DownloadOptions() {
    }

    /** The options of the adaptive streams (audio only is usable) and the muxed ones. */
    public static List<DownloadOption> build(List<MediaFormat> adaptive, List<MediaFormat> muxed) {
        List<DownloadOption> videos = new ArrayList<>();
        List<DownloadOption> audios = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        add(muxed, true, videos, audios, seen);
        add(adaptive, false, videos, audios, seen);
        videos.sort((a, b) -> Integer.compare(b.height, a.height));
        audios.sort((a, b) -> Long.compare(a.bitrate, b.bitrate));
        videos.addAll(audios);
        return videos;
    }

    /** Sorts each usable stream into videos or audios, once per itag; video streams only if muxed. */
    private static void add(List<MediaFormat> formats, boolean muxed, List<DownloadOption> videos,
                            List<DownloadOption> audios, Set<String> seen) {
        for (int i = 0; formats != null && i < formats.size(); i++) {
            MediaFormat format = formats.get(i);
            if (format == null || format.getUrl() == null || format.getMimeType() == null
                    || format.getITag() == null || format.isDrc() || !seen.add(format.getITag())) {
                continue;
            }
            DownloadOption option = new DownloadOption(format);
            if (option.isAudioOnly()) {
                audios.add(option);
            } else if (muxed) {
                videos.add(option);
            }
        }
    }

    /** "720p · 45.3 MB" or "Audio · 128 kbps · 3.4 MB"; the size only when known. */
    static String label(Context context, DownloadOption option) {
        String label = option.isAudioOnly()
                ? context.getString(R.string.core_download_audio, Math.round(option.bitrate / 1000.0))
                : context.getString(R.string.core_download_video, option.height);
        return option.sizeBytes > 0 ? label + " · " + formatBytes(option.sizeBytes) : label;
    }

    /** Bytes in the largest unit that keeps a number of at least 1: 900 B, 1.5 KB, 3.4 MB, 1.2 GB. */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
