/*
 * A seek storyboard read from a player answer's storyboard spec: "url|level|level...", each level
 * "width#height#count#cols#rows#intervalMs#name#sigh". The largest level is used; sheet N of it is
 * the URL with $L, $N and $M filled in and the level's sigh added. Immutable.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;

/**
 * Only one level is kept, so every sheet URL and the frame size refer to the last level in the
 * spec.
 */
public final class YouTubeMediaItemStoryboard implements MediaItemStoryboard {
    private final String mBaseUrl;
    private final int mLevel;
    private final String mName;
    private final String mSigh;
    private final StoryboardSize mSize;

    private YouTubeMediaItemStoryboard(String baseUrl, int level, String name, String sigh, StoryboardSize size) {
        mBaseUrl = baseUrl;
        mLevel = level;
        mName = name;
        mSigh = sigh;
        mSize = size;
    }

    /**
     * Null when the spec is missing or has no readable level.
     */
    public static YouTubeMediaItemStoryboard from(String spec, long lengthSeconds) {
        if (spec == null) {
            return null;
        }
        // The bar is escaped because split takes a regex. A spec "u|L0|L1|L2" gives four parts,
        // level 2, and the fields of L2.
        String[] parts = spec.split("\\|");
        if (parts.length < 2) {
            return null;
        }
        int level = parts.length - 2;
        String[] fields = parts[parts.length - 1].split("#");
        // Fewer than the eight '#' fields needed gives null.
        if (fields.length < 8) {
            return null;
        }
        try {
            int width = Integer.parseInt(fields[0]);
            int height = Integer.parseInt(fields[1]);
            int count = Integer.parseInt(fields[2]);
            int cols = Integer.parseInt(fields[3]);
            int rows = Integer.parseInt(fields[4]);
            int interval = Integer.parseInt(fields[5]);
            // An interval of 0 means the frames split the video evenly.
            if (interval <= 0 && count > 0) {
                // For a 600 s video with 100 frames the interval becomes 6000 ms; a count of 0
                // leaves the interval as given.
                interval = (int) (lengthSeconds * 1000 / count);
            }
            return new YouTubeMediaItemStoryboard(parts[0], level, fields[6], fields[7],
                    new StoryboardSize(width, height, cols, rows, interval));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String getGroupUrl(int groupIndex) {
        // $M is filled into the name before the name replaces $N. For example, base .../$L/$N.jpg
        // with level 2, name M$M and index 3 gives .../2/M3.jpg.
        String url = mBaseUrl.replace("$L", String.valueOf(mLevel))
                .replace("$N", mName.replace("$M", String.valueOf(groupIndex)));
        // The sigh goes after & when the URL already has a query; otherwise it starts one with ?.
        // It is appended as it stands, without encoding.
        return url + (url.contains("?") ? "&" : "?") + "sigh=" + mSigh;
    }

    @Override
    public Size getGroupSize() {
        return mSize;
    }

    /**
     * Width and height are the spec's first two fields. durationEachMS is the level's interval, or
     * the value derived from the video length when the spec gave 0.
     */
    private static final class StoryboardSize implements Size {
        private final int mWidth;
        private final int mHeight;
        private final int mColCount;
        private final int mRowCount;
        private final int mDurationEachMS;

        StoryboardSize(int width, int height, int colCount, int rowCount, int durationEachMS) {
            mWidth = width;
            mHeight = height;
            mColCount = colCount;
            mRowCount = rowCount;
            mDurationEachMS = durationEachMS;
        }

        @Override public int getWidth() { return mWidth; }
        @Override public int getHeight() { return mHeight; }
        @Override public int getColCount() { return mColCount; }
        @Override public int getRowCount() { return mRowCount; }
        @Override public int getDurationEachMS() { return mDurationEachMS; }
    }
}
