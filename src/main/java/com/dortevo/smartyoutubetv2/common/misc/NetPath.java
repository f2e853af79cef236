/*
 * A short in-memory trail of what the player and network did (routes, errors, retries), for bug
 * reports: the last lines with their time, oldest first. Shared by the whole process; synchronized.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class NetPath {
    private static final int MAX_LINES = 300;
    private static final ArrayDeque<String> sLines = new ArrayDeque<>();

    private NetPath() {
    }

    public static void log(String line) {
        String stamped = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line;
        synchronized (sLines) {
            if (sLines.size() >= MAX_LINES) {
                sLines.removeFirst();
            }
            sLines.addLast(stamped);
        }
    }

    public static List<String> lines() {
        synchronized (sLines) {
            return new ArrayList<>(sLines);
        }
    }
}
