/*
 * The app's card and queue model: one video (or a playlist or channel card when videoId is null)
 * with public fields the screens read and write directly, the MediaItem it was made from, and the
 * group it came in. Not thread-safe: screens change it on the main thread; workers make their own.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.List;

public class Video {
    public String videoId;
    public String title;
    public String author;
    /** The line under the title (author, views, age), as the feed gave it. */
    public String secondTitle;
    /** Text on the card's corner: the length, or LIVE. */
    public String badge;
    public String cardImageUrl;
    public String channelId;
    public String playlistId;
    public String playlistParams;
    /** A file or content URI when the video plays from the phone. */
    public String localUri;
    public boolean isLive;
    public boolean isShorts;
    public boolean isUpcoming;
    /** Put in the queue by the user, so it outranks suggestions. */
    public boolean fromQueue;
    /** Where playback should start, and whether that is a resume of an earlier watch. */
    public long pendingPosMs;
    public boolean pendingPosResume;
    public int percentWatched;
    /** The Shorts of a shelf this card stands for, or null. */
    public List<Video> shortsShelf;
    public MediaItem mediaItem;
    private VideoGroup mGroup;
    private long mDurationMs;

    public Video() {
    }

    public static Video from(String videoId) {
        Video video = new Video();
        video.videoId = videoId;
        return video;
    }

    public static Video from(MediaItem item, VideoGroup group) {
        Video video = new Video();
        video.mediaItem = item;
        video.mGroup = group;
        video.videoId = item.getVideoId();
        video.title = item.getTitle();
        video.author = item.getAuthor();
        video.channelId = item.getChannelId();
        video.playlistId = item.getPlaylistId();
        video.playlistParams = item.getParams();
        video.cardImageUrl = item.getCardImageUrl() != null ? item.getCardImageUrl()
                : item.getVideoId() != null ? "https://i.ytimg.com/vi/" + item.getVideoId() + "/hqdefault.jpg" : null;
        video.isLive = item.isLive();
        video.isUpcoming = item.isUpcoming();
        video.isShorts = item.isShorts();
        video.mDurationMs = item.getDurationMs();
        video.secondTitle = join(item.getAuthor(), item.getProductionDate());
        video.badge = item.isLive() ? "LIVE" : item.getDurationMs() > 0 ? length(item.getDurationMs()) : null;
        return video;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The full line under the title; made from the author and date when the feed gave none.
     */
    public CharSequence getSecondTitleFull() {
        if (secondTitle != null) {
            return secondTitle;
        }
        return join(author, mediaItem != null ? mediaItem.getProductionDate() : null);
    }

    public String getGroupTitle() {
        return mGroup != null ? mGroup.getTitle() : null;
    }

    public long getDurationMs() {
        return mDurationMs > 0 ? mDurationMs : mediaItem != null ? mediaItem.getDurationMs() : 0;
    }

    public void setDurationMs(long durationMs) {
        mDurationMs = durationMs;
    }

    public boolean isLocal() {
        return localUri != null;
    }

    public boolean hasVideo() {
        return videoId != null;
    }

    /**
     * A playlist or channel card: it opens a list rather than playing.
     */
    public boolean hasNestedItems() {
        return videoId == null && (playlistId != null || channelId != null);
    }

    public void markShorts() {
        isShorts = true;
    }

    /**
     * This card as the service layer's item; reads the fields at each call.
     */
    public MediaItem toMediaItem() {
        return new VideoItem();
    }

    private static String join(String first, String second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first + " • " + second;
    }

    private static String length(long ms) {
        long seconds = ms / 1000;
        return seconds >= 3600 ? String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private final class VideoItem implements MediaItem {
        @Override public String getVideoId() { return videoId; }
        @Override public String getTitle() { return title; }
        @Override public String getAuthor() { return author; }
        @Override public String getChannelId() { return channelId; }
        @Override public String getPlaylistId() { return playlistId; }
        @Override public String getParams() { return playlistParams; }
        @Override public String getCardImageUrl() { return cardImageUrl; }
        @Override public long getDurationMs() { return Video.this.getDurationMs(); }
        @Override public boolean isLive() { return isLive; }
        @Override public boolean isUpcoming() { return isUpcoming; }
        @Override public boolean isShorts() { return isShorts; }
        @Override public long getPublishedDate() { return mediaItem != null ? mediaItem.getPublishedDate() : 0; }
        @Override public String getProductionDate() { return mediaItem != null ? mediaItem.getProductionDate() : null; }
    }
}
