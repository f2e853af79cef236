/*
 * The play queue shared by the whole app: the videos in order and which one is current. Every
 * screen and the player work on the one instance; all methods are synchronized and the lists
 * handed out are copies. Videos are matched by identity first, then by video id.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private static final Playlist sInstance = new Playlist();
    private final List<Video> mVideos = new ArrayList<>();
    private int mCurrentIndex = -1;

    private Playlist() {
    }

    public static Playlist instance() {
        return sInstance;
    }

    public synchronized List<Video> getAll() {
        return new ArrayList<>(mVideos);
    }

    public synchronized List<Video> getAllAfterCurrent() {
        return new ArrayList<>(mVideos.subList(Math.min(mCurrentIndex + 1, mVideos.size()), mVideos.size()));
    }

    /**
     * The video after the current one, or null at the end.
     */
    public synchronized Video getNext() {
        return mCurrentIndex + 1 < mVideos.size() ? mVideos.get(mCurrentIndex + 1) : null;
    }

    /**
     * Appends the video; one already queued moves to the end.
     */
    public synchronized void add(Video video) {
        if (video == null) {
            return;
        }
        removeQueued(video);
        mVideos.add(video);
    }

    public synchronized void addAll(List<Video> videos) {
        for (Video video : videos) {
            add(video);
        }
    }

    /**
     * Puts the video right after the current one, so it plays next.
     */
    public synchronized void next(Video video) {
        if (video == null) {
            return;
        }
        removeQueued(video);
        mVideos.add(mCurrentIndex + 1, video);
    }

    public synchronized void remove(Video video) {
        removeQueued(video);
    }

    /**
     * Makes the video current; one not yet queued is added after the current one.
     */
    public synchronized void setCurrent(Video video) {
        if (video == null) {
            return;
        }
        int index = indexOf(video);
        if (index < 0) {
            index = mCurrentIndex + 1;
            mVideos.add(index, video);
        }
        mCurrentIndex = index;
    }

    public synchronized void clear() {
        mVideos.clear();
        mCurrentIndex = -1;
    }

    private void removeQueued(Video video) {
        int index = indexOf(video);
        if (index < 0) {
            return;
        }
        mVideos.remove(index);
        if (index < mCurrentIndex) {
            mCurrentIndex--;
        } else if (index == mCurrentIndex) {
            mCurrentIndex = Math.min(mCurrentIndex, mVideos.size()) - 1;
        }
    }

    private int indexOf(Video video) {
        int index = mVideos.indexOf(video);
        if (index >= 0 || video.videoId == null) {
            return index;
        }
        for (int i = 0; i < mVideos.size(); i++) {
            if (video.videoId.equals(mVideos.get(i).videoId)) {
                return i;
            }
        }
        return -1;
    }
}
