/*
 * What the players ask of the downloads: the file of a finished song download, to play instead of
 * the stream. Answers from DownloadRegistry and checks that the file is still there, so a file
 * removed behind the app's back falls back to streaming (a document in the folder the user chose
 * is taken as it is). One instance per process; no state of its own.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class DownloadsBridge {
    private static DownloadsBridge sInstance;
    private final Context mApp;

    private DownloadsBridge(Context app) {
        mApp = app;
    }

    public static synchronized DownloadsBridge instance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadsBridge(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** The file:// (or chosen folder's content://) URI of the video's finished song download, or null. */
    public String localSongUri(String videoId) {
        if (videoId == null) {
            return null;
        }
        for (DownloadItem item : DownloadRegistry.instance(mApp).itemsNewestFirst()) {
            String uri = item.outputUri;
            if (item.song && item.clipEndMs == 0 && item.isDone() && videoId.equals(item.videoId) && uri != null) {
                String path = Uri.parse(uri).getPath();
                if (uri.startsWith("content:") || path != null && new File(path).isFile()) {
                    return uri;
                }
            }
        }
        return null;
    }
}
