/*
 * Remembers which Shorts were played in this process, so an endless Shorts queue does not deal
 * the same clip twice. One static, bounded set (the oldest id drops out past MAX) shared by every
 * caller; it is not stored.
 */
package com.valvitra.mobile.ui.common;

import java.util.LinkedHashSet;
import java.util.Iterator;

/** The Shorts seen since the app started. */
public final class ShortsSeen {
    private static final int MAX = 500;
    private static final LinkedHashSet<String> sSeen = new LinkedHashSet<>();

    private ShortsSeen() {}

    public static synchronized void add(String videoId) {
        if (videoId == null) return;
        sSeen.remove(videoId);
        sSeen.add(videoId);
        if (sSeen.size() > MAX) {
            Iterator<String> oldest = sSeen.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    public static synchronized boolean contains(String videoId) {
        return videoId != null && sSeen.contains(videoId);
    }
}
