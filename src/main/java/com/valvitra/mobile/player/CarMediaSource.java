/*
 * Turns media items into playable sources: items with an http or https URI load through a disk
 * cache when one is available, and other URIs load through a plain default factory. Items without
 * a URI are resolved by the id after their last '#' through a blocking format lookup on a shared
 * worker thread. The result is posted back to the preparing thread and prepared as the single
 * child source. A generation counter, bumped on every prepare and release, makes late lookup
 * results drop themselves.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TimelineWithUpdatedMediaItem;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.misc.NetPath;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves the video id after the last {@code '#'} of a media item's id to a
 * DASH source on a single background thread, then plays it as a child source.
 *
 * <p>Items with no id, unplayable or live content, or a failed lookup leave a
 * source info refresh error instead of a child source.
 */
public final class CarMediaSource extends CompositeMediaSource<Void> {
    /**
     * One thread shared by every instance, so lookups for different items run one after another,
     * never in parallel.
     */
    private static final ExecutorService RESOLVE = Executors.newSingleThreadExecutor();

    private final MediaItem mItem;
    private final Media3SourceFactory mDash;
    private MediaSource mChild;
    private IOException mError;
    /**
     * Each prepare takes the next value and each release bumps it, so a posted result whose
     * captured value no longer matches belongs to an old preparation.
     */
    private int mGeneration;

    public static String videoId(String mediaId) {
        // A null id gives -1 here, so the length check below is never reached with a null string.
        int s = mediaId == null ? -1 : mediaId.lastIndexOf('#');
        // "a#b#xyz" gives "xyz"; "abc", "abc#" and null all give null.
        return (s < 0 || s >= mediaId.length() - 1) ? null : mediaId.substring(s + 1);
    }

    private CarMediaSource(MediaItem item, Media3SourceFactory dash) {
        mItem = item;
        mDash = dash;
    }

    @Override
    public MediaItem getMediaItem() {
        return mItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // Results are posted to this looper, so the child, the error and the generation are only
        // ever touched on the thread that called prepare.
        final Handler handler = Util.createHandlerForCurrentLooper();
        final int generation = ++mGeneration;
        final String videoId = videoId(mItem.mediaId);
        RESOLVE.execute(() -> {
            MediaSource source = null;
            Throwable failure = null;
            try {
                MediaItemFormatInfo fmt = videoId == null ? null
                        : YouTubeMediaItemService.instance().getFormatInfoObserve(videoId).blockingFirst();
                // Live and live-content formats count as unplayable here, so they also end as the
                // refresh error below.
                source = fmt == null || fmt.isUnplayable() || fmt.isLive() || fmt.isLiveContent()
                        ? null : mDash.fromDashFormatInfo(fmt);
            } catch (Throwable e) {
                // Catching Throwable means any failure from the lookup or source building becomes
                // the cause of the refresh error rather than killing the worker thread.
                failure = e;
            }
            // Copies into locals that are assigned once, so the posted lambda can capture them.
            MediaSource resolved = source;
            Throwable err = failure;
            handler.post(() -> {
                if (generation != mGeneration) return; // released/re-prepared meanwhile
                if (resolved == null) {
                    NetPath.log("car skip video=" + videoId + (err != null ? " " + err : ""));
                    // Not thrown here; the player picks it up when it next polls
                    // maybeThrowSourceInfoRefreshError.
                    mError = new IOException("car: no playable source for " + videoId, err);
                    return;
                }
                NetPath.log("car play video=" + videoId);
                mChild = resolved;
                // The child's first timeline arrives through onChildSourceInfoRefreshed, which is
                // what lets the player start creating periods.
                prepareChildSource(null, resolved);
            });
        });
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        // A failed lookup takes priority over any error raised by the child.
        if (mError != null) throw mError;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        // Wrapping keeps the outer item as the timeline's media item, so the player reports the
        // item it was given rather than the child's DASH item.
        refreshSourceInfo(new TimelineWithUpdatedMediaItem(timeline, mItem));
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Periods are requested only after a timeline was published, which only happens once
        // mChild has been set.
        return mChild.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // mChild may already be cleared by a release, so the call is skipped then.
        if (mChild != null) {
            mChild.releasePeriod(mediaPeriod);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        mGeneration++; // kill an in-flight resolve
        // Cleared before the parent releases the child, so a re-prepare starts with no child and
        // no stale error.
        mChild = null;
        mError = null;
        super.releaseSourceInternal();
    }

    public static final class Factory implements MediaSource.Factory {
        private final Context mContext;
        private final DefaultMediaSourceFactory mFiles;
        private Media3SourceFactory mDash;
        private DefaultMediaSourceFactory mCached;

        public Factory(Context context) {
            // Stores the application context, so the factory holds no reference to a shorter-lived
            // context.
            mContext = context.getApplicationContext();
            mFiles = new DefaultMediaSourceFactory(mContext);
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_OTHER};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            MediaItem.LocalConfiguration local = mediaItem.localConfiguration;
            if (local != null) {
                String scheme = local.uri.getScheme();
                if ("https".equals(scheme) || "http".equals(scheme)) {
                    // Built on the first http or https item and reused after that.
                    if (mCached == null) {
                        Cache cache = Media3PlayerCache.get(mContext);
                        // With no cache available, network items fall back to the plain file
                        // factory.
                        mCached = cache == null ? mFiles : new DefaultMediaSourceFactory(
                                new CacheDataSource.Factory()
                                        .setCache(cache)
                                        .setCacheKeyFactory(Media3PlayerCache.getCacheKeyFactory())
                                        .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(mContext)));
                    }
                    return mCached.createMediaSource(mediaItem);
                }
                return mFiles.createMediaSource(mediaItem); // non-http uris
            }
            // An item without a URI is resolved by id; the DASH factory is created once and shared
            // by every source this factory makes.
            if (mDash == null) mDash = new Media3SourceFactory(mContext);
            return new CarMediaSource(mediaItem, mDash);
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }
    }
}
