/*
 * Keeps appending Shorts feed pages to the shared Playlist, but only while the clip it last
 * appended is still in that queue. When first armed, that clip is the queue's last one. arm()
 * takes that snapshot and resets paging. extend() starts at most one fetch at a time, and onPage()
 * filters each page through fresh() on the main thread, appends the survivors and moves the tail
 * to the last one added. The static fields are shared state across calls: sPage is the
 * continuation point, sFetching blocks overlapping requests, and sEmptyPages counts consecutive
 * pages that added nothing.
 */
package com.valvitra.mobile.ui.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends the shared Shorts queue one feed page at a time, using
 * {@code getShortsObserve} for the first page and {@code continueGroupObserve} after it.
 * Only writes while the remembered tail is still part of the queue.
 */
public final class ShortsFeedTail {
    /**
     * Limits how many empty pages the completion handler chains by itself. Once the counter
     * reaches it, each outside call to extend() fetches a single page. arm() or a page that adds
     * clips resets the counter.
     */
    private static final int MAX_EMPTY_PAGES = 5;
    /**
     * Rx page, error and completion callbacks are posted here, so the static state changes on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Compared by identity (==), never by videoId.
     */
    private static Video sTail;
    private static MediaGroup sPage;
    private static boolean sFetching;
    private static int sEmptyPages;

    private ShortsFeedTail() {}

    /**
     * Must run before extend(). With an empty queue the tail is null, and extend() returns false
     * until arm() runs again.
     */
    public static void arm() {
        List<Video> all = Playlist.instance().getAll();
        sTail = all.isEmpty() ? null : all.get(all.size() - 1);
        sPage = null;
        sEmptyPages = 0;
    }

    /**
     * Returns true whenever the tail is still queued, even when no fetch starts because one is in
     * flight or the feed has ended. False means the queue no longer holds the tail.
     */
    public static boolean extend() {
        Video tail = sTail;
        if (tail == null || !holds(Playlist.instance().getAll(), tail)) {
            return false; // queue changed under us: never write
        }
        // A null sPage means the first page has not been fetched yet. A page with a null next key
        // ends the feed, so nothing more is requested.
        if (!sFetching && (sPage == null || sPage.getNextPageKey() != null)) {
            sFetching = true;
            ContentService service = YouTubeServiceManager.instance().getContentService();
            // A one-slot array lets the lambdas add up the clips across every page emitted by this
            // fetch.
            int[] added = {0};
            RxHelper.execute(
                    sPage == null ? service.getShortsObserve() : service.continueGroupObserve(sPage),
                    group -> MAIN.post(() -> added[0] += onPage(tail, group)),
                    error -> MAIN.post(() -> {
                        sFetching = false;
                        Log.w("ShortsFeedTail", "Shorts feed page: " + error);
                    }),
                    () -> MAIN.post(() -> {
                        sFetching = false;
                        // The tail moved elsewhere and this fetch added nothing: leave the counter alone.
                        if (tail != sTail && added[0] == 0) {
                            return;
                        }
                        // With added 0 and a counter of 2, the counter becomes 3 and, since 3 < 5,
                        // the next page is fetched. With added 4, the counter resets to 0.
                        sEmptyPages = added[0] > 0 ? 0 : sEmptyPages + 1;
                        if (added[0] == 0 && sEmptyPages < MAX_EMPTY_PAGES) {
                            extend(); // nothing new on this page: try the next one
                        }
                    })
            );
        }
        return true;
    }

    /**
     * Returns how many clips were appended. Returns 0 without touching any state if the fetch's
     * tail is no longer current or no longer queued.
     */
    private static int onPage(Video tail, MediaGroup group) {
        List<Video> all = Playlist.instance().getAll();
        if (group == null || tail != sTail || !holds(all, tail)) {
            return 0; // reel advanced, replaced, or left
        }
        // Saved only after the tail checks pass, so a stale page never becomes the continuation
        // point.
        sPage = group;
        List<Video> fresh = fresh(VideoGroup.from(group).getVideos(), all);
        if (fresh.isEmpty()) {
            return 0;
        }
        for (Video video : fresh) {
            video.markShorts();
        }
        Playlist.instance().addAll(fresh);
        // The next page is accepted only while this new last clip is still queued.
        sTail = fresh.get(fresh.size() - 1);
        return fresh.size();
    }

    /** Drops what must not enter the reel: holes, clips watched to 90% or more, played
     *  clips, and anything already queued. */
    static List<Video> fresh(List<Video> videos, List<Video> queue) {
        List<Video> fresh = new ArrayList<>();
        if (videos == null) {
            return fresh;
        }
        // Ids already in the queue. Because queued.add returns false for a repeat, a videoId that
        // appears twice in one page is kept only once.
        Set<String> queued = new HashSet<>();
        for (Video video : queue) {
            queued.add(video.videoId);
        }
        for (Video video : videos) {
            if (video != null && video.hasVideo()
                    && video.percentWatched < 90
                    && !ShortsSeen.contains(video.videoId)
                    && queued.add(video.videoId)) {
                fresh.add(video);
            }
        }
        return fresh;
    }

    /**
     * Matches by identity, so an equal but distinct Video object does not count as the tail.
     */
    private static boolean holds(List<Video> queue, Video tail) {
        for (Video video : queue) {
            if (video == tail) {
                return true;
            }
        }
        return false;
    }
}
