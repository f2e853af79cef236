/*
 * Reads and writes whole text files as UTF-8. Stateless; each call opens and closes its file.
 */
package com.dortevo.sharedutils.helpers;

import com.dortevo.sharedutils.mylogger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileHelpers {
    private static final String TAG = FileHelpers.class.getSimpleName();

    private FileHelpers() {
    }

    /** Writes content to file, creating its folder; a failure is logged and leaves no guarantee. */
    public static void stringToFile(String content, File file) {
        if (content == null || file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file + ": " + e);
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String getFileContents(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Can't read " + file + ": " + e);
            return null;
        }
    }
}
