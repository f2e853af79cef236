/*
 * One way a video can be downloaded: a single stream file, either audio only or video with its
 * sound in the same file (streams that carry video alone would need muxing and are not offered).
 * Made from the stream's format by DownloadOptions; immutable, so it can be passed between
 * threads.
 */
package com.valvitra.mobile.downloads;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;

public final class DownloadOption {
    public final String itag;
    /** Like "audio/mp4", without the codecs. */
    public final String mimeType;
    /** The picture height; 0 for audio. */
    public final int height;
    /** Bits per second; 0 when unknown. */
    public final long bitrate;
    /** The file's size; 0 when unknown. */
    public final long sizeBytes;
    /** A DASH track, with init and index ranges: a clip of it can be downloaded (ClipRanges). */
    public final boolean clippable;

    DownloadOption(MediaFormat format) {
        itag = format.getITag();
        mimeType = format.getMimeType().split(";")[0].trim();
        height = isAudioOnly() ? 0 : (int) number(format.getHeight());
        bitrate = number(format.getBitrate());
        sizeBytes = number(format.getClen());
        clippable = format.getInit() != null && format.getIndex() != null;
    }

    public boolean isAudioOnly() {
        return mimeType.startsWith("audio/");
    }

    private static long number(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
