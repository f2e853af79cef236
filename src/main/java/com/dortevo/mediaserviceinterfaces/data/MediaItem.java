/*
 * Declares one entry of a feed: a video, or a channel or playlist when the video id is null. The
 * ids say what the entry opens; the rest is display data read once at parse time.
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaItem {
    String getVideoId();
    String getTitle();
    String getAuthor();
    String getChannelId();
    String getPlaylistId();
    /**
     * Browse or watch params that go with the ids, or null.
     */
    String getParams();
    String getCardImageUrl();
    long getDurationMs();
    boolean isLive();
    boolean isUpcoming();
    boolean isShorts();
    /**
     * Publication time in ms since the epoch, or 0 when only a relative date is known.
     */
    long getPublishedDate();
    /**
     * The publication date as shown ("3 days ago", "2024-05-01"), or null.
     */
    String getProductionDate();
}
