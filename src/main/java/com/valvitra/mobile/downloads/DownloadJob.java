/*
 * Fetches downloads, one at a time on one worker thread: asks the service layer for a fresh URL of
 * the item's stream and has StreamFetcher read it (the whole stream, or the clip's part of a DASH
 * track) with parallel ranged requests into a partial file next to the finished ones, then renames
 * it (and moves it into the folder the user chose for its kind, DownloadFolder, as a new document
 * there), marks the item done and saves the chosen subtitles (DownloadSubtitles) and description
 * beside it. A download
 * stopped part way (cancelled, or paused while downloads must wait for Wi-Fi) keeps its partial
 * file and journal when paused, so it goes on where it stopped; a cancelled one's are deleted.
 * Progress and speed go into the item and the registry saves them about once a second. A second
 * worker saves covers. The sets of pending items (an item is queued once, however often it is
 * started), of cancelled items and of covers being saved are shared by all callers.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.player.MediaHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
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

    /** Stops the item's download at its next progress report; its partial file is deleted. */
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
            MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfo(item.videoId);
            MediaFormat format = stream(info, item);
            StreamFetcher fetcher = new StreamFetcher(client(),
                    MediaHttpClient.userAgent(Uri.parse(format.getUrl()).getQueryParameter("c")));
            StreamFetcher.Progress progress = progress(app, item);
            if (item.clipEndMs > 0) {
                ClipRanges.Plan plan = fetcher.fetchClip(format.getUrl(), format.getInit(), format.getIndex(),
                        item.clipStartMs, item.clipEndMs, part, progress);
                item.durationMs = plan.endMs - plan.startMs;
            } else {
                fetcher.fetch(format.getUrl(), part, progress);
            }
            File done = new File(DownloadRegistry.dir(app), item.id + "." + extension(item.mimeType));
            // The part was kept with the cache (DownloadRegistry.partsDir): the downloads' folder may not be there yet.
            done.getParentFile().mkdirs();
            done.delete();
            if (!part.renameTo(done)) {
                throw new IOException("can't move " + part + " to " + done);
            }
            ParallelFetch.reset(part);
            Uri folder = DownloadFolder.get(app, item.song);
            item.outputUri = folder != null ? intoFolder(app, folder, done, item).toString() : Uri.fromFile(done).toString();
            item.state = DownloadItem.DONE;
            DownloadSubtitles.save(app, item.videoId, DownloadSubtitles.pick(app, info.getSubtitles()));
            DownloadDescription.save(app, item.videoId, info.getDescription());
        } catch (StreamFetcher.CancelledException e) {
            if (sCancelled.remove(item)) {
                ParallelFetch.reset(part);
                return;
            }
            // Paused until an unmetered network: the queue's drain run goes on from the part file.
            item.state = DownloadItem.QUEUED;
            AutoDownload.resumeQueue(app);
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

    /** Moves the finished file into the chosen folder's tree as a new document named by the title; its URI. */
    private static Uri intoFolder(Context app, Uri tree, File file, DownloadItem item) throws IOException {
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        String name = (item.title != null && !item.title.isEmpty() ? item.title : item.id) + "." + extension(item.mimeType);
        Uri document = DocumentsContract.createDocument(app.getContentResolver(), parent, item.mimeType, name);
        if (document == null) {
            throw new IOException("can't make " + name + " in " + tree);
        }
        try (OutputStream out = app.getContentResolver().openOutputStream(document)) {
            Files.copy(file.toPath(), out);
        }
        file.delete();
        return document;
    }

    /** The item's stream in the video's fresh format info (stream URLs expire). */
    private static MediaFormat stream(MediaItemFormatInfo info, DownloadItem item) throws IOException {
        List<MediaFormat> formats = new ArrayList<>();
        if (info != null && info.getUrlFormats() != null) formats.addAll(info.getUrlFormats());
        if (info != null && info.getAdaptiveFormats() != null) formats.addAll(info.getAdaptiveFormats());
        for (MediaFormat format : formats) {
            if (format != null && item.itag.equals(format.getITag()) && !format.isDrc() && format.getUrl() != null) {
                return format;
            }
        }
        throw new IOException("stream " + item.itag + " of " + item.videoId + " is gone");
    }

    /**
     * Puts the bytes on disk and the speed into the item, saving the registry about once a
     * second; stops the fetch when the item is cancelled or downloads must wait for Wi-Fi.
     */
    private static StreamFetcher.Progress progress(Context app, DownloadItem item) {
        long[] window = {SystemClock.elapsedRealtime(), -1};
        return (done, total) -> {
            item.totalBytes = total;
            item.doneBytes = done;
            long now = SystemClock.elapsedRealtime();
            if (window[1] < 0) {
                window[1] = done;
            } else if (now - window[0] >= 1000) {
                item.bytesPerSec = (done - window[1]) * 1000.0 / (now - window[0]);
                window[0] = now;
                window[1] = done;
                DownloadRegistry.instance(app).save();
            }
            return !sCancelled.contains(item) && !AutoDownload.mustWait(app);
        };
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
