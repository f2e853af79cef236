/*
 * A video's format info (its player answer through VideoInfoService) and its seek storyboard.
 * Answers are cached per video id while they are fresh (isCacheActual); the cache is shared by all
 * callers and cleared by invalidateCache, e.g. after a route was found not to play.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemFormatInfo;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class YouTubeMediaItemService implements MediaItemService {
    private static final YouTubeMediaItemService sInstance = new YouTubeMediaItemService();
    private final Map<String, YouTubeMediaItemFormatInfo> mCache = new ConcurrentHashMap<>();

    private YouTubeMediaItemService() {
    }

    public static YouTubeMediaItemService instance() {
        return sInstance;
    }

    @Override
    public MediaItemFormatInfo getFormatInfo(String videoId) {
        YouTubeMediaItemFormatInfo cached = mCache.get(videoId);
        if (cached != null && cached.isCacheActual()) {
            return cached;
        }
        VideoInfoService videoInfo = VideoInfoService.instance();
        YouTubeMediaItemFormatInfo info;
        try {
            info = new YouTubeMediaItemFormatInfo(videoInfo.getVideoInfo(videoId), videoInfo.getRoute(videoId), false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (cached != null) {
            info.sync(cached);
        }
        // Only playable answers are kept: a failure is asked again next time.
        if (!info.isUnplayable()) {
            mCache.put(videoId, info);
        } else {
            mCache.remove(videoId);
        }
        return info;
    }

    @Override
    public Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId) {
        return RxHelper.fromCallable(() -> getFormatInfo(videoId));
    }

    /**
     * Completes without an item when the video has no storyboard.
     */
    @Override
    public Observable<MediaItemStoryboard> getStoryboardObserve(String videoId) {
        return RxHelper.fromCallable(() -> getFormatInfo(videoId).createStoryboard());
    }

    public void invalidateCache() {
        mCache.clear();
    }

    /**
     * Forgets the answers whose stream URLs are about to expire.
     */
    public void dropStaleEntries() {
        mCache.values().removeIf(info -> !info.isCacheActual());
    }
}
