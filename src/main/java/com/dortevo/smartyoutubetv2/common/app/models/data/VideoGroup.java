/*
 * One page of a feed as the app shows it: the page's title and its items as Video cards, each
 * knowing this group. Built once from a MediaGroup; the video list is the group's own.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class VideoGroup {
    private final String mTitle;
    private final List<Video> mVideos = new ArrayList<>();

    private VideoGroup(MediaGroup group) {
        mTitle = group != null ? group.getTitle() : null;
    }

    /**
     * A null group gives an empty one.
     */
    public static VideoGroup from(MediaGroup mediaGroup) {
        VideoGroup group = new VideoGroup(mediaGroup);
        List<MediaItem> items = mediaGroup != null ? mediaGroup.getMediaItems() : null;
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i) != null) {
                group.mVideos.add(Video.from(items.get(i), group));
            }
        }
        return group;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Video> getVideos() {
        return mVideos;
    }
}
