/*
 * Declares per-video lookups: the playable formats of a video and its seek storyboard. Blocking
 * and reactive forms are both offered; implementations may cache answers per video id.
 */
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;

import io.reactivex.rxjava3.core.Observable;

public interface MediaItemService {
    MediaItemFormatInfo getFormatInfo(String videoId);
    Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId);
    Observable<MediaItemStoryboard> getStoryboardObserve(String videoId);
}
