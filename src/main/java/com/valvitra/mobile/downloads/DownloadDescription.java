/*
 * Stores each video's description as a UTF-8 text file named after its id, in a descriptions
 * folder under the app's files directory. Files are written on a background thread and read back
 * synchronously.
 */
package com.valvitra.mobile.downloads;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Per-download description store: the video's description text, kept
 * as a file per video id in the app's files directory.
 */
public final class DownloadDescription {
    private DownloadDescription() {}

    /** Fire-and-forget save (off the calling thread). Blank text is
     * ignored (videos without a description). */
    public static void save(Context ctx, String videoId, String text) {
        // Only null or empty text is skipped; whitespace-only text is still written.
        if (videoId == null || text == null || text.isEmpty()) return;
        File target = file(ctx, videoId);
        new Thread(() -> {
            try {
                // Any failure, including one caused by the folder not being created, is swallowed;
                // an existing file for the id is overwritten.
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // Best-effort.
            }
        }, "download-description").start();
    }

    /** The stored description, or null when none was saved. */
    public static String read(Context ctx, String videoId) {
        if (videoId == null) return null;
        File f = file(ctx, videoId);
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the length at open time. The loop stops at end of file, so
            // a file that shrank yields only the bytes actually read.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0) {
                off += n;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(Context ctx, String videoId) {
        // The delete result is ignored, so a missing file is not treated as an error.
        if (videoId != null) file(ctx, videoId).delete();
    }

    private static File file(Context ctx, String videoId) {
        return new File(new File(ctx.getApplicationContext().getFilesDir(), "descriptions"),
                videoId + ".txt");
    }
}
