/*
 * Declares the feeds the app reads: the subscriptions feed, channel RSS feeds, a playlist's or a
 * channel's videos, the Shorts feed with its later pages, and the subscribed channels. Blocking
 * calls are for workers; the Observable forms do their work on subscription.
 */
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import io.reactivex.rxjava3.core.Observable;

public interface ContentService {
    MediaGroup getSubscriptions();
    /**
     * Newest uploads of the given channels, merged and sorted newest first.
     */
    MediaGroup getRssFeed(String... channelIds);
    /**
     * The videos of a playlist (the item's playlist id) or else of a channel (its channel id).
     */
    MediaGroup getGroup(MediaItem item);
    Observable<MediaGroup> getShortsObserve();
    /**
     * The page after the given one, or an empty Observable when the group has no next page.
     */
    Observable<MediaGroup> continueGroupObserve(MediaGroup group);
    /**
     * Subscribed channels sorted by name; each item carries the channel id and its name as title.
     */
    Observable<MediaGroup> getSubscribedChannelsByNameObserve();
    /**
     * The home feed (recommendations), first page; later pages come from continueGroupObserve.
     */
    Observable<MediaGroup> getHomeObserve();
    /**
     * Search results for the query, first page; options are the search filter flags OR-ed
     * (type, duration, upload date, sort and features), 0 for none.
     */
    Observable<MediaGroup> getSearchObserve(String query, int options);
}
