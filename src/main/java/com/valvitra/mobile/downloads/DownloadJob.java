/*
 * Fetches downloads, one at a time on one worker thread: asks the service layer for a fresh URL of
 * the item's stream, reads it with the media HTTP client into a partial file next to the finished
 * ones (a partial file left by an earlier run is resumed with a byte range), then renames it and
 * marks the item done. Progress and speed go into the item and the registry saves them about once
 * a second. A second worker saves covers. The sets of pending items (an item is queued once, however
 * often it is started), of cancelled items and of covers being saved are shared by all callers.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.player.MediaHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadJob {
    private static final String TAG = DownloadJob.class.getSimpleName();
    private static final ExecutorService FETCH = Executors.newSingleThreadExecutor();
    private static final ExecutorService COVERS = Executors.newSingleThreadExecutor();
    /** Items (by identity: a new download of the same stream is a new item) told to stop. */
    private static final Set<DownloadItem> sCancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> sCovers = ConcurrentHashMap.newKeySet();
    /** Items handed to the fetch thread and not yet through (by identity, as sCancelled). */
    private static final Set<DownloadItem> sPending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static OkHttpClient sClient;

    private DownloadJob() {
    }

    /** Queues the item's download, unless it is queued or running already. */
    static void start(Context context, DownloadItem item) {
        Context app = context.getApplicationContext();
        if (!sPending.add(item)) {
            return;
        }
        item.state = DownloadItem.QUEUED;
        FETCH.execute(() -> {
            try {
                run(app, item);
            } finally {
                sPending.remove(item);
            }
        });
    }

    /** Whether any download is queued or running. */
    static boolean busy() {
        return !sPending.isEmpty();
    }

    /** Stops the item's download at its next read; its partial file is deleted. */
    static void cancel(DownloadItem item) {
        if (!item.isDone() && !item.isFailed()) {
            sCancelled.add(item);
        }
    }

    static File partFile(Context context, DownloadItem item) {
        return new File(DownloadRegistry.partsDir(context), item.id + ".part");
    }

    /**
     * Saves the cover of the item next to its file, once: YouTube's largest picture of the video
     * when the cover is one of its smaller ones, else the cover itself. Returns at once when a
     * saved cover exists or one is being saved; a cover that can't be fetched is tried again on a
     * later call.
     */
    public static void upgradeCover(Context context, DownloadItem item) {
        if (item.videoId == null || item.thumbPath != null && new File(item.thumbPath).exists()
                || !sCovers.add(item.id)) {
            return;
        }
        Context app = context.getApplicationContext();
        COVERS.execute(() -> {
            try {
                File file = new File(DownloadRegistry.dir(app), item.id + ".jpg");
                for (String url : coverUrls(item)) {
                    if (saveCover(url, file)) {
                        item.thumbPath = file.getPath();
                        DownloadRegistry.instance(app).save();
                        return;
                    }
                }
            } finally {
                sCovers.remove(item.id);
            }
        });
    }

    private static List<String> coverUrls(DownloadItem item) {
        List<String> urls = new ArrayList<>();
        String thumb = item.thumbUrl;
        if (thumb == null || thumb.contains("i.ytimg.com/vi/")) {
            urls.add("https://i.ytimg.com/vi/" + item.videoId + "/maxresdefault.jpg");
        }
        if (thumb != null) {
            urls.add(thumb);
        }
        return urls;
    }

    private static void run(Context app, DownloadItem item) {
        if (sCancelled.remove(item)) {
            return;
        }
        DownloadRegistry registry = DownloadRegistry.instance(app);
        item.state = DownloadItem.RUNNING;
        registry.save();
        File part = partFile(app, item);
        try {
            String url = streamUrl(item);
            if (!fetch(app, item, url, part)) {
                sCancelled.remove(item);
                part.delete();
                return;
            }
            File done = new File(DownloadRegistry.dir(app), item.id + "." + extension(item.mimeType));
            done.delete();
            if (!part.renameTo(done)) {
                throw new IOException("can't move " + part + " to " + done);
            }
            item.outputUri = Uri.fromFile(done).toString();
            item.state = DownloadItem.DONE;
        } catch (Exception e) {
            Log.w(TAG, "download " + item.id + " failed: " + e);
            sCancelled.remove(item);
            item.state = DownloadItem.FAILED;
        }
        item.bytesPerSec = 0;
        registry.save();
        if (item.isDone()) {
            upgradeCover(app, item);
        }
    }

    /** A fresh URL of the item's stream (stream URLs expire). */
    private static String streamUrl(DownloadItem item) throws IOException {
        MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfo(item.videoId);
        List<MediaFormat> formats = new ArrayList<>();
        if (info != null && info.getUrlFormats() != null) formats.addAll(info.getUrlFormats());
        if (info != null && info.getAdaptiveFormats() != null) formats.addAll(info.getAdaptiveFormats());
        for (MediaFormat format : formats) {
            if (format != null && item.itag.equals(format.getITag()) && !format.isDrc() && format.getUrl() != null) {
                return format.getUrl();
            }
        }
        throw new IOException("stream " + item.itag + " of " + item.videoId + " is gone");
    }

    /**
     * Reads the stream into the partial file, going on from the bytes it already holds; false when
     * the item was cancelled meanwhile.
     */
    private static boolean fetch(Context app, DownloadItem item, String url, File part) throws IOException {
        part.getParentFile().mkdirs();
        long have = part.length();
        Request.Builder request = new Request.Builder().url(url);
        if (have > 0) {
            request.header("Range", "bytes=" + have + "-");
        }
        try (Response response = client().newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            if (response.code() == 416 && have > 0 && item.totalBytes == have) {
                return true; // the partial file is already whole
            }
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            if (response.code() != 206) {
                have = 0; // the whole file came back: start over
            }
            if (body.contentLength() > 0) {
                item.totalBytes = have + body.contentLength();
            }
            DownloadRegistry registry = DownloadRegistry.instance(app);
            byte[] buffer = new byte[64 * 1024];
            long windowStart = SystemClock.elapsedRealtime();
            long windowBytes = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part, have > 0)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (sCancelled.contains(item)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    have += read;
                    windowBytes += read;
                    item.doneBytes = have;
                    long now = SystemClock.elapsedRealtime();
                    if (now - windowStart >= 1000) {
                        item.bytesPerSec = windowBytes * 1000.0 / (now - windowStart);
                        windowStart = now;
                        windowBytes = 0;
                        registry.save();
                    }
                }
            }
        }
        return !sCancelled.contains(item);
    }

    /** Saves the picture at the URL into the file; false when it can't be fetched. */
    private static boolean saveCover(String url, File file) {
        try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            byte[] bytes = body.bytes();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return bytes.length > 0;
        } catch (IOException e) {
            Log.d(TAG, "cover " + url + " not saved: " + e);
            return false;
        }
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = MediaHttpClient.create(OkHttpManager.instance().getClient());
        }
        return sClient;
    }

    /** "audio/mp4" gives m4a; other types their subtype (webm, mp4, wav). */
    private static String extension(String mimeType) {
        if ("audio/mp4".equals(mimeType)) {
            return "m4a";
        }
        int slash = mimeType.indexOf('/');
        return slash >= 0 ? mimeType.substring(slash + 1) : "bin";
    }
}
