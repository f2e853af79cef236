/*
 * The list of the app's downloads, oldest first, kept in memory and saved whole as a JSON array in
 * files/downloads.json after each change (DownloadJob saves the progress about once a second).
 * One instance per process, made on first use, when it also starts again the downloads that were
 * still queued or running when the app last stopped (their partial files are resumed). All methods
 * are synchronized; the lists handed out are copies, the items in them the live ones.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.util.AtomicFile;

import com.dortevo.sharedutils.mylogger.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DownloadRegistry {
    private static final String TAG = DownloadRegistry.class.getSimpleName();
    private static DownloadRegistry sInstance;

    private final AtomicFile mFile;
    private final List<DownloadItem> mItems = new ArrayList<>();

    private DownloadRegistry(Context app) {
        mFile = new AtomicFile(new File(app.getFilesDir(), "downloads.json"));
        load();
    }

    public static DownloadRegistry instance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<DownloadItem> unfinished = new ArrayList<>();
        synchronized (DownloadRegistry.class) {
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new DownloadRegistry(app);
            for (DownloadItem item : sInstance.items()) {
                if (!item.isDone() && !item.isFailed()) {
                    unfinished.add(item);
                }
            }
        }
        for (DownloadItem item : unfinished) {
            DownloadJob.start(app, item);
        }
        return sInstance;
    }

    /** Where finished files and their covers are kept. */
    public static File dir(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    /** Where downloads in progress are kept, in the app's cache folder, which clearing it spares. */
    public static File partsDir(Context context) {
        return new File(context.getCacheDir(), "download_parts");
    }

    public synchronized List<DownloadItem> items() {
        return new ArrayList<>(mItems);
    }

    public synchronized List<DownloadItem> itemsNewestFirst() {
        List<DownloadItem> items = items();
        Collections.reverse(items);
        return items;
    }

    /** The newest finished download of the whole video, an audio-only one or one with picture; null when none. */
    public synchronized DownloadItem findDone(String videoId, boolean audio) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            DownloadItem item = mItems.get(i);
            if (item.isDone() && item.song == audio && item.clipEndMs == 0 && item.videoId.equals(videoId)) {
                return item;
            }
        }
        return null;
    }

    /** A download of the video that is queued or running; null when none. */
    public synchronized DownloadItem findActive(String videoId) {
        for (DownloadItem item : mItems) {
            if (!item.isDone() && !item.isFailed() && item.videoId.equals(videoId)) {
                return item;
            }
        }
        return null;
    }

    /** Adds the item at the newest end, replacing an item of the same stream. */
    public synchronized void add(DownloadItem item) {
        removeId(item.id);
        mItems.add(item);
        save();
    }

    public synchronized void remove(DownloadItem item) {
        removeId(item.id);
        save();
    }

    /** Writes the list as it is now. */
    public synchronized void save() {
        FileOutputStream out = null;
        try {
            JSONArray array = new JSONArray();
            for (DownloadItem item : mItems) {
                array.put(item.toJson());
            }
            out = mFile.startWrite();
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            mFile.finishWrite(out);
        } catch (IOException | JSONException e) {
            if (out != null) {
                mFile.failWrite(out);
            }
            Log.w(TAG, "downloads not saved: " + e);
        }
    }

    private void removeId(String id) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).id.equals(id)) {
                mItems.remove(i);
            }
        }
    }

    private void load() {
        try {
            JSONArray array = new JSONArray(new String(mFile.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                mItems.add(DownloadItem.fromJson(array.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            // No file yet (or an unreadable one): an empty list.
            mItems.clear();
        }
    }
}
