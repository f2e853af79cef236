/*
 * One download: which video and stream, the words and cover to show it with, where its file is
 * and how far it got. DownloadRegistry keeps the items and saves them as JSON; DownloadJob changes
 * the progress fields from its worker thread while the screens read them, so those are volatile.
 * A song download is an audio-only one: MeeTune lists those and plays them offline. A clip keeps
 * only the part of a DASH stream between its start and end (ClipRanges): it is listed, but never
 * played offline in the whole song's place.
 */
package com.valvitra.mobile.downloads;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadItem {
    public static final int QUEUED = 0;
    public static final int RUNNING = 1;
    public static final int DONE = 2;
    public static final int FAILED = 3;

    /**
     * The video id and the stream's itag (and a clip's range): downloading the same stream again
     * replaces the item.
     */
    public final String id;
    public final String videoId;
    public final String itag;
    public final String mimeType;
    public final boolean song;
    public final long createdAt;
    /** A clip's range in the stream; both 0 for the whole stream. */
    public final long clipStartMs;
    public final long clipEndMs;
    public String title;
    public String author;
    public String thumbUrl;
    /** A local copy of the cover, once DownloadJob.upgradeCover saved one. */
    public volatile String thumbPath;
    public long durationMs;
    /** The finished file as a file:// URI (a content:// document in a folder the user chose), null before. */
    public volatile String outputUri;
    public volatile int state;
    /** The stream's full size (0 while unknown) and the bytes on disk. */
    public volatile long totalBytes;
    public volatile long doneBytes;
    /** Over the last second or so; 0 when no bytes arrive. */
    public volatile double bytesPerSec;

    private DownloadItem(String videoId, String itag, String mimeType, boolean song, long createdAt,
                         long clipStartMs, long clipEndMs) {
        this.id = videoId + "-" + itag + (clipEndMs > 0 ? "-" + clipStartMs + "-" + clipEndMs : "");
        this.clipStartMs = clipStartMs;
        this.clipEndMs = clipEndMs;
        this.videoId = videoId;
        this.itag = itag;
        this.mimeType = mimeType;
        this.song = song;
        this.createdAt = createdAt;
    }

    /** A queued download of the option's stream. */
    static DownloadItem create(String videoId, String title, String author, String thumbUrl, DownloadOption option) {
        return create(videoId, title, author, thumbUrl, option, 0, 0);
    }

    /** A queued download of the option's stream between startMs and endMs (a clip when endMs > 0). */
    static DownloadItem create(String videoId, String title, String author, String thumbUrl, DownloadOption option,
                               long startMs, long endMs) {
        DownloadItem item = new DownloadItem(videoId, option.itag, option.mimeType, option.isAudioOnly(),
                System.currentTimeMillis(), startMs, endMs);
        item.title = title;
        item.author = author;
        item.thumbUrl = thumbUrl;
        item.totalBytes = option.sizeBytes;
        return item;
    }

    public boolean isDone() {
        return state == DONE;
    }

    public boolean isFailed() {
        return state == FAILED;
    }

    /** 0 to 100; 100 when done, -1 while the size is unknown. */
    public int progressPercent() {
        if (isDone()) {
            return 100;
        }
        long total = totalBytes;
        return total > 0 ? (int) Math.min(100, doneBytes * 100 / total) : -1;
    }

    /** Seconds until done at the current speed; -1 when the size or the speed is unknown. */
    public long secondsLeft() {
        double speed = bytesPerSec;
        long total = totalBytes;
        if (speed < 1 || total <= 0) {
            return -1;
        }
        return Math.round(Math.max(0, total - doneBytes) / speed);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("videoId", videoId).put("itag", itag).put("mime", mimeType)
                .put("song", song).put("created", createdAt).put("title", title).put("author", author)
                .put("thumbUrl", thumbUrl).put("thumbPath", thumbPath).put("durationMs", durationMs)
                .put("outputUri", outputUri).put("state", state).put("total", totalBytes).put("done", doneBytes)
                .put("clipStart", clipStartMs).put("clipEnd", clipEndMs);
    }

    static DownloadItem fromJson(JSONObject json) throws JSONException {
        DownloadItem item = new DownloadItem(json.getString("videoId"), json.getString("itag"),
                json.getString("mime"), json.optBoolean("song"), json.optLong("created"),
                json.optLong("clipStart"), json.optLong("clipEnd"));
        item.title = json.optString("title", null);
        item.author = json.optString("author", null);
        item.thumbUrl = json.optString("thumbUrl", null);
        item.thumbPath = json.optString("thumbPath", null);
        item.durationMs = json.optLong("durationMs");
        item.outputUri = json.optString("outputUri", null);
        item.state = json.optInt("state");
        item.totalBytes = json.optLong("total");
        item.doneBytes = json.optLong("done");
        return item;
    }
}
