/*
 * One feed entry read from a youtubei answer or an RSS feed: a video (or Short), a channel or a
 * playlist. Parsers fill it through the setters once; afterwards it is only read.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;

/**
 * Unset fields keep Java defaults: strings stay null, duration and published date 0, and every
 * flag false. Only the view count starts at -1, so an item a parser never touched reports no
 * duration and no views rather than zero views.
 */
public final class YouTubeMediaItem implements MediaItem {
    private String mVideoId;
    private String mTitle;
    private String mAuthor;
    private String mChannelId;
    private String mPlaylistId;
    private String mParams;
    private String mCardImageUrl;
    private long mDurationMs;
    private boolean mIsLive;
    private boolean mIsUpcoming;
    private boolean mIsShorts;
    private long mPublishedDate;
    private String mProductionDate;
    /**
     * Starts at -1 so that a missing count is told apart from a real count of zero;
     * setViewCount(-1) puts an item back into that state.
     */
    private int mViewCount = -1;

    @Override public String getVideoId() { return mVideoId; }
    @Override public String getTitle() { return mTitle; }
    @Override public String getAuthor() { return mAuthor; }
    @Override public String getChannelId() { return mChannelId; }
    @Override public String getPlaylistId() { return mPlaylistId; }
    @Override public String getParams() { return mParams; }
    @Override public String getCardImageUrl() { return mCardImageUrl; }
    @Override public long getDurationMs() { return mDurationMs; }
    @Override public boolean isLive() { return mIsLive; }
    @Override public boolean isUpcoming() { return mIsUpcoming; }
    @Override public boolean isShorts() { return mIsShorts; }
    @Override public long getPublishedDate() { return mPublishedDate; }
    @Override public String getProductionDate() { return mProductionDate; }

    /**
     * Views as a number, -1 when the answer gave none.
     */
    public int getViewCount() { return mViewCount; }

    /**
     * The setters store what they are given without checks, so a null or empty value passed here
     * is exactly what the matching getter returns.
     */
    public void setVideoId(String videoId) { mVideoId = videoId; }
    public void setTitle(String title) { mTitle = title; }
    public void setAuthor(String author) { mAuthor = author; }
    public void setChannelId(String channelId) { mChannelId = channelId; }
    public void setPlaylistId(String playlistId) { mPlaylistId = playlistId; }
    public void setParams(String params) { mParams = params; }
    public void setCardImageUrl(String cardImageUrl) { mCardImageUrl = cardImageUrl; }
    public void setDurationMs(long durationMs) { mDurationMs = durationMs; }
    /**
     * The live, upcoming and Shorts flags are set independently and no setter clears another, so a
     * parser has to set each flag it means.
     */
    public void setLive(boolean live) { mIsLive = live; }
    public void setUpcoming(boolean upcoming) { mIsUpcoming = upcoming; }
    public void setShorts(boolean shorts) { mIsShorts = shorts; }
    public void setPublishedDate(long publishedDate) { mPublishedDate = publishedDate; }
    public void setProductionDate(String productionDate) { mProductionDate = productionDate; }
    public void setViewCount(int viewCount) { mViewCount = viewCount; }
}
