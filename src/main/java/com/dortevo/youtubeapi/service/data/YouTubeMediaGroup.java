/*
 * One page of a feed read from a youtubei answer, with what is needed to load the next page: the
 * continuation token, whether the feed needs the signed-in session, and whether only Shorts are
 * kept. Immutable.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.List;

public final class YouTubeMediaGroup implements MediaGroup {
    private final String mTitle;
    private final List<MediaItem> mItems;
    private final String mNextPageKey;
    private final boolean mSigned;
    private final boolean mShortsOnly;

    public YouTubeMediaGroup(String title, List<MediaItem> items, String nextPageKey, boolean signed, boolean shortsOnly) {
        mTitle = title;
        mItems = items;
        mNextPageKey = nextPageKey;
        mSigned = signed;
        mShortsOnly = shortsOnly;
    }

    @Override public String getTitle() { return mTitle; }
    @Override public List<MediaItem> getMediaItems() { return mItems; }
    @Override public String getNextPageKey() { return mNextPageKey; }

    public boolean isSigned() { return mSigned; }
    public boolean isShortsOnly() { return mShortsOnly; }
}
