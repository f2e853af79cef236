/*
 * What can be done to a download from a list: delete it, which stops it when it still runs and
 * removes its file (or its document in the folder the user chose), its partial file (with its journal) and its saved
 * cover along with the entry in DownloadRegistry, and the video's saved description and subtitles once no download
 * of it is left. Keeps no state.
 */
package com.valvitra.mobile.downloads;

import android.app.Activity;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public final class DownloadMenu {
    private DownloadMenu() {
    }

    public static void delete(Activity activity, DownloadItem item) {
        DownloadJob.cancel(item);
        DownloadRegistry.instance(activity).remove(item);
        if (item.outputUri != null && item.outputUri.startsWith("content:")) {
            try {
                DocumentsContract.deleteDocument(activity.getContentResolver(), Uri.parse(item.outputUri));
            } catch (FileNotFoundException e) {
                // The folder's grant is gone, or the document already was: nothing left to delete.
            }
        } else if (item.outputUri != null) {
            deleteFile(Uri.parse(item.outputUri).getPath());
        }
        deleteFile(item.thumbPath);
        ParallelFetch.reset(DownloadJob.partFile(activity, item));
        for (DownloadItem other : DownloadRegistry.instance(activity).items()) {
            if (other.videoId.equals(item.videoId)) {
                return;
            }
        }
        DownloadDescription.delete(activity, item.videoId);
        DownloadSubtitles.delete(activity, item.videoId);
    }

    private static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
