/*
 * Declares one page of a feed: its items in order and the key of the next page. A null key means
 * the feed ends here.
 */
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public interface MediaGroup {
    String getTitle();
    List<MediaItem> getMediaItems();
    String getNextPageKey();
}
